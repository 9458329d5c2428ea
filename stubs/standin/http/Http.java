/*
 * Stand-in HTTP API and file storage (part of the stand-in servers, not the app): one HTTPS server on loopback that
 * answers, by the Host a request names, the data-center lookup and the SSO provider's page (auth.service.example),
 * the sign-in type and the REST API (api.vendor.example), the version file and the translation archives
 * (vendor.example), the PIN and forgot-password pages (app-link.vendor.example), the S3 bucket
 * (lime-media.s3.amazonaws.com, s3.amazonaws.com) and its CloudFront-style downloads (lime-media.cdn.standin.example).
 * Its state starts from the data file and lives while the stand-ins run; stored files are kept under
 * <standin.dir>/storage.
 */
package standin.http;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import standin.StandIns;

public final class Http {
    static final String AUTH_HOST = "auth.service.example";
    static final String API_HOST = "api.vendor.example";
    static final String VENDOR_HOST = "vendor.example";
    static final String APP_LINK_HOST = "app-link.vendor.example";
    static final Gson GSON = new Gson();

    private final StandIns standIns;
    final Storage storage;
    final Knowledge knowledge;
    final Api api;

    public Http(StandIns standIns) throws IOException {
        this.standIns = standIns;
        storage = new Storage(new File(standIns.dir, "storage"), standIns.data);
        knowledge = new Knowledge(standIns, storage);
        api = new Api(standIns, storage, knowledge);
    }

    /** Starts the server and leads every name it answers to it through the proxy. */
    public void start() throws IOException {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(standIns.tls()));
        server.setExecutor(Executors.newCachedThreadPool(work -> {
            Thread thread = new Thread(work, "standin-http");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", this::serve);
        server.start();
        int port = server.getAddress().getPort();
        for (String host : new String[]{AUTH_HOST, API_HOST, VENDOR_HOST, APP_LINK_HOST, Storage.CDN_HOST,
                Storage.BUCKET_HOST, Storage.S3_HOST}) {
            standIns.route(host, port);
        }
        standIns.publish("http.port", port);
    }

    /** Where a procedure's file is kept (as a workbox task names it): the procedure with its steps and actions. */
    public static String procedureUrl(int workspace, int procedureId) {
        return Storage.cdnUrl(Knowledge.procedureKey(workspace, procedureId));
    }

    private void serve(HttpExchange exchange) {
        Exchange request = new Exchange(exchange);
        try (exchange) {
            switch (request.host) {
                case Storage.BUCKET_HOST:
                    storage.serveS3(request, Storage.BUCKET, request.path.substring(1));
                    break;
                case Storage.S3_HOST: {
                    String path = request.path.substring(1);
                    int slash = path.indexOf('/');
                    storage.serveS3(request, slash < 0 ? path : path.substring(0, slash),
                            slash < 0 ? "" : path.substring(slash + 1));
                    break;
                }
                case Storage.CDN_HOST:
                    storage.serveCdn(request);
                    break;
                default:
                    api.serve(request);
            }
            System.out.println("[http] " + request.method + " " + request.host + request.path + " " + exchange.getResponseCode());
        } catch (Exception e) {
            e.printStackTrace();
            try {
                request.send(500, "text/plain", ("Stand-in failure: " + e).getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {
                // the client went away
            }
        }
    }

    /** One request: its host, method, decoded path and query, headers and body, and the answer. */
    static final class Exchange {
        final HttpExchange exchange;
        final String host;
        final String method;
        final String path;
        final Map<String, String> query = new LinkedHashMap<>();
        private byte[] body;

        Exchange(HttpExchange exchange) {
            this.exchange = exchange;
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.toLowerCase(Locale.ROOT);
            this.host = host.contains(":") ? host.substring(0, host.indexOf(':')) : host;
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    if (pair.isEmpty()) continue;
                    int eq = pair.indexOf('=');
                    query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
                }
            }
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        byte[] body() throws IOException {
            if (body == null) {
                try (InputStream in = exchange.getRequestBody()) {
                    body = in.readAllBytes();
                }
            }
            return body;
        }

        /** The body as a JSON object; an empty or non-object body gives an empty object. */
        JsonObject json() throws IOException {
            String text = new String(body(), StandardCharsets.UTF_8).trim();
            if (text.isEmpty()) return new JsonObject();
            JsonElement element = JsonParser.parseString(text);
            return element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
        }

        void setHeader(String name, String value) {
            exchange.getResponseHeaders().set(name, value);
        }

        /** Answers with a body (none for HEAD, whose Content-Length still tells its size). */
        void send(int status, String contentType, byte[] bytes) throws IOException {
            if (contentType != null) setHeader("Content-Type", contentType);
            if (method.equals("HEAD")) {
                setHeader("Content-Length", String.valueOf(bytes.length));
                exchange.sendResponseHeaders(status, -1);
                return;
            }
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            if (bytes.length > 0) exchange.getResponseBody().write(bytes);
        }

        void sendJson(int status, JsonElement json) throws IOException {
            send(status, "application/json; charset=utf-8", GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
        }

        void sendHtml(int status, String html) throws IOException {
            send(status, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        }

        void redirect(String location) throws IOException {
            setHeader("Location", location);
            send(302, null, new byte[0]);
        }

        private static String decode(String text) {
            return URLDecoder.decode(text, StandardCharsets.UTF_8);
        }
    }
}
