/*
 * Stand-in network path (part of the stand-in servers, not the app): an HTTP CONNECT proxy on loopback that leads
 * each name the app dials to the local port of the stand-in answering it, as a network's proxy would. Names with no
 * stand-in (Firebase, Google) are refused, as on a closed network.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class Proxy {
    private final Map<String, Integer> routes = new ConcurrentHashMap<>();
    private final int port;

    Proxy(int port) {
        this.port = port;
    }

    /** Leads host:443 to the local port; a host starting with "." stands for every name ending in it. */
    void route(String host, int localPort) {
        routes.put(host.toLowerCase(Locale.ROOT), localPort);
    }

    int start() throws IOException {
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        daemon(() -> {
            while (true) {
                Socket client = server.accept();
                daemon(() -> serve(client));
            }
        });
        return server.getLocalPort();
    }

    private Integer target(String host) {
        Integer exact = routes.get(host);
        if (exact != null) return exact;
        for (Map.Entry<String, Integer> route : routes.entrySet()) {
            if (route.getKey().startsWith(".") && host.endsWith(route.getKey())) return route.getValue();
        }
        return null;
    }

    private void serve(Socket client) throws IOException {
        try (client) {
            InputStream in = client.getInputStream();
            OutputStream out = client.getOutputStream();
            String[] request = readHead(in).split("\r\n")[0].split(" ");
            String[] hostPort = request.length > 1 ? request[1].split(":") : new String[0];
            Integer local = request[0].equals("CONNECT") && hostPort.length == 2 && hostPort[1].equals("443")
                    ? target(hostPort[0].toLowerCase(Locale.ROOT)) : null;
            if (local == null) {
                out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            try (Socket upstream = new Socket(InetAddress.getLoopbackAddress(), local)) {
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                // the server's close reaches the device, as a network's would: it reuses no connection the server dropped
                Thread back = daemon(() -> {
                    pump(upstream.getInputStream(), out);
                    client.shutdownOutput();
                });
                pump(in, upstream.getOutputStream());
                upstream.shutdownOutput();
                back.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            head.write(b);
            if (head.size() >= 4 && head.toString(StandardCharsets.US_ASCII).endsWith("\r\n\r\n")) break;
        }
        return head.toString(StandardCharsets.US_ASCII);
    }

    private static void pump(InputStream in, OutputStream out) {
        byte[] buffer = new byte[16384];
        try {
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                out.flush();
            }
        } catch (IOException ignored) {
            // either side closed
        }
    }

    interface Work {
        void run() throws Exception;
    }

    static Thread daemon(Work work) {
        Thread thread = new Thread(() -> {
            try {
                work.run();
            } catch (Exception e) {
                if (!(e instanceof IOException)) e.printStackTrace();
            }
        });
        thread.setDaemon(true);
        thread.start();
        return thread;
    }
}
