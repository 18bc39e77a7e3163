// Stands in for the Air55 drone's camera module (its command socket, file and firmware ports):
// on 127.0.0.1:7101 it reads one JSON command a line and answers one JSON line from its own
// state and from a folder that is its SD card (record/: recordings with a .jpg thumbnail each,
// pic/: pictures, seed.txt). Files, the index it writes from that folder, and firmware uploads
// go over a one-shot port it names in the reply. It prints every command it receives.
package standin.camera;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class StandInCamera implements Closeable {
    /** The command port (the app's MessageService.COMMAND_PORT). */
    public static final int PORT = 7101;
    public static final int OK = 0, UPGRADING = 0x7F, NOT_FOUND = 130, NO_FIRMWARE = 0x21, UNKNOWN = 0x10;
    private static final int ONE_SHOT_WAIT_MS = 10000;
    private static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[-\\w.]+)");

    private final File sd;
    private final int port;
    private ServerSocket server;
    private final List<Socket> clients = Collections.synchronizedList(new ArrayList<Socket>());

    // The module's state; tests and the console read it.
    private String fwVersion = "660R-1.0";
    private int seed;
    private byte[] firmware;
    private int announcedSize = -1;
    /** 0 nothing to do, 1 firmware received, 2 upgrading, 3 upgraded. */
    private int upgradeState;
    private int heartbeats;
    private String cutFile;
    private long cutAfter = -1;
    private final List<String> received = Collections.synchronizedList(new ArrayList<String>());

    public StandInCamera(File sd) {
        this(sd, PORT);
    }

    public StandInCamera(File sd, int port) {
        this.sd = sd;
        this.port = port;
    }

    public static void main(String[] args) throws Exception {
        File sd = new File(args.length > 0 ? args[0] : "camera-sd");
        if (Arrays.asList(args).contains("--seed")) {
            seedFiles(sd);
        }
        StandInCamera camera = new StandInCamera(sd).start();
        System.out.println("camera module on 127.0.0.1:" + camera.port + ", SD card " + sd.getAbsolutePath()
                + ", firmware " + camera.getFwVersion());
        Thread.currentThread().join();
    }

    /** Puts a few recordings (with thumbnails) and pictures on the card. */
    public static void seedFiles(File sd) throws IOException {
        File record = new File(sd, "record"), pic = new File(sd, "pic");
        record.mkdirs();
        pic.mkdirs();
        Random random = new Random(55);
        String[] recordings = { "2024-05-01-10-00-00.avi", "2024-05-01-10-05-00.avi", "2024-05-01-10-10-00.mp4" };
        for (int i = 0; i < recordings.length; i++) {
            byte[] data = new byte[200 * 1024 + i * 1000];
            random.nextBytes(data);
            Files.write(new File(record, recordings[i]).toPath(), data);
            writeJpeg(new File(record, recordings[i].replaceAll("\\.(avi|mp4)$", ".jpg")), 160, 90,
                    new Color(40 * i, 120, 200));
        }
        for (int i = 1; i <= 3; i++) {
            writeJpeg(new File(pic, String.format("IMG_000%d.jpg", i)), 640, 360, new Color(200, 50 * i, 60));
        }
    }

    private static void writeJpeg(File f, int w, int h, Color color) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, w, h);
        g.dispose();
        ImageIO.write(image, "jpg", f);
    }

    public StandInCamera start() throws IOException {
        sd.mkdirs();
        File seedFile = new File(sd, "seed.txt");
        if (seedFile.exists()) {
            seed = Integer.parseInt(new String(Files.readAllBytes(seedFile.toPath()), StandardCharsets.UTF_8).trim());
        } else {
            seed = 10000000 + new Random().nextInt(89999999);
            Files.write(seedFile.toPath(), String.valueOf(seed).getBytes(StandardCharsets.UTF_8));
        }
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new java.net.InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread t = new Thread("camera-accept") {
            public void run() {
                while (!server.isClosed()) {
                    try {
                        final Socket s = server.accept();
                        clients.add(s);
                        new Thread("camera-client") {
                            public void run() {
                                serve(s);
                            }
                        }.start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        };
        t.setDaemon(true);
        t.start();
        return this;
    }

    @Override
    public void close() {
        try {
            if (server != null) server.close();
        } catch (IOException ignored) {
        }
        synchronized (clients) {
            for (Socket s : clients) {
                try {
                    s.close();
                } catch (IOException ignored) {
                }
            }
            clients.clear();
        }
    }

    public synchronized String getFwVersion() {
        return fwVersion;
    }

    public synchronized int getSeed() {
        return seed;
    }

    public synchronized boolean isUpgraded() {
        return upgradeState == 3;
    }

    /** The last firmware image uploaded. */
    public synchronized byte[] getFirmware() {
        return firmware;
    }

    public synchronized int getHeartbeats() {
        return heartbeats;
    }

    public File getSdCard() {
        return sd;
    }

    /** The command lines received so far. */
    public List<String> getReceived() {
        synchronized (received) {
            return new ArrayList<String>(received);
        }
    }

    /** The link drops after this many bytes of the next download of file (a download cut short). */
    public synchronized void cutNextDownloadOf(String file, long bytes) {
        cutFile = file;
        cutAfter = bytes;
    }

    private void serve(Socket s) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            OutputStream out = s.getOutputStream();
            String line;
            while ((line = in.readLine()) != null) {
                System.out.println("camera <- " + line);
                received.add(line);
                String reply = answer(parse(line));
                out.write((reply + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException ignored) {
        } finally {
            clients.remove(s);
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    static Map<String, String> parse(String json) {
        Map<String, String> fields = new LinkedHashMap<String, String>();
        Matcher m = FIELD.matcher(json);
        while (m.find()) {
            fields.put(m.group(1), m.group(3) != null ? m.group(3).replace("\\/", "/") : m.group(2));
        }
        return fields;
    }

    private static int number(Map<String, String> c, String key) {
        try {
            return Integer.parseInt(c.get(key));
        } catch (Exception e) {
            return 0;
        }
    }

    private synchronized String answer(Map<String, String> c) throws IOException {
        String cmd = c.get("cmd");
        Reply r = new Reply(cmd);
        if ("get_device_parameter".equals(cmd)) {
            r.put("status", OK).put("fwversion", fwVersion);
        } else if ("heartbeat".equals(cmd)) {
            heartbeats++;
            r.put("status", OK);
        } else if ("send_fw_bin".equals(cmd)) {
            announcedSize = number(c, "size");
            firmware = null;
            upgradeState = 0;
            r.put("status", OK).put("port", receiveFirmware());
        } else if ("upgrade_fw".equals(cmd)) {
            if (upgradeState == 1) {
                upgradeState = 2;
                r.put("status", UPGRADING);
            } else if (upgradeState == 2) {
                upgradeState = 3;
                fwVersion = fwVersion.replaceAll("\\d+$", "") + (Integer.parseInt(fwVersion.replaceAll(".*\\D", "")) + 1);
                System.out.println("camera: upgraded to firmware " + fwVersion);
                r.put("status", OK);
            } else {
                r.put("status", NO_FIRMWARE);
            }
        } else if ("get_index_file".equals(cmd)) {
            byte[] index = writeIndex(number(c, "type"));
            r.put("status", OK).put("port", sendBytes(index, 0, index.length)).put("size", index.length)
                    .put("seed", seed).put("sdisfull", 0);
        } else if ("download_file".equals(cmd)) {
            File f = file(c.get("file"), number(c, "type"));
            int offset = number(c, "offset");
            r.put("tag", number(c, "tag")).put("method", number(c, "method")).put("file", c.get("file"));
            if (f == null || !f.isFile() || offset > f.length()) {
                r.put("status", NOT_FOUND);
            } else {
                byte[] data = Files.readAllBytes(f.toPath());
                long end = data.length;
                if (f.getName().equals(cutFile)) {
                    end = Math.min(end, offset + cutAfter);
                    cutFile = null;
                }
                r.put("status", OK).put("size", data.length).put("offset", offset)
                        .put("port", sendBytes(data, offset, (int) end));
            }
        } else if ("download_file_start".equals(cmd) || "download_file_finish".equals(cmd)) {
            r.put("status", OK).put("method", number(c, "method")).put("tag", number(c, "tag"));
        } else if ("delete_file".equals(cmd)) {
            File f = file(c.get("file"), number(c, "type"));
            r.put("file", c.get("file"));
            if (f == null || !f.isFile()) {
                r.put("status", NOT_FOUND);
            } else {
                f.delete();
                if (number(c, "type") == 0) {
                    new File(f.getParentFile(), thumbnailOf(f.getName())).delete();
                }
                r.put("status", OK);
            }
        } else {
            r.put("status", UNKNOWN);
        }
        return r.toString();
    }

    private static String thumbnailOf(String recording) {
        return recording.replaceAll("\\.(avi|mp4)$", ".jpg");
    }

    /** type 0 a recording, 2 a picture, 4 a recording's thumbnail. */
    private File file(String name, int type) {
        if (name == null || name.contains("/") || name.contains("..")) {
            return null;
        }
        return new File(new File(sd, type == 2 ? "pic" : "record"), name);
    }

    /** Writes the index of the recordings (type 0) or pictures (type 2): the seed, then name,size. */
    private byte[] writeIndex(int type) throws IOException {
        File folder = new File(sd, type == 2 ? "pic" : "record");
        String[] names = folder.list();
        if (names == null) names = new String[0];
        Arrays.sort(names);
        StringBuilder sb = new StringBuilder().append(seed).append('\n');
        for (String name : names) {
            boolean listed = type == 2 ? name.endsWith(".jpg") : name.endsWith(".avi") || name.endsWith(".mp4");
            if (listed) {
                sb.append(name).append(',').append(new File(folder, name).length()).append('\n');
            }
        }
        byte[] index = sb.toString().getBytes(StandardCharsets.UTF_8);
        Files.write(new File(sd, type == 2 ? "pic_index.txt" : "record_index.txt").toPath(), index);
        return index;
    }

    /** Opens a one-shot port that sends data[from, to) to the first connection; returns the port. */
    private int sendBytes(final byte[] data, final int from, final int to) throws IOException {
        final ServerSocket once = oneShot();
        new Thread("camera-file") {
            public void run() {
                try (ServerSocket ss = once; Socket s = ss.accept()) {
                    s.getOutputStream().write(data, from, to - from);
                    s.getOutputStream().flush();
                } catch (IOException e) {
                    System.out.println("camera: file port " + once.getLocalPort() + ": " + e.getMessage());
                }
            }
        }.start();
        return once.getLocalPort();
    }

    /** Opens a one-shot port that takes a firmware upload; returns the port. */
    private int receiveFirmware() throws IOException {
        final ServerSocket once = oneShot();
        new Thread("camera-firmware") {
            public void run() {
                try (ServerSocket ss = once; Socket s = ss.accept()) {
                    InputStream in = s.getInputStream();
                    ByteArrayOutputStream data = new ByteArrayOutputStream();
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        data.write(buf, 0, n);
                    }
                    synchronized (StandInCamera.this) {
                        firmware = data.toByteArray();
                        upgradeState = firmware.length == announcedSize ? 1 : 0;
                        System.out.println("camera: firmware upload " + firmware.length + " of " + announcedSize + " bytes");
                    }
                } catch (IOException e) {
                    System.out.println("camera: firmware port " + once.getLocalPort() + ": " + e.getMessage());
                }
            }
        }.start();
        return once.getLocalPort();
    }

    private static ServerSocket oneShot() throws IOException {
        ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        ss.setSoTimeout(ONE_SHOT_WAIT_MS);
        return ss;
    }

    /** A flat JSON object written in order. */
    private static final class Reply {
        private final StringBuilder sb = new StringBuilder("{");

        Reply(String cmd) {
            put("cmd", cmd == null ? "" : cmd);
        }

        Reply put(String key, Object value) {
            if (sb.length() > 1) sb.append(',');
            sb.append('"').append(key).append("\":");
            if (value instanceof Number) {
                sb.append(value);
            } else {
                sb.append('"').append(String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
            }
            return this;
        }

        @Override
        public String toString() {
            return sb.toString() + "}";
        }
    }
}
