// Stand-in for the camera module's video stream (rtsp://<device>/media/stream2). A small RTSP
// server on 127.0.0.1 (port 554, RTSP's default, unless given another): OPTIONS, DESCRIBE (an SDP
// with the stream's size, frame rate and SPS/PPS), SETUP (interleaved TCP only), PLAY and TEARDOWN.
// After PLAY it sends a short H.264 stream it generates, paced at 30 frames a second: 1280x720,
// an I frame (SPS, PPS and IDR slice, each after a 4-byte start code) every 15 frames, P frames
// between, each access unit whole in one interleaved RTP packet (90 kHz time stamps). The slice
// payloads are made up (not a decodable picture) and never hold a start code. It keeps every frame
// it sent, for checking what a recording holds.
package standin.video;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * Serves each RTSP connection on its own daemon thread, started by an accept thread that runs
 * until close() clears running or the server socket closes. A connection must SETUP before PLAY
 * gets anything but 455. PLAY starts one sender thread per connection, which streams frame(0),
 * frame(1) and so on from the start for every client. The RTSP replies and the RTP packets share
 * the socket's stream and lock on it, so they never split each other. Every frame is appended to
 * one shared list, so with several clients framesSent() holds their frames mixed together.
 */
public class VideoStreamServer implements AutoCloseable {
    public static final String PATH = "/media/stream2";
    public static final int DEFAULT_PORT = 554;
    public static final int WIDTH = 1280, HEIGHT = 720, FRAME_RATE = 30, GOP = 15;
    /** The camera's SPS and PPS for its 1280x720 stream. */
    public static final byte[] SPS = {0x67, 0x64, 0x40, 0x29, (byte) 0xAC, 0x2C, (byte) 0xA8, 0x05, 0x00, 0x5b, (byte) 0x90};
    public static final byte[] PPS = {0x68, (byte) 0xEE, 0x38, (byte) 0x80};

    private final int port;
    private ServerSocket server;
    private final List<Socket> clients = new ArrayList<>();
    private final List<byte[]> sent = new ArrayList<>();
    private volatile boolean running;

    public VideoStreamServer(int port) {
        this.port = port;
    }

    public static void main(String[] args) throws Exception {
        VideoStreamServer s = new VideoStreamServer(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        s.start();
        System.out.println("video stream on rtsp://127.0.0.1:" + s.port + PATH);
        Thread.currentThread().join();
    }

    public synchronized void start() throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        running = true;
        Thread t = new Thread(this::acceptLoop, "video-standin-accept");
        t.setDaemon(true);
        t.start();
    }

    @Override
    public synchronized void close() {
        running = false;
        try {
            if (server != null)
                server.close();
        } catch (IOException ignored) {
        }
        synchronized (clients) {
            for (Socket c : clients) {
                try {
                    c.close();
                } catch (IOException ignored) {
                }
            }
            clients.clear();
        }
    }

    /** Every frame sent so far, in order. */
    public List<byte[]> framesSent() {
        synchronized (sent) {
            return new ArrayList<>(sent);
        }
    }

    /** Frame n of the stream (n counts from 0). */
    public static byte[] frame(int n) {
        int inGop = n % GOP;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        if (inGop == 0) {
            startCode(b);
            b.write(SPS, 0, SPS.length);
            startCode(b);
            b.write(PPS, 0, PPS.length);
            startCode(b);
            b.write(0x65);
            b.write(0x88);
            payload(b, n, 600);
        } else {
            startCode(b);
            b.write(0x41);
            b.write(0x9a);
            b.write(inGop);
            b.write(inGop * 2);
            payload(b, n, 120);
        }
        return b.toByteArray();
    }

    private static void startCode(ByteArrayOutputStream b) {
        b.write(0);
        b.write(0);
        b.write(0);
        b.write(1);
    }

    /** Bytes from 0x20 to 0xEF, so no start code can appear in them. */
    private static void payload(ByteArrayOutputStream b, int n, int length) {
        for (int i = 0; i < length; i++)
            b.write(0x20 + (n * 31 + i * 7) % 0xD0);
    }

    private static String sdp() {
        Base64.Encoder e = Base64.getEncoder();
        return "v=0\r\n"
                + "o=- 0 0 IN IP4 127.0.0.1\r\n"
                + "s=Air55 camera\r\n"
                + "t=0 0\r\n"
                + "m=video 0 RTP/AVP 96\r\n"
                + "a=rtpmap:96 H264/90000\r\n"
                + "a=fmtp:96 packetization-mode=1;sprop-parameter-sets="
                + e.encodeToString(SPS) + "," + e.encodeToString(PPS) + "\r\n"
                + "a=framerate:" + FRAME_RATE + "\r\n"
                + "a=x-dimensions:" + WIDTH + "," + HEIGHT + "\r\n"
                + "a=control:track1\r\n";
    }

    private void acceptLoop() {
        while (running) {
            try {
                Socket c = server.accept();
                synchronized (clients) {
                    clients.add(c);
                }
                Thread t = new Thread(() -> serve(c), "video-standin-session");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket c) {
        Thread sender = null;
        String session = null;
        try {
            DataInputStream in = new DataInputStream(c.getInputStream());
            OutputStream out = c.getOutputStream();
            while (running) {
                String requestLine = readLine(in);
                if (requestLine == null)
                    break;
                if (requestLine.isEmpty())
                    continue;
                String cseq = "0", transport = null;
                for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
                    int colon = line.indexOf(':');
                    if (colon < 0)
                        continue;
                    String name = line.substring(0, colon).trim();
                    if (name.equalsIgnoreCase("CSeq"))
                        cseq = line.substring(colon + 1).trim();
                    else if (name.equalsIgnoreCase("Transport"))
                        transport = line.substring(colon + 1).trim();
                }
                System.out.println("video stand-in: " + requestLine);
                String[] parts = requestLine.split(" ");
                String method = parts[0];
                String uri = parts.length > 1 ? parts[1] : "";
                boolean ours = pathOf(uri).equals(PATH) || pathOf(uri).equals(PATH + "/track1");
                synchronized (out) {
                    if (!ours && !method.equals("OPTIONS")) {
                        reply(out, cseq, "404 Not Found", "", null);
                    } else if (method.equals("OPTIONS")) {
                        reply(out, cseq, "200 OK", "Public: OPTIONS, DESCRIBE, SETUP, PLAY, TEARDOWN\r\n", null);
                    } else if (method.equals("DESCRIBE")) {
                        reply(out, cseq, "200 OK", "Content-Base: " + uri + "/\r\n", sdp());
                    } else if (method.equals("SETUP")) {
                        if (transport == null || !transport.contains("RTP/AVP/TCP")) {
                            reply(out, cseq, "461 Unsupported Transport", "", null);
                        } else {
                            session = Long.toHexString(System.nanoTime());
                            reply(out, cseq, "200 OK", "Transport: RTP/AVP/TCP;unicast;interleaved=0-1\r\nSession: "
                                    + session + ";timeout=60\r\n", null);
                        }
                    } else if (method.equals("PLAY")) {
                        if (session == null) {
                            reply(out, cseq, "455 Method Not Valid in This State", "", null);
                        } else {
                            reply(out, cseq, "200 OK", "Session: " + session + "\r\n", null);
                            if (sender == null) {
                                sender = new Thread(() -> send(out), "video-standin-send");
                                sender.setDaemon(true);
                                sender.start();
                            }
                        }
                    } else if (method.equals("TEARDOWN")) {
                        reply(out, cseq, "200 OK", "", null);
                        break;
                    } else {
                        reply(out, cseq, "501 Not Implemented", "", null);
                    }
                }
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            try {
                c.close();
            } catch (IOException ignored) {
            }
            synchronized (clients) {
                clients.remove(c);
            }
        }
    }

    /** Sends the frames, paced at FRAME_RATE, until the connection ends. */
    private void send(OutputStream out) {
        int seq = 0;
        int timeStamp = 90000;
        long next = System.nanoTime();
        try {
            for (int n = 0; running; n++) {
                byte[] frame = frame(n);
                byte[] packet = new byte[4 + 12 + frame.length];
                packet[0] = '$';
                packet[1] = 0;
                packet[2] = (byte) ((12 + frame.length) >> 8);
                packet[3] = (byte) (12 + frame.length);
                packet[4] = (byte) 0x80;
                packet[5] = (byte) (0x80 | 96);
                packet[6] = (byte) (seq >> 8);
                packet[7] = (byte) seq;
                packet[8] = (byte) (timeStamp >> 24);
                packet[9] = (byte) (timeStamp >> 16);
                packet[10] = (byte) (timeStamp >> 8);
                packet[11] = (byte) timeStamp;
                packet[12] = 0x41;
                packet[13] = 0x49;
                packet[14] = 0x52;
                packet[15] = 0x35;
                System.arraycopy(frame, 0, packet, 16, frame.length);
                synchronized (out) {
                    out.write(packet);
                    out.flush();
                }
                synchronized (sent) {
                    sent.add(frame);
                }
                seq = (seq + 1) & 0xffff;
                timeStamp += 90000 / FRAME_RATE;
                next += 1_000_000_000L / FRAME_RATE;
                long wait = next - System.nanoTime();
                if (wait > 0)
                    Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
            }
        } catch (IOException | InterruptedException e) {
            // the session ended
        }
    }

    private static String pathOf(String uri) {
        int scheme = uri.indexOf("://");
        int slash = scheme < 0 ? uri.indexOf('/') : uri.indexOf('/', scheme + 3);
        String p = slash < 0 ? "" : uri.substring(slash);
        return p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
    }

    private static void reply(OutputStream out, String cseq, String status, String headers, String body)
            throws IOException {
        byte[] b = body == null ? new byte[0] : body.getBytes(StandardCharsets.US_ASCII);
        String head = "RTSP/1.0 " + status + "\r\nCSeq: " + cseq + "\r\n" + headers
                + (body != null ? "Content-Type: application/sdp\r\nContent-Length: " + b.length + "\r\n" : "")
                + "\r\n";
        out.write(head.getBytes(StandardCharsets.US_ASCII));
        out.write(b);
        out.flush();
    }

    private static String readLine(DataInputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') {
            if (c != '\r')
                sb.append((char) c);
        }
        return c < 0 && sb.length() == 0 ? null : sb.toString();
    }
}
