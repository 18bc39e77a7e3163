package com.android.VideoCodec;

import java.io.File;

import standin.video.VideoStreamServer;

/** Writes a recording of the stand-in camera's stream through H264Decoder, as RecordUtil does. */
public final class TestRecording {
    private TestRecording() {
    }

    /** frames frames of the stream at its 30 fps into file (an MP4). */
    public static File write(File file, int frames) {
        byte[] spspps = new byte[8 + VideoStreamServer.SPS.length + VideoStreamServer.PPS.length];
        spspps[3] = 1;
        System.arraycopy(VideoStreamServer.SPS, 0, spspps, 4, VideoStreamServer.SPS.length);
        spspps[7 + VideoStreamServer.SPS.length] = 1;
        System.arraycopy(VideoStreamServer.PPS, 0, spspps, 8 + VideoStreamServer.SPS.length, VideoStreamServer.PPS.length);
        file.getParentFile().mkdirs();
        H264Decoder.setH264Header(spspps, spspps.length, H264Decoder.RecordType.MP4);
        H264Decoder.initRecoder(file.getPath(), VideoStreamServer.WIDTH, VideoStreamServer.HEIGHT,
                VideoStreamServer.FRAME_RATE);
        for (int n = 0; n < frames; n++) {
            byte[] frame = VideoStreamServer.frame(n);
            H264Decoder.recordVideo(frame, frame.length, n % VideoStreamServer.GOP == 0 ? 1 : 0, n);
        }
        H264Decoder.closeRecoder();
        H264Decoder.closeVideoRecorder();
        return file;
    }
}
