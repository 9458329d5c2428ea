/*
 * Stand-in servers' wire (not the app's code): the listening end of the app's Ballyhoo stack on loopback, over TLS
 * (the stand-ins' certificate) or plain TCP, for any number of devices at once. Each connection first goes
 * through the handshake RclMiddleMan expects: "BALLYHOO\0" both ways, the device's protocol and API versions
 * answered with the protocol echo and "OK\0" (or "BAD PROTOCOL"/"BAD API"), the device's header lines up to
 * "READY\0", then the server's header lines ending in "READY\0"; after that the RCL framing runs (Connection).
 */
package standin.wire;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLContext;

public final class Listener implements Closeable {
    public static final String PROTOCOL = "401";

    private final String name;
    private final String apiVersion;
    private final SSLContext tls;
    private final Handler handler;
    private final List<Connection> connections = new CopyOnWriteArrayList<>();
    private ServerSocket server;

    /**
     * @param name       for logs and thread names, e.g. "galdr"
     * @param apiVersion the API version the devices must ask for ("431" Galdr, "118" GSS)
     * @param tls        the server side of TLS (StandIns.tls()), or null for plain TCP
     */
    public Listener(String name, String apiVersion, SSLContext tls, Handler handler) {
        this.name = name;
        this.apiVersion = apiVersion;
        this.tls = tls;
        this.handler = new Handler() {
            @Override
            public Object handle(Connection connection, Call call) throws Exception {
                return handler.handle(connection, call);
            }

            @Override
            public void opened(Connection connection) {
                connections.add(connection);
                handler.opened(connection);
            }

            @Override
            public void closed(Connection connection) {
                connections.remove(connection);
                handler.closed(connection);
            }
        };
    }

    /** Listens on a free loopback port and returns it. */
    public int start() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        server = tls == null ? new ServerSocket(0, 50, loopback)
                : tls.getServerSocketFactory().createServerSocket(0, 50, loopback);
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    Thread shake = new Thread(() -> handshake(socket), name + " handshake");
                    shake.setDaemon(true);
                    shake.start();
                } catch (IOException e) {
                    if (!server.isClosed()) System.err.println("[" + name + "] accept: " + e);
                }
            }
        }, name + " listener");
        acceptor.setDaemon(true);
        acceptor.start();
        return server.getLocalPort();
    }

    /** The devices connected now. */
    public List<Connection> connections() {
        return new ArrayList<>(connections);
    }

    @Override
    public void close() throws IOException {
        if (server != null) server.close();
        for (Connection connection : connections) connection.close();
    }

    private void handshake(Socket socket) {
        try {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            if (!"BALLYHOO".equals(readToNull(in))) {
                write(out, "BAD BALLYHOO\0");
                socket.close();
                return;
            }
            write(out, "BALLYHOO\0");
            String protocol = readToNull(in);
            String api = readToNull(in);
            String verdict = !PROTOCOL.equals(protocol) ? "BAD PROTOCOL" : !apiVersion.equals(api) ? "BAD API" : "OK";
            write(out, PROTOCOL + "\0" + verdict + "\0");
            if (!verdict.equals("OK")) {
                System.err.println("[" + name + "] refused a device asking for protocol " + protocol + ", API " + api);
                socket.close();
                return;
            }
            Map<String, String> headers = new LinkedHashMap<>();
            for (String line : readToNull(in).split("\n")) {
                int colon = line.indexOf(": ");
                if (colon > 0) headers.put(line.substring(0, colon), line.substring(colon + 2));
            }
            write(out, "Server: Lime stand-in " + name + "\nREADY\0");
            new Connection(name, socket, headers, handler).start();
        } catch (IOException e) {
            System.err.println("[" + name + "] handshake failed: " + e);
            try {
                socket.close();
            } catch (IOException ignored) {
                // nothing left to close
            }
        }
    }

    private static String readToNull(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int b = in.read(); b != 0; b = in.read()) {
            if (b < 0) throw new IOException("the device hung up during the handshake");
            bytes.write(b);
        }
        return bytes.toString(StandardCharsets.US_ASCII);
    }

    private static void write(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }
}
