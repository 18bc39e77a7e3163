/*
 * Runs the preview and flight screens against a VideoStreamServer and checks what they save in the
 * Air55 folder on external storage. The @Before method opens a CameraLink, joins a Wi-Fi network,
 * mounts external storage and registers free space. The @After method closes the stream if a test
 * started one, then the link. Tests compare stored JPEG and MP4 output with the frames the server
 * reports as sent. textureShown gives the live view a surface texture, and annexB turns stored
 * samples back into start-code form for that comparison.
 */
package com.welrodex.air55drone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Environment;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.VideoCodec.RecordUtil;
import com.googlecode.mp4parser.authoring.Sample;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.welrodex.dialog.RxAlbumDialog;
import com.welrodex.widget.DualTextureView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import standin.video.VideoStreamServer;

/** The live view of PreviewActivity1 and ManualCtrlActivity on the stand-in camera's stream. */
@RunWith(RobolectricTestRunner.class)
public class LiveVideoTest {
    /**
     * Null until startStream runs. Tests without a stream leave it null, which stopStream checks.
     */
    private VideoStreamServer stream;
    private CameraLink camera;

    @Before
    public void phone() throws Exception {
        camera = new CameraLink(false, true);
        TestPhone.joinWifi("AIR55_5c1e");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The three counts are total, free and available blocks: 1 << 20 is 1048576, and 1 << 18
        // is 262144.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 18, 1 << 18);
    }

    @After
    public void stopStream() {
        if (stream != null) stream.close();
        camera.close();
    }

    private void startStream() throws Exception {
        stream = new VideoStreamServer(VideoStreamServer.DEFAULT_PORT);
        stream.start();
    }

    /** The host's renderer gives the left view its texture, as a shown window would. */
    private static void textureShown(Activity screen) {
        dualOf(screen.getWindow().getDecorView()).getViewLeft().setSurfaceTexture(new SurfaceTexture(1));
    }

    private static DualTextureView dualOf(View view) {
        // Depth-first search that returns the first DualTextureView found, or null when the tree
        // has none.
        if (view instanceof DualTextureView) return (DualTextureView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                DualTextureView found = dualOf(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static File air55() {
        return new File(Environment.getExternalStorageDirectory(), "Air55");
    }

    private static File[] files(String prefix) {
        // listFiles gives null when the folder does not exist. files turns that into an empty
        // array, so counts read 0.
        File[] found = air55().listFiles((d, n) -> n.startsWith(prefix));
        return found == null ? new File[0] : found;
    }

    @Test
    public void previewOpensTheStreamTakesAPictureAndRecords() throws Exception {
        startStream();
        ActivityController<PreviewActivity1> screen = Robolectric.buildActivity(PreviewActivity1.class).setup();
        PreviewActivity1 preview = screen.get();
        // More than three frames must reach the server's sent list within 3000 ms before the
        // screen is used.
        assertTrue("frames flow", TestPhone.await(() -> stream.framesSent().size() > 3, 3000));
        // The texture is set only after frames are seen, just before the picture button is tapped.
        textureShown(preview);

        preview.findViewById(R.id.btnLocateShot).performClick();
        File[] pictures = files("IMG_");
        assertEquals(1, pictures.length);
        // The name must be IMG_, eight digits, an underscore, six digits and .jpg.
        assertTrue(pictures[0].getName().matches("IMG_\\d{8}_\\d{6}\\.jpg"));
        byte[] jpeg = Files.readAllBytes(pictures[0].toPath());
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the file is checked as JPEG without
        // decoding it.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);

        // The count from before recording, so the wait below measures only frames sent while
        // recording.
        int sentBefore = stream.framesSent().size();
        preview.findViewById(R.id.btn_record).performClick();
        View timer = preview.findViewById(R.id.rl_rec_time);
        View flag = preview.findViewById(R.id.record_flag);
        assertEquals(View.VISIBLE, timer.getVisibility());
        boolean blinked = false;
        // Eight steps of 300 ms give 2.4 s of looper time. blinked becomes true if the flag's
        // background appears or disappears across any step.
        for (int i = 0; i < 8; i++) {
            boolean shown = flag.getBackground() != null;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            blinked |= shown != (flag.getBackground() != null);
        }
        assertTrue(blinked);
        // After 2.4 s of looper time, the timer shows two whole seconds.
        assertEquals("00:00:02", ((TextView) preview.findViewById(R.id.tvRecTime)).getText().toString());
        // At least 90 more frames, 3 seconds at 30 fps, must be sent within 10000 ms before
        // recording is stopped.
        assertTrue(TestPhone.await(() -> stream.framesSent().size() >= sentBefore + 90, 10000));
        preview.findViewById(R.id.btn_record).performClick();
        assertEquals(View.INVISIBLE, timer.getVisibility());

        File[] videos = files("VIDEO_");
        assertEquals(1, videos.length);
        assertTrue(videos[0].getName().matches("VIDEO_\\d{8}_\\d{6}\\.mp4"));
        List<Sample> samples = MovieCreator.build(videos[0].getPath()).getTracks().get(0).getSamples();
        // At least 60 samples, two seconds at 30 fps, must be in the first track.
        assertTrue(samples.size() >= 60);
        List<byte[]> sent = stream.framesSent();
        for (Sample s : samples) {
            // Stored samples carry length prefixes; annexB rewrites them so each can be compared
            // byte for byte with a sent frame.
            byte[] frame = annexB(s.asByteBuffer());
            // a frame the stand-in sent, or the recorder's own filler (a P skip frame) keeping 30 fps
            boolean filler = frame.length == RecordUtil.FHD_Skip.length && frame[4] == 0x01;
            assertTrue(filler || sent.stream().anyMatch(f -> Arrays.equals(f, frame)));
        }
        screen.pause().stop().destroy();
    }

    @Test
    public void theFlightScreenOpensTheStreamToo() throws Exception {
        startStream();
        ActivityController<ManualCtrlActivity> screen = Robolectric.buildActivity(ManualCtrlActivity.class).setup();
        ManualCtrlActivity fly = screen.get();
        textureShown(fly);
        fly.findViewById(R.id.btn_ctrl_LocateShot).performClick();
        assertEquals(1, files("IMG_").length);
        screen.pause().stop().destroy();
    }

    /** Leaving a video screen mid-recording ends the recording; coming back opens the stream again. */
    private void leaveAndReturn(ActivityController<? extends Activity> screen, int record) {
        Activity shown = screen.get();
        assertTrue("frames flow", TestPhone.await(() -> stream.framesSent().size() > 3, 3000));
        shown.findViewById(record).performClick();
        assertEquals(View.VISIBLE, shown.findViewById(R.id.rl_rec_time).getVisibility());
        // Pause and stop without destroy, as when the user leaves the screen. The recording timer
        // must already be hidden at that point.
        screen.pause().stop();
        assertEquals(View.INVISIBLE, shown.findViewById(R.id.rl_rec_time).getVisibility());
        int sent = stream.framesSent().size();
        // restart then resume brings back the same instance. The stream must then send more than
        // three frames beyond the count taken on leaving.
        screen.restart().resume();
        assertTrue("frames flow again", TestPhone.await(() -> stream.framesSent().size() > sent + 3, 3000));
        screen.pause().stop().destroy();
    }

    @Test
    public void leavingMidRecordingEndsItAndComingBackReopensTheStream() throws Exception {
        startStream();
        // Both screens are run one after the other against the same server.
        leaveAndReturn(Robolectric.buildActivity(PreviewActivity1.class).setup(), R.id.btn_record);
        leaveAndReturn(Robolectric.buildActivity(ManualCtrlActivity.class).setup(), R.id.btn_ctrl_record);
    }

    @Test
    public void vrAlbumSettingsAndBack() {
        ActivityController<PreviewActivity1> screen = Robolectric.buildActivity(PreviewActivity1.class).setup();
        PreviewActivity1 preview = screen.get();
        TextureView right = ((DualTextureView) preview.findViewById(R.id.surfaceView1)).getViewRight();
        // The right view stays gone until the vr button is tapped, and a second tap hides it
        // again.
        assertEquals(View.GONE, right.getVisibility());
        preview.findViewById(R.id.vr).performClick();
        assertEquals(View.VISIBLE, right.getVisibility());
        preview.findViewById(R.id.vr).performClick();
        assertEquals(View.GONE, right.getVisibility());

        preview.findViewById(R.id.btn_ablum).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof RxAlbumDialog);
        ShadowDialog.getLatestDialog().dismiss();
        preview.findViewById(R.id.btn_setting).performClick();
        Intent settings = shadowOf(preview).getNextStartedActivity();
        assertEquals(SetingActivity.class.getName(), settings.getComponent().getClassName());
        preview.findViewById(R.id.btn_back).performClick();
        assertTrue(preview.isFinishing());
        screen.pause().stop().destroy();
    }

    @Test
    public void withNoStreamPictureAndRecordToast() {
        // No startStream here, so the screen has no video to work with.
        ActivityController<PreviewActivity1> screen = Robolectric.buildActivity(PreviewActivity1.class).setup();
        PreviewActivity1 preview = screen.get();
        for (int id : new int[] {R.id.btnLocateShot, R.id.btn_record}) {
            ShadowToast.reset();
            preview.findViewById(id).performClick();
            assertEquals("no connect device", ShadowToast.getTextOfLatestToast());
        }
        // The recording timer stays hidden and no picture file is written.
        assertEquals(View.INVISIBLE, preview.findViewById(R.id.rl_rec_time).getVisibility());
        assertEquals(0, files("IMG_").length);
        screen.pause().stop().destroy();
    }

    /** A stored sample with its 4-byte NAL lengths turned back into start codes. */
    private static byte[] annexB(ByteBuffer sample) {
        // sample.get moves the buffer's position to its end.
        byte[] b = new byte[sample.remaining()];
        sample.get(b);
        // Walks the NAL units. Each 4-byte big-endian length is overwritten in place by 00 00 00
        // 01, then the index jumps over the unit it measured. For example, 00 00 00 05 and five
        // data bytes become 00 00 00 01 and the same five bytes, and the next length is read at
        // index 9. The loop stops when fewer than four bytes remain.
        for (int i = 0; i + 4 <= b.length; ) {
            // The length must be read before the same four bytes are overwritten.
            int len = ((b[i] & 0xff) << 24) | ((b[i + 1] & 0xff) << 16) | ((b[i + 2] & 0xff) << 8) | (b[i + 3] & 0xff);
            b[i] = 0; b[i + 1] = 0; b[i + 2] = 0; b[i + 3] = 1;
            i += 4 + len;
        }
        return b;
    }
}
