/*
 * Stand-in servers for the app (not the app's code; nothing in src/main calls them): the main server, the
 * call-session server with its media relay, and the HTTP API with its file storage, answering from their own state
 * and the data file beside this one. Started by the README's command:
 *     mvn -B compile exec:java@standins [-Dstandin.dir=/tmp/lime-standins] [-Dstandin.proxyPort=3128]
 * They share one TLS certificate made at start for every name the app dials, and one HTTP CONNECT proxy that
 * leads those names to them; a device (the README's start) uses the proxy and trusts the certificate, as a
 * device on a network with a proxy and an installed CA would. What a device needs to reach them is written to
 * <standin.dir>/standins.properties.
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import standin.galdr.Galdr;
import standin.gss.Gss;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandIns {
    /** Every name the app dials; the certificate covers them all and the proxy leads them to a stand-in. */
    public static final String[] HOSTS = {
            "ballyhoo.vendor.example", "auth.service.example", "api.vendor.example", "vendor.example",
            "app-link.vendor.example", "lime-media.cdn.standin.example", "lime-media.s3.amazonaws.com", "s3.amazonaws.com",
            "localhost"};
    static final String PASSWORD = "standin";

    public final File dir;
    public final JsonObject data;
    public final Accounts accounts;
    public final Properties published = new Properties();
    /** Call-session tickets the main server hands out with a gss:// address: token → {sessionId, userId, ...}. */
    public final Map<String, String[]> gssTickets = new ConcurrentHashMap<>();
    /** The main server, once started (its activatePin is what the PIN web page does). */
    public Galdr galdr;
    /** The call-session server, once started (what the call page sends into a call goes through it). */
    public Gss gss;
    final Proxy proxy;
    private SSLContext tls;

    public StandIns(File dir, File dataFile, int proxyPort) throws IOException {
        this.dir = dir;
        try (Reader reader = Files.newBufferedReader(dataFile.toPath(), StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        }
        accounts = new Accounts(data);
        proxy = new Proxy(proxyPort);
    }

    /** Makes the certificate, starts every server and the proxy, and writes what a device needs. */
    public StandIns start() throws Exception {
        dir.mkdirs();
        makeCertificate();
        publish("proxy.port", proxy.start());
        // each server: proxy.route(name, port) for the names it answers, publish(key, port) for the rest
        publish("sysprop.opentok.relay", "localhost:" + new standin.media.MediaRelay().start());
        gss = new Gss(this);
        gss.start();
        galdr = new Galdr(this);
        int galdrPort = galdr.start();
        route("ballyhoo.vendor.example", galdrPort);
        publish("galdr.port", galdrPort);
        new standin.http.Http(this).start();
        write();
        return this;
    }

    /** Leads host:443, through the proxy, to a stand-in's local port ("." + suffix: every name ending in it). */
    public void route(String host, int localPort) {
        proxy.route(host, localPort);
    }

    public void publish(String key, Object value) {
        published.setProperty(key, String.valueOf(value));
    }

    /** The server side of the stand-ins' TLS. */
    public SSLContext tls() {
        return tls;
    }

    private void makeCertificate() throws Exception {
        File keys = new File(dir, "standins.p12");
        File cert = new File(dir, "standins.crt");
        File trust = new File(dir, "trust.p12");
        // a folder's certificate is made again when the names it must carry changed
        File named = new File(dir, "standins.names");
        StringBuilder names = new StringBuilder("SAN=ip:127.0.0.1");
        for (String host : HOSTS) names.append(",dns:").append(host);
        if (!keys.exists() || !named.exists() || !Files.readString(named.toPath()).equals(names.toString())) {
            keys.delete();
            keytool("-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=Lime stand-ins", "-ext", names.toString(), "-keystore", keys.getPath(),
                    "-storetype", "PKCS12", "-storepass", PASSWORD, "-keypass", PASSWORD);
            keytool("-exportcert", "-rfc", "-alias", "standin", "-keystore", keys.getPath(), "-storepass", PASSWORD,
                    "-file", cert.getPath());
            trust.delete();
            keytool("-importcert", "-noprompt", "-alias", "standin", "-file", cert.getPath(), "-keystore",
                    trust.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD);
            Files.writeString(named.toPath(), names.toString());
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) {
            store.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(store, PASSWORD.toCharArray());
        tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        publish("truststore", trust.getAbsolutePath());
        publish("truststore.password", PASSWORD);
        publish("truststore.type", "PKCS12");
        publish("certificate", cert.getAbsolutePath());
    }

    private static void keytool(String... args) throws Exception {
        List<String> command = new ArrayList<>();
        command.add(new File(System.getProperty("java.home"), "bin/keytool").getPath());
        for (String arg : args) command.add(arg);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) throw new IOException("keytool failed: " + output);
    }

    private void write() throws IOException {
        try (FileWriter out = new FileWriter(new File(dir, "standins.properties"))) {
            published.store(out, "Lime stand-ins: what a device needs to reach them");
        }
    }

    public static void main(String[] args) throws Exception {
        File dir = new File(System.getProperty("standin.dir", "/tmp/lime-standins"));
        File dataFile = new File(System.getProperty("standin.data", "stubs/standin/data.json"));
        StandIns standIns = new StandIns(dir, dataFile, Integer.getInteger("standin.proxyPort", 3128)).start();
        System.out.println("Stand-ins running; a device reads " + new File(dir, "standins.properties"));
        standIns.published.forEach((key, value) -> System.out.println("  " + key + " = " + value));
        System.out.println("Accounts (" + dataFile + "):");
        for (JsonElement element : standIns.data.getAsJsonArray("users")) {
            JsonObject user = element.getAsJsonObject();
            System.out.println("  " + user.get("email").getAsString() + " / " + user.get("username").getAsString() + "  "
                    + (user.has("password") ? user.get("password").getAsString() : "(SSO)") + "  " + user.get("name").getAsString());
        }
        System.out.println("Stop with Ctrl-C.");
        Thread.currentThread().join();
    }
}
