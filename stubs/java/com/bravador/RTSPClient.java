// Stand-in for the native RTSP client (com.bravador.RTSPClient), which cannot be had. It speaks
// RTSP over TCP to the camera's stream (rtsp://<address>[:port]/media/stream2, port 554 when the
// URL names none): OPTIONS and DESCRIBE on open, SETUP with interleaved TCP transport, PLAY on
// startReceive, TEARDOWN. Each interleaved RTP packet carries one H.264 access unit with its start
// codes. While recording (setGetFrameTag(1)) it gives RecordUtil the stream's parameters from the
// SDP, starts it and queues each frame as a RecordFrameObj. Decoding and drawing to the surfaces
// are the renderer's and are not rebuilt.
package com.bravador;

import android.app.Activity;
import android.view.Surface;

import com.android.VideoCodec.H264Decoder;
import com.android.VideoCodec.RecordFrameObj;
import com.android.VideoCodec.RecordUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class RTSPClient {
    public static final int DEFAULT_PORT = 554;

    /** 0 selects the 640x360 stream, anything else 1280x720. */
    public static int gl_resolution = 1;
    /** 1 once the stream is drawn by the FFmpeg path (setFFmpegDraw(1)); recording needs it. */
    public static int gl_FFmpeg = 0;
    public static int gl_isStartRecordState = 0;
    public static Activity gl_activity;
    public static RecordUtil recordUtil;

    private static Socket socket;
    private static DataInputStream in;
    private static OutputStream out;
    private static String url;
    private static String session;
    private static String control = "";
    private static int cseq = 0;

    /** The stream's parameters, from the SDP. */
    private static int width, height, frameRate;
    private static byte[] spspps;

    private static volatile int getFrameTag = 0;
    private static volatile boolean startRecordPending = false;
    private static volatile boolean receiving = false;
    private static Thread receiveThread;

    public RTSPClient(Activity activity, Surface surfaceR, Surface surfaceL, RecordUtil util) {
        gl_activity = activity;
        recordUtil = util;
    }

    /** Opens the RTSP session: 0 when the stream answers OPTIONS and DESCRIBE, -1 otherwise. */
    public static synchronized int openWithPath(String path) {
        closeSocket();
        try {
            URI uri = new URI(path);
            int port = uri.getPort() > 0 ? uri.getPort() : DEFAULT_PORT;
            socket = new Socket();
            socket.connect(new InetSocketAddress(uri.getHost(), port), 2000);
            socket.setSoTimeout(3000);
            in = new DataInputStream(socket.getInputStream());
            out = socket.getOutputStream();
            url = path;
            cseq = 0;
            session = null;
            if (request("OPTIONS", url, "") == null)
                throw new IOException("OPTIONS refused");
            String sdp = request("DESCRIBE", url, "Accept: application/sdp\r\n");
            if (sdp == null || !parseSdp(sdp))
                throw new IOException("DESCRIBE refused");
            return 0;
        } catch (Exception e) {
            closeSocket();
            return -1;
        }
    }

    /** Sets up the video track over interleaved TCP: 0 on success, -1 otherwise. */
    public static synchronized int setup() {
        if (socket == null)
            return -1;
        try {
            String track = control.startsWith("rtsp://") ? control : url + "/" + control;
            if (request("SETUP", track, "Transport: RTP/AVP/TCP;unicast;interleaved=0-1\r\n") == null
                    || session == null)
                return -1;
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    /** Starts playing and reads the stream's frames on a thread of its own. */
    public static synchronized void startReceive(int decodeWidth, int type) {
        if (socket == null || session == null || receiving)
            return;
        try {
            if (request("PLAY", url, "Session: " + session + "\r\n") == null)
                return;
        } catch (IOException e) {
            return;
        }
        receiving = true;
        receiveThread = new Thread(RTSPClient::receiveLoop, "RTSPClient-receive");
        receiveThread.start();
    }

    public static void stopRecv() {
        receiving = false;
        Thread t = receiveThread;
        if (t != null) {
            try {
                t.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            receiveThread = null;
        }
    }

    public static synchronized void tearDown() {
        if (socket != null && session != null) {
            try {
                writeRequest("TEARDOWN", url, "Session: " + session + "\r\n");
            } catch (IOException ignored) {
            }
        }
        closeSocket();
    }

    /** 1 queues every received frame for RecordUtil, starting it first; 0 stops queueing. */
    public static void setGetFrameTag(int tag) {
        if (tag == 1 && getFrameTag != 1)
            startRecordPending = true;
        getFrameTag = tag;
    }

    // The camera's stream settings and the renderer's calls: decoding and drawing are not rebuilt.
    public static void setForceITag(int tag) {
    }

    public static void setDropFrame(int drop) {
    }

    public static void setNetworkOption(int option, int value) {
    }

    public static void setFFmpegDraw(int draw) {
        gl_FFmpeg = draw;
    }

    public static void initialDecode(boolean hardware, int codecType, int rotate) {
    }

    public static void codecDeAlloc2() {
    }

    public static void DrawInit(Surface surface) {
    }

    public static void Draw2Init(Surface surface) {
    }

    public static void DrawDestroy() {
    }

    public static void Draw2Destroy() {
    }

    private static void receiveLoop() {
        DataInputStream din = in;
        try {
            while (receiving) {
                int magic;
                try {
                    magic = din.read();
                } catch (SocketTimeoutException e) {
                    continue;
                }
                if (magic < 0)
                    break;
                if (magic != '$')
                    continue;
                int channel = din.readUnsignedByte();
                byte[] packet = new byte[din.readUnsignedShort()];
                din.readFully(packet);
                if (channel != 0 || packet.length <= 12)
                    continue;
                int timeStamp = ((packet[4] & 0xff) << 24) | ((packet[5] & 0xff) << 16)
                        | ((packet[6] & 0xff) << 8) | (packet[7] & 0xff);
                byte[] frame = new byte[packet.length - 12];
                System.arraycopy(packet, 12, frame, 0, frame.length);
                onFrame(frame, timeStamp);
            }
        } catch (IOException e) {
            // the stream ended
        }
        receiving = false;
    }

    private static void onFrame(byte[] frame, int timeStamp) {
        RecordUtil util = recordUtil;
        if (getFrameTag != 1 || util == null)
            return;
        if (startRecordPending) {
            startRecordPending = false;
            util.setRecordParameter(width, height, frameRate, spspps, H264Decoder.RecordType.MP4);
            util.StartRecord();
        }
        int nalType = frame.length > 4 ? frame[4] & 0x1f : 0;
        util.putDataInQueue(new RecordFrameObj(frame, timeStamp, nalType == 7 || nalType == 5));
    }

    private static boolean parseSdp(String sdp) {
        width = height = frameRate = 0;
        spspps = null;
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("a=framerate:")) {
                frameRate = (int) Double.parseDouble(line.substring(12).trim());
            } else if (line.startsWith("a=x-dimensions:")) {
                String[] wh = line.substring(15).trim().split(",");
                width = Integer.parseInt(wh[0].trim());
                height = Integer.parseInt(wh[1].trim());
            } else if (line.startsWith("a=control:")) {
                control = line.substring(10).trim();
            } else if (line.startsWith("a=fmtp:") && line.contains("sprop-parameter-sets=")) {
                String sets = line.substring(line.indexOf("sprop-parameter-sets=") + 21).split(";")[0];
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                for (String set : sets.split(",")) {
                    buf.write(0);
                    buf.write(0);
                    buf.write(0);
                    buf.write(1);
                    byte[] nal = Base64.getDecoder().decode(set.trim());
                    buf.write(nal, 0, nal.length);
                }
                spspps = buf.toByteArray();
            }
        }
        return width > 0 && height > 0 && frameRate > 0 && spspps != null;
    }

    private static void writeRequest(String method, String target, String headers) throws IOException {
        String req = method + " " + target + " RTSP/1.0\r\nCSeq: " + (++cseq) + "\r\n" + headers + "\r\n";
        out.write(req.getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    /** Sends a request and returns the reply's body ("" if none) on 200, null otherwise. */
    private static String request(String method, String target, String headers) throws IOException {
        writeRequest(method, target, headers);
        String status = readLine();
        int length = 0;
        for (String line = readLine(); !line.isEmpty(); line = readLine()) {
            int colon = line.indexOf(':');
            if (colon < 0)
                continue;
            String name = line.substring(0, colon).trim();
            String value = line.substring(colon + 1).trim();
            if (name.equalsIgnoreCase("Content-Length"))
                length = Integer.parseInt(value);
            else if (name.equalsIgnoreCase("Session"))
                session = value.split(";")[0];
        }
        byte[] body = new byte[length];
        in.readFully(body);
        String[] parts = status.split(" ");
        if (parts.length < 2 || !parts[0].startsWith("RTSP/") || !parts[1].equals("200"))
            return null;
        return new String(body, StandardCharsets.US_ASCII);
    }

    private static String readLine() throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') {
            if (c != '\r')
                sb.append((char) c);
        }
        if (c < 0 && sb.length() == 0)
            throw new IOException("connection closed");
        return sb.toString();
    }

    private static void closeSocket() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
        socket = null;
        in = null;
        out = null;
        session = null;
    }
}
