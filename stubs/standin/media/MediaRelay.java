/*
 * Stand-in media relay (part of the stand-in servers, not the app; there is no OpenTok media service here): the
 * OpenTok stand-in (stubs/com/opentok/android) of each device connects to it when the System property
 * `opentok.relay` names it, so that sessions with one id meet across processes. A room per session id: each
 * joining connection learns the others and their streams, stream starts and ends reach every other connection, and
 * a stream's I420 frames reach the connections that subscribed to it (a frame is dropped for a connection still busy
 * with the previous one). No audio.
 *
 * Wire (DataInput/DataOutput): the client opens with session id, connection id, creation time; then messages
 * starting with one byte. Client → relay: 'S' stream created (id, name, time), 'D' stream destroyed (id),
 * 'U'/'N' subscribe/unsubscribe (stream id), 'F' frame (stream id, width, height, length, I420 bytes).
 * Relay → client: 'C' connection created (id, time), 'X' connection destroyed (id), 'S' stream created (connection
 * id, stream id, name, time), 'D' stream destroyed (id), 'F' frame as above.
 */
package standin.media;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

public final class MediaRelay {
    private final Map<String, List<Member>> rooms = new ConcurrentHashMap<>();

    private static final class Member {
        final String connectionId;
        final long time;
        final DataOutputStream out;
        final ReentrantLock lock = new ReentrantLock();
        final Map<String, Object[]> streams = new ConcurrentHashMap<>();
        final Set<String> subscriptions = ConcurrentHashMap.newKeySet();
        /** the streams (and their frame sizes) whose frames have reached this member, each printed once */
        final Set<String> reached = ConcurrentHashMap.newKeySet();

        Member(String connectionId, long time, DataOutputStream out) {
            this.connectionId = connectionId;
            this.time = time;
            this.out = out;
        }
    }

    /** Listens on loopback; returns the port. */
    public int start() throws IOException {
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        thread(() -> {
            while (true) {
                Socket client = server.accept();
                thread(() -> serve(client));
            }
        });
        return server.getLocalPort();
    }

    private void serve(Socket socket) throws IOException {
        try (socket) {
            socket.setTcpNoDelay(true);
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream(), 65536));
            String sessionId = in.readUTF();
            Member me = new Member(in.readUTF(), in.readLong(), out);
            List<Member> room = rooms.computeIfAbsent(sessionId, id -> new ArrayList<>());
            synchronized (room) {
                for (Member other : room) {
                    send(me, o -> {
                        o.writeByte('C');
                        o.writeUTF(other.connectionId);
                        o.writeLong(other.time);
                        for (Map.Entry<String, Object[]> stream : other.streams.entrySet()) {
                            writeStream(o, other.connectionId, stream.getKey(), stream.getValue());
                        }
                    });
                    send(other, o -> {
                        o.writeByte('C');
                        o.writeUTF(me.connectionId);
                        o.writeLong(me.time);
                    });
                }
                room.add(me);
            }
            try {
                relay(in, me, room);
            } finally {
                synchronized (room) {
                    room.remove(me);
                    for (String streamId : me.streams.keySet()) {
                        for (Member other : room) send(other, o -> writeEnd(o, streamId));
                    }
                    for (Member other : room) {
                        send(other, o -> {
                            o.writeByte('X');
                            o.writeUTF(me.connectionId);
                        });
                    }
                }
            }
        }
    }

    private void relay(DataInputStream in, Member me, List<Member> room) throws IOException {
        while (true) {
            int type = in.readByte();
            String streamId = in.readUTF();
            if (type == 'F') {
                int width = in.readInt();
                int height = in.readInt();
                byte[] frame = new byte[in.readInt()];
                in.readFully(frame);
                for (Member other : others(room, me)) {
                    if (!other.subscriptions.contains(streamId) || !other.lock.tryLock()) continue;
                    try {
                        other.out.writeByte('F');
                        other.out.writeUTF(streamId);
                        other.out.writeInt(width);
                        other.out.writeInt(height);
                        other.out.writeInt(frame.length);
                        other.out.write(frame);
                        other.out.flush();
                        if (other.reached.add(streamId + " " + width + "x" + height)) {
                            System.out.println("[media] stream " + streamId + "'s frames (" + width + "x" + height + ") reach " + other.connectionId);
                        }
                    } catch (IOException ignored) {
                        // that member's reader ends its connection
                    } finally {
                        other.lock.unlock();
                    }
                }
            } else if (type == 'S') {
                Object[] stream = {in.readUTF(), in.readLong()};
                synchronized (room) {
                    me.streams.put(streamId, stream);
                    for (Member other : others(room, me)) {
                        send(other, o -> writeStream(o, me.connectionId, streamId, stream));
                    }
                }
            } else if (type == 'D') {
                synchronized (room) {
                    if (me.streams.remove(streamId) == null) continue;
                    for (Member other : others(room, me)) send(other, o -> writeEnd(o, streamId));
                }
            } else if (type == 'U') {
                me.subscriptions.add(streamId);
            } else if (type == 'N') {
                me.subscriptions.remove(streamId);
            } else {
                throw new IOException("unknown message " + type);
            }
        }
    }

    private static List<Member> others(List<Member> room, Member me) {
        synchronized (room) {
            List<Member> others = new ArrayList<>(room);
            others.remove(me);
            return others;
        }
    }

    private static void writeStream(DataOutputStream o, String connectionId, String streamId, Object[] stream)
            throws IOException {
        o.writeByte('S');
        o.writeUTF(connectionId);
        o.writeUTF(streamId);
        o.writeUTF((String) stream[0]);
        o.writeLong((Long) stream[1]);
    }

    private static void writeEnd(DataOutputStream o, String streamId) throws IOException {
        o.writeByte('D');
        o.writeUTF(streamId);
    }

    private interface Write {
        void to(DataOutputStream out) throws IOException;
    }

    private static void send(Member member, Write write) {
        member.lock.lock();
        try {
            write.to(member.out);
            member.out.flush();
        } catch (IOException ignored) {
            // that member's reader ends its connection
        } finally {
            member.lock.unlock();
        }
    }

    private interface Work {
        void run() throws Exception;
    }

    private static void thread(Work work) {
        Thread thread = new Thread(() -> {
            try {
                work.run();
            } catch (Exception e) {
                if (!(e instanceof IOException)) e.printStackTrace();
            }
        }, "media-relay");
        thread.setDaemon(true);
        thread.start();
    }
}
