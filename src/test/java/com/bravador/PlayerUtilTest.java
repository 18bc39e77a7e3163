/*
 * Tests PlayerUtil's decode queue and the broadcasts it sends while decoding, under Robolectric
 * with a stub AVC decoder that copies input to output. decodeAt registers the receiver, configures
 * and starts a player with no surface, queues one small slice per given stamp and then calls
 * videoRun. Broadcast actions are collected in heard in arrival order and counted per action. stop
 * ends the player and unregisters the receiver after each test.
 */
package com.bravador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.Surface;

import com.welrodex.air55drone.TestPhone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** PlayerUtil's queue and the seek bar steps it reports while decoding. */
@RunWith(RobolectricTestRunner.class)
public class PlayerUtilTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final List<String> heard = new ArrayList<>();
    private PlayerUtil player;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            heard.add(intent.getAction());
        }
    };

    private void decodeAt(int frameRate, long... stamps) throws InterruptedException {
        // Only the seek-bar and queue-empty actions are listened for, so count sees nothing else.
        IntentFilter filter = new IntentFilter(PlayerUtil.BROADCAST_RENEW_SEEKBAR);
        filter.addAction(PlayerUtil.BROADCAST_VIDEO_QUEUE_EMPTY);
        app.registerReceiver(receiver, filter);
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(1280 * 720, 1280 * 720, (in, out) -> out.put(in)));
        player = new PlayerUtil(app);
        player.videoConfiguration(frameRate, 4, null, null);
        player.VideoStart(false);
        player.setTimeBase(0);
        // Each frame is a start code and a 0x41 non-key slice header; only its stamp differs, so
        // the stamps alone decide the seek-bar reports.
        for (long stamp : stamps) player.putVideoQueue(new FrameObject(new byte[] {0, 0, 0, 1, 0x41, 1}, stamp));
        player.videoRun();
    }

    @After
    public void stop() {
        if (player != null) player.videoStop();
        // Every test registers receiver, so it is unregistered unconditionally.
        app.unregisterReceiver(receiver);
    }

    private int count(String action) {
        int n = 0;
        for (String a : heard) if (a.equals(action)) n++;
        return n;
    }

    /**
     * Polls the condition for up to 3 s.
     */
    private static boolean await(BooleanSupplier condition) {
        return TestPhone.await(condition, 3000);
    }

    @Test
    public void at30FpsTheBarMovesOneStepOf990000PerFrameAtMost() throws Exception {
        decodeAt(30, 0, 500000, 990000, 3000000, 3100000);
        // The single queue-empty report comes only after all five frames are decoded, so the
        // seek-bar count is final by then.
        assertTrue(await(() -> count(PlayerUtil.BROADCAST_VIDEO_QUEUE_EMPTY) == 1));
        assertEquals(3, count(PlayerUtil.BROADCAST_RENEW_SEEKBAR));
    }

    @Test
    public void anEmptyQueueIsReportedOncePerEmptyStretch() throws Exception {
        decodeAt(30, 0);
        assertTrue(await(() -> count(PlayerUtil.BROADCAST_VIDEO_QUEUE_EMPTY) == 1));
        // A 200 ms wait and a main-looper run give a second report time to arrive if the idle
        // queue sent one on every pass.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, count(PlayerUtil.BROADCAST_VIDEO_QUEUE_EMPTY));
        player.putVideoQueue(new FrameObject(new byte[] {0, 0, 0, 1, 0x41, 1}, 33000));
        // A new frame followed by an empty queue starts a new empty stretch, so a second report is
        // expected.
        assertTrue(await(() -> count(PlayerUtil.BROADCAST_VIDEO_QUEUE_EMPTY) == 2));
        assertEquals(0, player.getVideoQueueSize());
    }

    @Test
    public void stopAndReleaseAtOnceEndTheDualViewDecodeThreadQuietly() throws Exception {
        List<Throwable> uncaught = new ArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Decode-thread exceptions would otherwise go unnoticed by JUnit; the handler collects
        // them for the final assertion.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        try {
            app.registerReceiver(receiver, new IntentFilter(PlayerUtil.BROADCAST_VIDEO_QUEUE_EMPTY));
            ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                    new ShadowMediaCodec.CodecConfig(1280 * 720, 1280 * 720, (in, out) -> out.put(in)));
            player = new PlayerUtil(app);
            // A Surface over a SurfaceTexture gives the player an output target.
            player.videoConfiguration(30, 4, null, new Surface(new SurfaceTexture(0)));
            player.VideoStart(false);
            player.videoRun();
            assertTrue(await(() -> count(PlayerUtil.BROADCAST_VIDEO_QUEUE_EMPTY) == 1));
            player.videoStop();
            player.videoRelease();
            // Gives the decode thread time to run into the stopped and released state before
            // uncaught is checked.
            Thread.sleep(200);
        } finally {
            // Restored in finally so later tests keep the usual handler even if an assertion
            // fails.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // Comparing with an empty list makes a failure print the collected throwables.
        assertEquals(new ArrayList<Throwable>(), uncaught);
    }
}
