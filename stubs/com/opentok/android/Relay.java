/* Stand-in for OpenTok's media path (see Session.java): one session's link to the stand-ins' media relay
 * (stubs/standin/media/MediaRelay.java, which describes the wire), used when the System property `opentok.relay`
 * (host:port) is set. It sends this side's streams, their ends and their frames (at most 10 a second per stream),
 * and hands what the relay reports about the other processes' connections and streams to its session. */
package com.opentok.android;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

final class Relay {
    private static final long FRAME_INTERVAL_MS = 100;

    private final Socket socket;
    private final DataOutputStream out;
    private final ReentrantLock lock = new ReentrantLock();
    private final Map<String, Long> lastFrame = new ConcurrentHashMap<>();

    /** The relay's address, or null when sessions meet only in this process. */
    static String address() {
        String address = System.getProperty("opentok.relay");
        return address == null || address.isEmpty() ? null : address;
    }

    /** Connects and joins the session's room; blocks, so not on the main thread. */
    Relay(String address, String sessionId, Connection connection) throws IOException {
        int colon = address.lastIndexOf(':');
        socket = new Socket(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)));
        socket.setTcpNoDelay(true);
        out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream(), 65536));
        send(o -> {
            o.writeUTF(sessionId);
            o.writeUTF(connection.getConnectionId());
            o.writeLong(connection.getCreationTime().getTime());
        });
    }

    /** Reads the relay's reports until the link closes, handing them to the session. */
    void read(Session session) {
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream(), 65536));
            while (true) {
                int type = in.readByte();
                String id = in.readUTF();
                if (type == 'C') {
                    session.remoteConnectionCreated(new Connection(id, in.readLong()));
                } else if (type == 'X') {
                    session.remoteConnectionDestroyed(id);
                } else if (type == 'S') {
                    String streamId = in.readUTF();
                    String name = in.readUTF();
                    session.remoteStreamCreated(id, streamId, name, in.readLong());
                } else if (type == 'D') {
                    session.remoteStreamDestroyed(id);
                } else if (type == 'F') {
                    int width = in.readInt();
                    int height = in.readInt();
                    byte[] i420 = new byte[in.readInt()];
                    in.readFully(i420);
                    session.remoteFrame(id, new BaseVideoRenderer.Frame(ByteBuffer.wrap(i420), width, height));
                } else {
                    throw new IOException("unknown message " + type);
                }
            }
        } catch (IOException e) {
            session.relayClosed(socket.isClosed() ? null : e);
        }
    }

    void streamCreated(Stream stream) {
        send(o -> {
            o.writeByte('S');
            o.writeUTF(stream.getStreamId());
            o.writeUTF(stream.getName() == null ? "" : stream.getName());
            o.writeLong(stream.getCreationTime().getTime());
        });
    }

    void streamDestroyed(Stream stream) {
        lastFrame.remove(stream.getStreamId());
        send(o -> {
            o.writeByte('D');
            o.writeUTF(stream.getStreamId());
        });
    }

    void subscribe(String streamId, boolean subscribe) {
        send(o -> {
            o.writeByte(subscribe ? 'U' : 'N');
            o.writeUTF(streamId);
        });
    }

    /** Called on the capturer's thread; a frame is dropped while the link is busy or sooner than the interval. */
    void frame(String streamId, BaseVideoRenderer.Frame frame) {
        long now = System.currentTimeMillis();
        Long last = lastFrame.get(streamId);
        if (last != null && now - last < FRAME_INTERVAL_MS || !lock.tryLock()) return;
        try {
            lastFrame.put(streamId, now);
            ByteBuffer buffer = frame.getBuffer();
            byte[] i420 = new byte[buffer.remaining()];
            buffer.get(i420);
            out.writeByte('F');
            out.writeUTF(streamId);
            out.writeInt(frame.getWidth());
            out.writeInt(frame.getHeight());
            out.writeInt(i420.length);
            out.write(i420);
            out.flush();
        } catch (IOException ignored) {
            // the reader reports the closed link
        } finally {
            lock.unlock();
        }
    }

    void close() {
        try {
            socket.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    private interface Write {
        void to(DataOutputStream out) throws IOException;
    }

    private void send(Write write) {
        lock.lock();
        try {
            write.to(out);
            out.flush();
        } catch (IOException ignored) {
            // the reader reports the closed link
        } finally {
            lock.unlock();
        }
    }
}
