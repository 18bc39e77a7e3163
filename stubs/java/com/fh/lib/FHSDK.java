// Stand-in for the FH camera SDK (com.fh.lib.FHSDK), which cannot be had. It logs in to the device
// by opening a connection to it, and plays a local recording (PlayInfo.pbRecFilePath, an MP4 file):
// the start and stop times come from the file's movie header, the playback clock runs on
// SystemClock.uptimeMillis, and pause and continue stop and restart it. Drawing the video is not
// rebuilt.
package com.fh.lib;

import android.graphics.Rect;
import android.os.SystemClock;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.MovieHeaderBox;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class FHSDK {
    private static boolean playing = false;
    private static boolean paused = false;
    /** Length of the recording being played, in milliseconds. */
    private static long lengthMs = 0;
    /** Clock reading (ms) at which playback position 0 was; moved on by the time spent paused. */
    private static long clockBase = 0;
    private static long pausedAt = 0;

    /** Returns a non-zero session when the device answers at ip:port, else 0. */
    public static int login(String ip, int port, String user, String password) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(ip, port), 1000);
            return 1;
        } catch (IOException | RuntimeException e) {
            return 0;
        }
    }

    /** Starts playing PlayInfo.pbRecFilePath. */
    public static synchronized void setPlayInfo(PlayInfo info) {
        playing = false;
        paused = false;
        lengthMs = 0;
        if (PlayInfo.pbRecFilePath == null)
            return;
        try (IsoFile iso = new IsoFile(PlayInfo.pbRecFilePath)) {
            MovieHeaderBox mvhd = iso.getMovieBox().getMovieHeaderBox();
            lengthMs = mvhd.getDuration() * 1000 / mvhd.getTimescale();
        } catch (IOException | RuntimeException e) {
            return;
        }
        clockBase = SystemClock.uptimeMillis();
        playing = true;
    }

    /** Where the SDK would draw the video; drawing is not rebuilt. */
    public static void setShowRect(Rect rect, boolean isFill) {
    }

    /** Playback position in milliseconds, 0 when nothing plays. */
    public static synchronized long getCurrentPts() {
        if (!playing)
            return 0;
        long now = paused ? pausedAt : SystemClock.uptimeMillis();
        return Math.min(now - clockBase, lengthMs);
    }

    /** Start and stop of the recording, in microseconds. */
    public static synchronized void getRecTimeInfo(Define.PBRecTime recTime) {
        recTime.pbStartTime = 0;
        recTime.pbStopTime = playing ? lengthMs * 1000 : 0;
    }

    public static synchronized boolean locatePausePBPlay() {
        if (!playing || paused)
            return false;
        paused = true;
        pausedAt = SystemClock.uptimeMillis();
        return true;
    }

    public static synchronized boolean locateContinuePBPlay() {
        if (!playing || !paused)
            return false;
        clockBase += SystemClock.uptimeMillis() - pausedAt;
        paused = false;
        return true;
    }

    public static synchronized void quitVideoPlay() {
        playing = false;
        paused = false;
    }
}
