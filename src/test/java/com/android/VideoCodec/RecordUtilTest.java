/*
 * Tests RecordUtil under Robolectric: how it names files, drops recordings that are too short,
 * splits long ones at key frames and recovers when its file already exists. Each test gets mounted
 * external storage, a fresh temp directory and a receiver that logs the fail and file-exists
 * broadcasts in arrival order. The queue helper feeds frames from the VideoStreamServer stream and
 * waits for the writer thread to drain them. The field sent carries the frame index across calls,
 * so timestamps and key-frame positions continue where the last call stopped.
 */
package com.android.VideoCodec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;

import com.dash.Const;
import com.googlecode.mp4parser.authoring.Sample;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import standin.video.VideoStreamServer;

/** RecordUtil's rules: file names, splitting long recordings, dropping short ones. */
@RunWith(RobolectricTestRunner.class)
public class RecordUtilTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final List<String> heard = new ArrayList<>();
    private File dir;
    private RecordUtil record;
    private int sent;

    @Before
    public void recorder() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Gives the external storage directory StatFs figures of 1<<18 free and available blocks
        // out of 1<<20, so free-space queries on it return numbers.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 18, 1 << 18);
        dir = Files.createTempDirectory("rec").toFile();
        record = new RecordUtil(app);
        IntentFilter filter = new IntentFilter(RecordUtil.RECORD_FILE_FAIL);
        filter.addAction(RecordUtil.RECORD_FILE_IS_EXIST);
        // Actions are recorded in order, so the assertions can check both which broadcasts came
        // and how many.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction());
            }
        }, filter);
    }

    /**
     * Builds the Annex B header RecordUtil expects: a 00 00 00 01 start code, the SPS, a second
     * start code, then the PPS. Setting only byte 3 and byte 7+sps.length works because a new
     * array is all zeros.
     */
    private static byte[] spspps() {
        byte[] sps = VideoStreamServer.SPS, pps = VideoStreamServer.PPS;
        byte[] b = new byte[8 + sps.length + pps.length];
        b[3] = 1;
        System.arraycopy(sps, 0, b, 4, sps.length);
        b[7 + sps.length] = 1;
        System.arraycopy(pps, 0, b, 8 + sps.length, pps.length);
        return b;
    }

    /** Queues the stream's next frames, one frameRate-th of a second apart, and waits until written. */
    private void queue(int frames, int frameRate) throws InterruptedException {
        for (int i = 0; i < frames; i++, sent++) {
            // Timestamps advance by 90000/frameRate per frame from a base of 90000. At 30 fps that
            // is 3000 per frame, and at 1 fps it is 90000, one second each. Every GOP-th frame is
            // flagged as a key frame.
            record.putDataInQueue(new RecordFrameObj(VideoStreamServer.frame(sent), 90000 + sent * (90000 / frameRate),
                    sent % VideoStreamServer.GOP == 0));
        }
        long end = System.currentTimeMillis() + 3000;
        while (!record.mVideoRecord_Queue.isEmpty() && System.currentTimeMillis() < end) Thread.sleep(5);
        // An empty queue only shows the last frame was taken, so a short pause lets its write
        // finish before stopRecord.
        Thread.sleep(20);
    }

    private static List<Sample> samples(File f) throws Exception {
        return MovieCreator.build(f.getPath()).getTracks().get(0).getSamples();
    }

    @Test
    public void namesComeFromThePathAndNameSetOrElseTheDate() {
        // The deprecated Date constructor counts years from 1900 and months from 0, which is how
        // 125 and 2 become the year and month in the expected name.
        Date date = new Date(125, 2, 1, 10, 20, 30);
        record.setRecordParameter(1280, 720, 30, spspps(), H264Decoder.RecordType.AVI);
        assertEquals(Const.PHONE_RECORD_PATH + "/2025-03-01-10-20-30.avi", record.getRecordName(date));
        record.setRecordParameter(1280, 720, 30, spspps(), H264Decoder.RecordType.MP4);
        record.setRecordPath("/sd/Air55/", null);
        record.setRecordName("VIDEO_20250301_102030", null);
        // The doubled slash shows the path and name are joined with a slash even when the path
        // already ends in one.
        assertEquals("/sd/Air55//VIDEO_20250301_102030.mp4", record.getRecordName(date));
    }

    @Test
    public void aRecordingShorterThanTwoSecondsIsRemoved() throws Exception {
        record.setRecordPath(dir.getPath(), null);
        record.setRecordName("short", null);
        record.setRecordParameter(1280, 720, 30, spspps(), H264Decoder.RecordType.MP4);
        record.StartRecord();
        // 45 frames at 30 fps is 1.5 s of stream, under the two-second minimum.
        queue(45, 30);
        record.stopRecord();
        // Runs the main looper so the pending broadcast reaches the receiver before heard is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(dir, "short.mp4").exists());
        assertEquals(Arrays.asList(RecordUtil.RECORD_FILE_FAIL), heard);

        record.setRecordName("long", null);
        record.StartRecord();
        // 75 frames at 30 fps is 2.5 s, so this file is kept.
        queue(75, 30);
        record.stopRecord();
        assertTrue(samples(new File(dir, "long.mp4")).size() >= 60);
    }

    @Test
    public void aLongRecordingGoesOnInANewFileAtTheNextIFrame() throws Exception {
        record.setRecordPath(dir.getPath(), null);
        // At 1 fps each frame is a whole second of stream time, so 60 frames reach the one-minute
        // length set on the next line.
        record.setRecordParameter(1280, 720, 1, spspps(), H264Decoder.RecordType.MP4);
        record.setRecordLength(1);
        record.StartRecord();
        queue(70, 1);
        Thread.sleep(1100); // the next file is named by the second it starts in
        queue(20, 1);
        record.stopRecord();
        // Date-stamped names sort chronologically, so files[0] is the first segment.
        File[] files = dir.listFiles();
        Arrays.sort(files);
        assertEquals(2, files.length);
        // one minute at 1 fps is 60 frames; the cut waits for the I frame after it, frame 75
        List<Sample> first = samples(files[0]), second = samples(files[1]);
        assertTrue(first.size() >= 60 && first.size() <= 75);
        // Byte 4 follows the sample's four-byte length, and 0x67 is the H.264 SPS NAL header, so
        // the new file opens with the key frame's parameter sets.
        assertEquals(0x67, second.get(0).asByteBuffer().get(4));
        assertEquals(VideoStreamServer.frame(75).length, second.get(0).getSize());
    }

    @Test
    public void aLongRecordingUnderASetNameGoesOnInANumberedFile() throws Exception {
        record.setRecordPath(dir.getPath(), null);
        record.setRecordName("VIDEO_1", null);
        record.setRecordParameter(1280, 720, 1, spspps(), H264Decoder.RecordType.MP4);
        record.setRecordLength(1);
        record.StartRecord();
        // 90 frames pass both the 60-frame cut and the key frame after it, so the second, numbered
        // file gets frames.
        queue(90, 1);
        record.stopRecord();
        assertTrue(samples(new File(dir, "VIDEO_1.mp4")).size() >= 60);
        assertEquals(0x67, samples(new File(dir, "VIDEO_1_1.mp4")).get(0).asByteBuffer().get(4));
    }

    @Test
    public void aRecordingWhoseFileCannotBeMadeStopsAndCanStartAgain() throws Exception {
        record.setRecordPath(dir.getPath(), null);
        record.setRecordName("taken", null);
        record.setRecordParameter(1280, 720, 30, spspps(), H264Decoder.RecordType.MP4);
        // Creating the target first makes RecordUtil's own file creation hit an existing name.
        assertTrue(new File(dir, "taken.mp4").createNewFile());
        record.StartRecord();
        // The record thread is expected to end by itself once the file cannot be made; join waits
        // up to 3 s.
        record.mRecordThread.join(3000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(RecordUtil.RECORD_FILE_IS_EXIST), heard);
        assertFalse(record.getRecordStatus());

        // A new name with no file behind it checks that the failed start left the recorder able to
        // start again.
        record.setRecordName("free", null);
        record.StartRecord();
        queue(75, 30);
        record.stopRecord();
        assertTrue(samples(new File(dir, "free.mp4")).size() >= 60);
    }
}
