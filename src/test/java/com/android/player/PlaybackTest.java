/*
 * Plays a short local recording in PlayerActivity and in VideoPlayActivity under Robolectric,
 * checking shown times, the seek bar, pause and seek. It also checks how incoming MP4 frames are
 * rewritten into start-code form. Each test starts in landscape with a stub AVC decoder that
 * copies input to output. A 75-frame recording is written to external storage, and the activity a
 * test opens is kept in screen so close can tear it down.
 */
package com.android.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaFormat;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.VideoCodec.TestRecording;
import com.bravador.PlayerUtil;
import com.fh.lib.PlayInfo;
import com.welrodex.air55drone.R;
import com.welrodex.air55drone.TestPhone;
import com.welrodex.air55drone.VideoPlayActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;

/** A local recording plays in PlayerActivity, and in VideoPlayActivity through the camera SDK. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private File recording;
    /**
     * Held so close can pause, stop and destroy whichever activity the test opened, even after a
     * failed assertion.
     */
    private ActivityController<?> screen;

    @Before
    public void landscapeWithARecording() {
        RuntimeEnvironment.setQualifiers("+land");
        // the phone's H.264 decoder, taking frames up to the size the player asks for
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(1280 * 720, 1280 * 720, (in, out) -> out.put(in)));
        // 75 frames at 30 fps: 2.5 s
        recording = TestRecording.write(new File(Environment.getExternalStorageDirectory(),
                "Air55/VIDEO_20250301_101010.mp4"), 75);
    }

    @After
    public void close() {
        if (screen != null) screen.pause().stop().destroy();
    }

    private PlayerActivity open(File file) {
        // The player gets the file only through the playFile extra; setup drives it through
        // create, start and resume.
        ActivityController<PlayerActivity> c = Robolectric.buildActivity(PlayerActivity.class,
                new Intent().putExtra("playFile", file.getPath())).setup();
        screen = c;
        return c.get();
    }

    /** The host creates the player's surface, as a shown window would. */
    private static void surfaceCreated(PlayerActivity player) {
        // Robolectric shows no window, so the SurfaceView's fake holder is found and its callbacks
        // are fired by hand.
        SurfaceView view = find(player.getWindow().getDecorView(), SurfaceView.class);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        // Iterates over a copy, so a callback that adds or removes callbacks does not break the
        // loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
    }

    /**
     * Depth-first search that returns the first view of the given type, or null if there is none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void aRecordingPlaysWithItsLengthAndPausesAndSeeks() throws Exception {
        PlayerActivity player = open(recording);
        SeekBar seek = (SeekBar) player.findViewById(R.id.seek);
        // 75 frames at 30 fps is 2.5 s; the shown length and the seek bar maximum are both whole
        // seconds, 2.
        assertEquals("00:00:02", text(player, R.id.pbStopTime));
        assertEquals(2, seek.getMax());

        surfaceCreated(player);
        // Playback starts only once the surface exists; the wait polls for up to 3 s until one
        // second has played.
        assertTrue(TestPhone.await(() -> seek.getProgress() == 1 && text(player, R.id.pbCurrentTime).equals("00:00:01"), 3000));

        View play = player.findViewById(R.id.btnPBPlay);
        play.performClick();
        int pausedAt = PlayerActivity.currentTime4();
        Thread.sleep(400);
        // Reading currentTime4 before and after a 400 ms wait shows the clock does not advance
        // while paused.
        assertEquals(pausedAt, PlayerActivity.currentTime4());
        play.performClick();

        SeekBar.OnSeekBarChangeListener drag = shadowOf(seek).getOnSeekBarChangeListener();
        // The drag is replayed as start, progress change, stop, the order a touch gives the
        // listener.
        drag.onStartTrackingTouch(seek);
        seek.setProgress(0);
        drag.onStopTrackingTouch(seek);
        // Seeking to 0 resets the shown time and currentTime4 at once, and playback then carries
        // on from there.
        assertEquals("00:00:00", text(player, R.id.pbCurrentTime));
        assertEquals(0, PlayerActivity.currentTime4());
        assertTrue(TestPhone.await(() -> text(player, R.id.pbCurrentTime).equals("00:00:01"), 3000));
    }

    @Test
    public void aRecordingOpensInPortraitToo() {
        RuntimeEnvironment.setQualifiers("+port");
        PlayerActivity player = open(recording);
        assertEquals("00:00:02", text(player, R.id.pbStopTime));
    }

    @Test
    public void framesPastHalfAnHourAt30FpsKeepTheirTimestamps() throws Exception {
        open(recording);
        // 70000 frames at 30 fps is past half an hour; 70000 × 33000 is 2,310,000,000, more than
        // an int can hold.
        PlayerActivity.tmpCount = 70000;
        // A four-byte length of 20 followed by 0x41, the header byte of a non-key slice.
        PlayerActivity.onReceiveVideoData(new byte[] {0, 0, 0, 20, 0x41, 0, 0, 0, 7});
        // pUtil is read as a static field, since get is passed null, and its mTimeBase is checked
        // as a long so the product keeps its full value.
        Field util = PlayerActivity.class.getDeclaredField("pUtil"), base = PlayerUtil.class.getDeclaredField("mTimeBase");
        util.setAccessible(true);
        base.setAccessible(true);
        assertEquals(70000L * 33000, base.getLong(util.get(null)));
    }

    @Test
    public void videoPlayActivityShowsTheRecordingsTimesAndPauses() {
        // VideoPlayActivity takes its file from this static field, not from an intent extra.
        PlayInfo.pbRecFilePath = recording.getPath();
        ActivityController<VideoPlayActivity> c = Robolectric.buildActivity(VideoPlayActivity.class).setup();
        screen = c;
        VideoPlayActivity video = c.get();
        // idleFor advances the main looper's clock, running the activity's timed updates without
        // real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals("00:00:02", text(video, R.id.pbStopTime));
        assertEquals("00:00:01", text(video, R.id.pbCurrentTime));

        video.findViewById(R.id.btnPBPlay).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // A second of looper time passes while paused and the shown time stays put.
        assertEquals("00:00:01", text(video, R.id.pbCurrentTime));
        video.findViewById(R.id.btnPBPlay).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("00:00:02", text(video, R.id.pbCurrentTime));

        // back from the background: one set of controls, and it is the one kept up to date
        c.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        ViewGroup content = (ViewGroup) video.findViewById(android.R.id.content);
        // The content view's first child holds exactly one set of controls after pause and resume.
        assertEquals(1, ((ViewGroup) content.getChildAt(0)).getChildCount());
        assertEquals("00:00:01", text(video, R.id.pbCurrentTime));
    }

    @Test
    public void mp4FramesGetStartCodesInPlaceOfTheirLengths() {
        surfaceCreated(open(recording));
        // Three length-prefixed units: an SPS of 11 bytes after the prefix at 0, a 4-byte unit
        // after the prefix at 15, and a 9-byte unit after the prefix at 23. 4 + 11 = 15 and 19 + 4
        // = 23 give those offsets.
        byte[] keyFrame = new byte[40];
        keyFrame[3] = 11;
        keyFrame[4] = 0x67;
        keyFrame[18] = 4;
        keyFrame[26] = 9;
        PlayerActivity.onReceiveVideoData(keyFrame);
        byte[] startCode = {0, 0, 0, 1};
        // Each four-byte length is overwritten in place with 00 00 00 01, so the array passed in
        // is itself the output.
        for (int at : new int[] {0, 15, 23}) {
            assertArrayEquals(startCode, java.util.Arrays.copyOfRange(keyFrame, at, at + 4));
        }
        byte[] pFrame = {0, 0, 0, 20, 0x41, 0, 0, 0, 7};
        PlayerActivity.onReceiveVideoData(pFrame);
        assertArrayEquals(new byte[] {0, 0, 0, 1, 0x41, 0, 0, 0, 7}, pFrame);
        try {
            // The array has 17 bytes; after the 11-byte SPS the next prefix would span bytes 15 to
            // 18, past the end.
            PlayerActivity.onReceiveVideoData(new byte[] {0, 0, 0, 11, 0x67, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12});
            fail("a short key frame has no room for the three prefixes");
        } catch (ArrayIndexOutOfBoundsException expected) {
        }
    }
}
