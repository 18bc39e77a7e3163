package com.android.VideoCodec;

import android.content.Context;
import android.os.Environment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import java.io.File;
import java.nio.file.Files;
import standin.video.VideoStreamServer;

@RunWith(RobolectricTestRunner.class)
public class ScratchTest {
    @Test
    public void loop() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 18, 1 << 18);
        Context app = RuntimeEnvironment.getApplication();
        File dir = Files.createTempDirectory("rec").toFile();
        byte[] sps = VideoStreamServer.SPS, pps = VideoStreamServer.PPS;
        byte[] b = new byte[8 + sps.length + pps.length];
        b[3] = 1; System.arraycopy(sps, 0, b, 4, sps.length); b[7 + sps.length] = 1;
        System.arraycopy(pps, 0, b, 8 + sps.length, pps.length);
        for (int k = 0; k < 15; k++) {
            RecordUtil r = new RecordUtil(app);
            r.setRecordPath(dir.getPath(), null);
            r.setRecordName("f" + k, null);
            r.setRecordParameter(1280, 720, 30, b, 2);
            r.StartRecord();
            for (int i = 0; i < 75; i++) r.putDataInQueue(new RecordFrameObj(VideoStreamServer.frame(i), 90000 + i * 3000, i % 15 == 0));
            while (!r.mVideoRecord_Queue.isEmpty()) Thread.sleep(5);
            Thread.sleep(20);
            Thread t = r.mRecordThread;
            long t0 = System.nanoTime();
            r.stopRecord();
            long t1 = System.nanoTime();
            t.join(2000);
            long t2 = System.nanoTime();
            System.out.println("DBG k=" + k + " stop=" + (t1 - t0) / 1000 + "us done=" + (t2 - t0) / 1000 + "us len=" + new File(dir, "f" + k + ".mp4").length());
        }
    }
}
