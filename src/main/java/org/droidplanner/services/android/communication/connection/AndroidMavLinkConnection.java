/*
 * Sends and receives MAVLink bytes over UDP to one host and port, using two threads per open
 * connection. openConnection resolves the host, creates an unbound-port DatagramSocket and starts
 * a sender that drains sendQueue and a receiver that hands each datagram to the listener. Both
 * loops run only while the volatile socket field still holds the socket they were started with.
 * closeConnection clears that field before closing, so both threads then stop. sendBuffer is a
 * no-op before openConnection and after closeConnection.
 */
package org.droidplanner.services.android.communication.connection;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * MAVLink over UDP to the vehicle at host:port. Bytes are queued and sent from a thread of their
 * own (so callers on the main thread never touch the network); every datagram that comes back is
 * handed to the listener from the receiving thread.
 */
public class AndroidMavLinkConnection {
    private static final String TAG = "AndroidMavLinkConnection";

    public interface MavLinkConnectionListener {
        void onReceivePacket(byte[] packet);
    }

    private final String host;
    private final int port;
    private final MavLinkConnectionListener listener;
    /**
     * Unbounded, so offer in sendBuffer never blocks or drops while a connection is open.
     */
    private final BlockingQueue<byte[]> sendQueue = new LinkedBlockingQueue<>();
    /**
     * Volatile because the sender and receiver threads read it on every pass to learn whether
     * their socket is still current.
     */
    private volatile DatagramSocket socket;
    private Thread sender, receiver;

    public AndroidMavLinkConnection(String host, int port, MavLinkConnectionListener listener) {
        this.host = host;
        this.port = port;
        this.listener = listener;
    }

    public void openConnection() throws IOException {
        // May block on a DNS lookup, and throws before any socket or thread exists if the host
        // cannot be resolved.
        final InetAddress address = InetAddress.getByName(host);
        final DatagramSocket s = new DatagramSocket();
        // Published before the threads start, so their first socket == s check passes.
        socket = s;
        sender = new Thread(TAG + " send") {
            @Override
            public void run() {
                while (socket == s) {
                    final byte[] buffer;
                    try {
                        buffer = sendQueue.take();
                    } catch (InterruptedException e) {
                        // closeConnection interrupts this thread while it waits here, which ends
                        // it even with an empty queue.
                        return;
                    }
                    try {
                        s.send(new DatagramPacket(buffer, buffer.length, address, port));
                    } catch (IOException e) {
                        // A send that fails because closeConnection closed the socket is not
                        // logged, since the field is already null by then.
                        if (socket == s) Log.e(TAG, "send failed", e);
                    }
                }
            }
        };
        receiver = new Thread(TAG + " receive") {
            @Override
            public void run() {
                // One 4096-byte buffer is reused for every receive; per java.net, a longer
                // datagram is cut to this size.
                byte[] buffer = new byte[4096];
                while (socket == s) {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    try {
                        s.receive(packet);
                    } catch (IOException e) {
                        // The socket was closed, or the host refused the last datagram; go on
                        // until closeConnection.
                        continue;
                    }
                    // Copies only the received length into a fresh array, so the listener may keep
                    // it while the next receive overwrites buffer.
                    byte[] data = new byte[packet.getLength()];
                    System.arraycopy(buffer, 0, data, 0, data.length);
                    listener.onReceivePacket(data);
                }
            }
        };
        sender.start();
        receiver.start();
    }

    /**
     * Buffers are queued by reference, so a caller that changes the array before the sender takes
     * it changes what is sent.
     */
    public void sendBuffer(byte[] buffer) {
        if (socket != null) {
            sendQueue.offer(buffer);
        }
    }

    public void closeConnection() {
        DatagramSocket s = socket;
        // Nulled before close, so the IOException that close raises in a blocked receive is seen
        // with socket != s and the receiver loop exits.
        socket = null;
        if (s != null) {
            s.close();
            sender.interrupt();
            // Clears bytes still waiting, so nothing queued under this connection is sent after it
            // closes.
            sendQueue.clear();
        }
    }
}
