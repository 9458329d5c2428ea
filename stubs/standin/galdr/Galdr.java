/*
 * Stand-in main server ("Galdr", not the app's code): answers the app's main-server requests from its own state and
 * the data file (accounts, workspaces, enterprises, contacts and favourites, contact requests, presence, chats and
 * calls, workboxes), over the app's own wire (standin.wire, TLS), and calls the connected devices back when
 * something concerns them, so that one device sees another's work. Routed as ballyhoo.vendor.example. Uploaded
 * files (avatars, chat images) are served back over HTTPS on localhost.
 *
 * Every request that carries a user token is checked through StandIns.accounts: an unknown token gets Fault 1003
 * (the app then refreshes its token and retries), an unknown refresh token Fault 1042 (the app signs out).
 */
package standin.galdr;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import standin.Accounts;
import standin.StandIns;
import standin.galdr.Directory.Enterprise;
import standin.galdr.Directory.Group;
import standin.galdr.Directory.User;
import standin.wire.Call;
import standin.wire.Connection;
import standin.wire.Fault;
import standin.wire.Handler;
import standin.wire.Listener;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BiPredicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Galdr implements Handler {
    interface Op {
        Object run(Request request) throws Exception;
    }

    /** One request being answered: its connection and call, and the signed-in user its token names. */
    final class Request {
        final Connection connection;
        final Call call;

        Request(Connection connection, Call call) {
            this.connection = connection;
            this.call = call;
        }

        /** The user whose auth token is the parameter at index (Fault 1003 for a token not issued or revoked). */
        User user(int index) throws Fault {
            Accounts.Grant grant = grant(index);
            User user = dir.users.get(grant.userId);
            if (user == null) throw new Fault(1003, "Expired token");
            attach(connection, user);
            return user;
        }

        User user() throws Fault {
            return user(0);
        }

        Accounts.Grant grant(int index) throws Fault {
            Accounts.Grant grant = standIns.accounts.grant(call.string(index));
            if (grant == null) throw new Fault(1003, "Expired token");
            return grant;
        }

        /** The workspace the token at index is for (the user's first one for a login token). */
        int ws(int index) throws Fault {
            Accounts.Grant grant = grant(index);
            User user = dir.users.get(grant.userId);
            return grant.workspaceId != 0 || user == null ? grant.workspaceId : user.primary();
        }

        int ws() throws Fault {
            return ws(0);
        }

        /** The user signed in on this connection (for requests that carry no user token). */
        User connectionUser() throws Fault {
            Object id = connection.attributes.get("user");
            User user = id == null ? null : dir.users.get((Integer) id);
            if (user == null) throw new Fault(1003, "Expired token");
            return user;
        }

        String string(int index) {
            return call.string(index);
        }

        int integer(int index) {
            return call.integer(index, -1);
        }
    }

    final StandIns standIns;
    final Directory dir;
    final Sessions sessions;
    final Workboxes workboxes;
    final Object lock = new Object();
    private final Map<String, Op> ops = new HashMap<>();
    private final ExecutorService pushes = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "galdr pushes");
        thread.setDaemon(true);
        return thread;
    });
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "galdr timer");
        thread.setDaemon(true);
        return thread;
    });
    private final Map<String, Object[]> resources = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> pins = new LinkedHashMap<>();
    private final Map<Integer, Map<String, Object>> contactRequests = new LinkedHashMap<>();
    /** Each device's FCM registration (device_set_push_id): device id → {user id, push id}. */
    private final Map<String, Object[]> pushIds = new ConcurrentHashMap<>();
    private final Random random = new Random();
    private Listener listener;
    private String filesBase;
    private int nextId = 601;

    public Galdr(StandIns standIns) {
        this.standIns = standIns;
        dir = new Directory(standIns.data);
        for (com.google.gson.JsonElement element : Directory.array(standIns.data, "contact_requests")) {
            com.google.gson.JsonObject r = element.getAsJsonObject();
            User from = dir.users.get(r.get("from").getAsInt());
            User to = dir.users.get(r.get("to").getAsInt());
            if (from != null && to != null) {
                addContactRequest(r.get("id").getAsInt(), from, to.email, Directory.text(r, "message", from.name),
                        minutesAgo(r.has("minutes_ago") ? r.get("minutes_ago").getAsInt() : 0));
            }
        }
        sessions = new Sessions(this);
        workboxes = new Workboxes(this);
        registerAccounts();
        registerContacts();
        registerMisc();
        sessions.register();
        workboxes.register();
    }

    /** Starts the server (and the HTTPS server for uploaded files); returns the Galdr port. */
    public int start() throws Exception {
        HttpsServer files = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        files.setHttpsConfigurator(new HttpsConfigurator(standIns.tls()));
        files.createContext("/galdr/files/", exchange -> {
            String id = exchange.getRequestURI().getPath().substring("/galdr/files/".length());
            Object[] file = resources.get(id);
            if (file == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] bytes = (byte[]) file[0];
                exchange.getResponseHeaders().add("Content-Type", (String) file[1]);
                exchange.sendResponseHeaders(200, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            }
            exchange.close();
        });
        files.start();
        filesBase = "https://localhost:" + files.getAddress().getPort() + "/galdr/files/";
        listener = new Listener("galdr", "431", standIns.tls(), this);
        return listener.start();
    }

    /**
     * Signs in a device waiting with an appliance PIN (what the PIN web page does once the user enters it); false for
     * an unknown or expired PIN.
     */
    public boolean activatePin(String pin, int userId) {
        synchronized (lock) {
            Map<String, Object> entry = pins.get(pin);
            if (entry == null || dir.users.get(userId) == null || ((Date) entry.get("expires")).before(new Date())) {
                return false;
            }
            entry.put("user", userId);
            log("PIN " + pin + " activated for user " + userId);
            return true;
        }
    }

    /**
     * Asks every device the user is signed in on for its logs (diagnostic_get_logs, what the service's support page
     * does); they upload them with diagnostic_upload_log_file. Returns how many devices were asked.
     */
    public int requestLogs(int userId) {
        synchronized (lock) {
            User user = dir.users.get(userId);
            if (user == null) return 0;
            pushPlain(user, null, "diagnostic_get_logs", newId("logs"));
            return devices(user).size();
        }
    }

    /** The call-session server's call has ended (no one is left in it): the main server ends it too. */
    public void callEnded(String callId) {
        later(0, () -> sessions.callEnded(callId));
    }

    /**
     * Tells every device the user is signed in on to refresh (what an administrator sets off): `what` is global, user,
     * contact, contact_request, enterprise or enterprise_contact, the call being `what`_refresh. Returns how many
     * devices were told, -1 for an unknown `what`.
     */
    public int refresh(int userId, String what) {
        synchronized (lock) {
            User user = dir.users.get(userId);
            if (!List.of("global", "user", "contact", "contact_request", "enterprise", "enterprise_contact").contains(what)) {
                return -1;
            }
            if (user == null) return 0;
            if (what.equals("global")) {
                pushPlain(user, null, "global_refresh");
            } else if (what.equals("enterprise_contact")) {
                // the enterprise of the workspace each device is in (an enterprise's id is its workspace's)
                for (Connection device : devices(user)) {
                    int ws = (Integer) device.attributes.getOrDefault("ws", user.primary());
                    pushTo(device, "enterprise_contact_refresh", dir.alias(user, ws), ws);
                }
            } else {
                push(user, -1, null, what + "_refresh");
            }
            return devices(user).size();
        }
    }

    /**
     * Renames or recolours (its branding's accent colour, "#RRGGBB") the enterprise of the user's first workspace, as
     * its administrator does, and sends enterprise_changed to its members' devices. Returns the enterprise's name now,
     * null when the user has no enterprise.
     */
    public String changeEnterprise(int userId, String name, String color) {
        synchronized (lock) {
            User user = dir.users.get(userId);
            Enterprise enterprise = user == null ? null : dir.enterprise(user.primary());
            if (enterprise == null) return null;
            if (name != null && !name.isBlank()) enterprise.name = name.trim();
            if (color != null && !color.isBlank()) enterprise.branding.addProperty("accent_color", color.trim());
            for (User member : dir.members(user.primary())) {
                push(member, user.primary(), null, "enterprise_changed", dir.enterpriseInfo(enterprise));
            }
            return enterprise.name;
        }
    }

    /**
     * Asks every device the user is signed in on for its diagnostic summary or a screenshot (method
     * diagnostic_get_summary or diagnostic_screenshot, what the support page does) and returns each device's answer.
     */
    public List<String> diagnose(int userId, String method) {
        List<Connection> devices;
        synchronized (lock) {
            User user = dir.users.get(userId);
            devices = user == null ? List.of() : devices(user);
        }
        List<String> answers = new ArrayList<>();
        for (Connection device : devices) {
            log("-> #" + device.id + " " + method);
            String answer;
            try {
                Object result = device.call(method);
                answer = result instanceof byte[] ? "an image of " + ((byte[]) result).length + " bytes"
                        : result == null ? "nothing (nil)" : String.valueOf(result);
            } catch (Exception e) {
                answer = "no answer (" + e + ")";
            }
            log("#" + device.id + " " + method + ": " + answer);
            answers.add("device #" + device.id + ": " + answer);
        }
        return answers;
    }

    /** A user the main server made while running (a guest, an instant user), written as the data file writes one. */
    public com.google.gson.JsonObject madeUser(int userId) {
        synchronized (lock) {
            User user = dir.users.get(userId);
            if (user == null) return null;
            com.google.gson.JsonObject made = new com.google.gson.JsonObject();
            made.addProperty("id", user.id);
            made.addProperty("name", user.name);
            made.addProperty("username", user.username);
            made.addProperty("login", user.login);
            com.google.gson.JsonArray workspaces = new com.google.gson.JsonArray();
            user.workspaces.forEach(workspaces::add);
            made.add("workspaces", workspaces);
            return made;
        }
    }

    // ---- the wire ----

    @Override
    public Object handle(Connection connection, Call call) throws Exception {
        Op op = ops.get(call.method);
        if (op == null) {
            log("#" + connection.id + " " + call.method + ": unknown method");
            throw new Fault(401, "Invalid method " + call.method);
        }
        try {
            Object result;
            synchronized (lock) {
                result = op.run(new Request(connection, call));
            }
            log("#" + connection.id + " " + who(connection) + call.method);
            return result;
        } catch (Fault fault) {
            log("#" + connection.id + " " + who(connection) + call.method + " -> fault " + fault.code);
            throw fault;
        }
    }

    @Override
    public void opened(Connection connection) {
        log("#" + connection.id + " connected (" + connection.deviceHeaders.getOrDefault("X-Device-Info", "?") + ")");
    }

    @Override
    public void closed(Connection connection) {
        log("#" + connection.id + " " + who(connection) + "disconnected");
    }

    void on(String method, Op op) {
        ops.put(method, op);
    }

    interface TokenOp<T> {
        Object run(Request request, T target, User user) throws Exception;
    }

    /**
     * Registers a request whose first parameter is a session or workbox token, which tokens maps to {target, user}:
     * an unknown token gets Fault `unknown`, and check (if any) may refuse the user with a fault of its own.
     */
    @SuppressWarnings("unchecked")
    <T> void onToken(String method, Map<String, Object[]> tokens, int unknown, TokenOp<T> check, TokenOp<T> op) {
        on(method, r -> {
            Object[] entry = tokens.get(r.string(0));
            if (entry == null) throw new Fault(unknown, unknown == 1003 ? "Expired token" : "Invalid session");
            T target = (T) entry[0];
            User user = (User) entry[1];
            if (check != null) check.run(r, target, user);
            attach(r.connection, user);
            return op.run(r, target, user);
        });
    }

    static void log(String line) {
        System.out.println("[galdr] " + line);
    }

    private String who(Connection connection) {
        Object id = connection.attributes.get("user");
        User user = id == null ? null : dir.users.get((Integer) id);
        return user == null ? "" : user.username + " ";
    }

    /** Marks the connection as the user's device (pushes for the user go to it). */
    void attach(Connection connection, User user) {
        connection.attributes.put("user", user.id);
    }

    List<Connection> devices(User user) {
        List<Connection> devices = new ArrayList<>();
        if (listener == null) return devices;
        for (Connection connection : listener.connections()) {
            if (Integer.valueOf(user.id).equals(connection.attributes.get("user"))) devices.add(connection);
        }
        return devices;
    }

    /**
     * Calls the user's devices (but except) with method(uid, rest...), uid being the user's id in workspace ws
     * (ws < 0: the workspace each device is in). Sent in order, without waiting.
     */
    void push(User user, int ws, Connection except, String method, Object... rest) {
        for (Connection device : devices(user)) {
            if (device == except) continue;
            int in = ws >= 0 ? ws : (Integer) device.attributes.getOrDefault("ws", user.primary());
            Object[] args = new Object[rest.length + 1];
            args[0] = dir.alias(user, in);
            System.arraycopy(rest, 0, args, 1, rest.length);
            send(device, method, args);
        }
    }

    /** Calls the user's devices (but except) with method(args...), no user id first. */
    void pushPlain(User user, Connection except, String method, Object... args) {
        for (Connection device : devices(user)) {
            if (device != except) send(device, method, args);
        }
    }

    /**
     * The data message (the `lime` key's JSON) sent through FCM to each device the user registered, when none of the
     * user's devices is connected: printed as a device's `push` action takes it, and left for the device's FCM in
     * <standin.dir>/fcm/<push id> (a line each).
     */
    void fcm(User user, Map<String, Object> lime) {
        if (!devices(user).isEmpty()) return;
        String data = "lime=" + new Gson().toJson(lime);
        for (Object[] registration : pushIds.values()) {
            if (!registration[0].equals(user.id)) continue;
            log("FCM to " + user.username + "'s device " + registration[1] + ": push " + data);
            File outbox = new File(standIns.dir, "fcm/" + registration[1]);
            try {
                Files.createDirectories(outbox.getParentFile().toPath());
                Files.writeString(outbox.toPath(), data + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException e) {
                log("FCM to " + registration[1] + " failed: " + e);
            }
        }
    }

    /** Calls one device with method(args...). */
    void pushTo(Connection device, String method, Object... args) {
        send(device, method, args);
    }

    private void send(Connection device, String method, Object[] args) {
        pushes.execute(() -> {
            log("-> #" + device.id + " " + method);
            device.send(method, args).whenComplete((answer, failure) -> {
                if (failure != null) log("-> #" + device.id + " " + method + " failed: " + failure.getMessage());
            });
        });
    }

    /** Runs later, under the server's lock (timeouts, pushes after an answer). */
    void later(long millis, Runnable task) {
        timer.schedule(() -> {
            synchronized (lock) {
                task.run();
            }
        }, millis, TimeUnit.MILLISECONDS);
    }

    // ---- shared helpers ----

    String newId(String prefix) {
        return prefix + "-" + UUID.randomUUID().toString().substring(0, 8);
    }

    int newUserId() {
        while (dir.users.containsKey(nextId)) nextId++;
        return nextId++;
    }

    static Date minutesAgo(int minutes) {
        return new Date(System.currentTimeMillis() - minutes * 60_000L);
    }

    /** Keeps uploaded bytes and returns the HTTPS address they are served at. */
    String store(String id, byte[] bytes, String mime) {
        resources.put(id, new Object[]{bytes, mime == null ? "application/octet-stream" : mime, new Date()});
        return filesBase + id;
    }

    Object[] resource(String id) {
        return resources.get(id);
    }

    String gssAddress() {
        String port = standIns.published.getProperty("gss.port");
        return port == null ? "gss://localhost" : "gss://localhost:" + port;
    }

    /** The room name in a help-space or meeting address ("/ann", "/meet/ann?sig=…", a full URL). */
    /** The enterprise a call rollover's address ("?enterprise_id=E&group_id=G…") names, or null for a room's address. */
    Enterprise rolloverEnterprise(String address) {
        Matcher m = Pattern.compile("[?&]enterprise_id=(\\d+)").matcher(address == null ? "" : address);
        return m.find() ? dir.enterprise(Integer.parseInt(m.group(1))) : null;
    }

    static String roomOf(String address) {
        if (address == null) return null;
        String path = address.split("[?#]")[0];
        String[] parts = path.split("/");
        for (int i = parts.length - 1; i >= 0; i--) {
            if (!parts[i].isEmpty()) return parts[i];
        }
        return null;
    }

    String roomLink(User owner) {
        return "https://applink.vendor.example/meet/" + owner.room + "?sig=" + signature("room:" + owner.room);
    }

    static String signature(String text) {
        return Integer.toHexString(text.hashCode() & 0x7fffffff);
    }

    Object[] tokens(int userId, int ws) {
        String[] pair = standIns.accounts.issue(userId, ws);
        return new Object[]{pair[0], pair[1]};
    }

    // ---- sign-in, accounts, workspaces, enterprises, disclaimers ----

    private void registerAccounts() {
        on("user_authenticate", r -> {
            User user = dir.byLogin(r.string(0));
            if (user == null || user.password == null || !user.password.equals(r.string(1))) {
                throw new Fault(201, "Authentication failed");
            }
            attach(r.connection, user);
            return tokens(user.id, 0);
        });
        on("anonymous_authenticate", r -> {
            User guest = new User(newUserId());
            guest.anonymous = true;
            guest.name = r.string(1) == null || r.string(1).isBlank() ? "Guest" : r.string(1);
            guest.username = "guest" + guest.id;
            guest.email = "";
            guest.login = "anonymous";
            dir.users.put(guest.id, guest);
            attach(r.connection, guest);
            return standIns.accounts.issueAnonymous(guest.id, 0);
        });
        on("authenticate_from_url", r -> {
            User user = workboxes.instantUser(r.string(0));
            if (user == null) throw new Fault(1091, "Invalid link");
            attach(r.connection, user);
            return tokens(user.id, 0);
        });
        on("user_refresh_token", r -> {
            String[] pair = standIns.accounts.refresh(r.string(1));
            if (pair == null) throw new Fault(1042, "Invalid token");
            Accounts.Grant grant = standIns.accounts.grant(pair[0]);
            User user = dir.users.get(grant.userId);
            if (user != null) attach(r.connection, user);
            return new Object[]{pair[0], pair[1]};
        });
        on("user_exchange_token", r -> {
            Accounts.Grant grant = standIns.accounts.grant(r.string(0));
            if (grant == null) {
                String[] pair = standIns.accounts.refresh(r.string(1));
                if (pair == null) throw new Fault(1042, "Invalid token");
                return new Object[]{pair[0], pair[1]};
            }
            return tokens(grant.userId, grant.workspaceId);
        });
        on("appliance_generate_pin", r -> {
            String pin;
            do {
                pin = String.format(Locale.ROOT, "%06d", random.nextInt(1_000_000));
            } while (pins.containsKey(pin));
            Map<String, Object> entry = new HashMap<>();
            entry.put("uuid", UUID.randomUUID().toString());
            entry.put("device", r.string(0));
            entry.put("expires", new Date(System.currentTimeMillis() + 600_000));
            pins.put(pin, entry);
            log("PIN " + pin + " waits for activation (device " + r.string(0) + ")");
            Map<String, Object> answer = new HashMap<>();
            answer.put("pin", pin);
            answer.put("uuid", entry.get("uuid"));
            answer.put("lifetime", 600);
            return answer;
        });
        on("appliance_check_registration", r -> {
            for (Map.Entry<String, Map<String, Object>> entry : pins.entrySet()) {
                if (!entry.getValue().get("uuid").equals(r.string(0))) continue;
                Integer userId = (Integer) entry.getValue().get("user");
                if (userId == null) throw new Fault(1101, "Registration incomplete");
                pins.remove(entry.getKey());
                attach(r.connection, dir.users.get(userId));
                return tokens(userId, 0);
            }
            throw new Fault(1015, "Unknown registration");
        });
        on("conn_register", r -> {
            r.user();
            return true;
        });
        on("conn_unregister", r -> {
            r.connection.attributes.remove("user");
            r.connection.attributes.remove("ws");
            return true;
        });
        on("conn_ping", r -> true);
        on("workspace_switch", r -> {
            User user = r.user();
            int alias = r.integer(1);
            int ws = dir.workspaceOfAlias(alias);
            if (dir.byAlias(alias) != user || !user.workspaces.contains(ws)) throw new Fault(202, "Permission denied");
            return tokens(user.id, ws);
        });
        on("user_get_workspaces", r -> {
            User user = r.user();
            List<Object> workspaces = new ArrayList<>();
            for (int ws : user.workspaces) workspaces.add(dir.workspace(user, ws));
            return workspaces;
        });
        on("user_password_policy", r -> passwordPolicy());
        on("enterprise_password_policy", r -> passwordPolicy());
        on("user_reset_password", r -> true);
        on("user_resend_confirmation", r -> true);
        on("user_get_info", r -> {
            User user = r.user();
            int ws = r.ws();
            r.connection.attributes.put("ws", ws);
            return dir.account(user, ws);
        });
        on("user_get_permissions", r -> dir.permissions(r.user(), r.ws()));
        on("user_get_enterprises", r -> {
            User user = r.user();
            Enterprise enterprise = dir.enterprise(r.ws());
            List<Object> list = new ArrayList<>();
            if (enterprise != null && !user.anonymous) {
                Map<String, Object> entry = new HashMap<>();
                entry.put("id", enterprise.id);
                entry.put("name", enterprise.name);
                entry.put("token", enterprise.token());
                list.add(entry);
            }
            return list;
        });
        on("enterprise_get_info", r -> {
            Enterprise enterprise = dir.enterpriseByToken(r.string(0));
            if (enterprise == null) throw new Fault(202, "Permission denied");
            return dir.enterpriseInfo(enterprise);
        });
        on("user_get_branding", r -> {
            int id = r.integer(0);
            Enterprise enterprise = dir.enterprises.get(id);
            if (enterprise == null && dir.byAlias(id) != null) enterprise = dir.enterprise(dir.workspaceOfAlias(id));
            if (enterprise == null) enterprise = dir.enterprises.values().iterator().next();
            return dir.branding(enterprise);
        });
        on("user_get_languages", r -> {
            r.user();
            return new Object[]{"en", "de", "es", "fr"};
        });
        on("user_set_language", r -> {
            r.user().language = r.string(1);
            return true;
        });
        on("user_set_avatar", r -> {
            User user = r.user();
            if (r.call.payloads.isEmpty()) throw new Fault(1006, "Invalid image");
            user.avatarUrl = store(newId("avatar"), r.call.payloads.get(0), "image/jpeg");
            user.avatarTime = new Date();
            accountChanged(user);
            return dir.avatar(user);
        });
        on("user_set_name", r -> setProfile(r, "name"));
        on("user_set_title", r -> setProfile(r, "title"));
        on("user_set_location", r -> setProfile(r, "location"));
        on("user_set_phone", r -> setProfile(r, "phone"));
        on("user_set_email", r -> setProfile(r, "email"));
        on("user_set_username", r -> setProfile(r, "username"));
        on("user_set_status", r -> {
            r.user();
            return true;
        });
        on("user_set_password", r -> {
            User user = r.user();
            if (user.password == null || !user.password.equals(r.string(1))) throw new Fault(1008, "Incorrect password");
            if (r.string(2) == null || r.string(2).length() < 8) throw new Fault(1008, "Password too short");
            user.password = r.string(2);
            return true;
        });
        on("user_get_personal_room_url", r -> {
            User user = r.user();
            if (user.room == null) throw new Fault(202, "No personal room");
            return "/" + user.room;
        });
        on("disclaimer_get", r -> {
            User user = r.user();
            int ws = r.ws();
            return dir.disclaimer(dir.enterprise(ws), dir.needsDisclaimer(user, ws));
        });
        on("disclaimer_accept", r -> {
            User user = r.user();
            int ws = r.ws();
            if (Boolean.TRUE.equals(r.call.param(1))) user.acceptedDisclaimers.add(ws);
            return true;
        });
        on("disclaimer_get_for_meeting_room", r -> {
            User user = r.user();
            Enterprise rollover = rolloverEnterprise(r.string(1));
            if (rollover != null) {
                return dir.disclaimer(rollover, rollover.disclaimerEnabled && !user.acceptedRooms.contains("enterprise:" + rollover.id));
            }
            User owner = dir.byRoom(roomOf(r.string(1)));
            if (owner == null) throw new Fault(1091, "Invalid link");
            Enterprise enterprise = dir.enterprise(owner.primary());
            boolean needed = enterprise != null && enterprise.disclaimerEnabled && !user.acceptedRooms.contains(owner.room);
            return dir.disclaimer(enterprise, needed);
        });
        on("disclaimer_accept_for_meeting_room", r -> {
            User user = r.user();
            Enterprise rollover = rolloverEnterprise(r.string(1));
            if (rollover != null) {
                if (Boolean.TRUE.equals(r.call.param(2))) user.acceptedRooms.add("enterprise:" + rollover.id);
                return true;
            }
            User owner = dir.byRoom(roomOf(r.string(1)));
            if (owner == null) throw new Fault(1091, "Invalid link");
            if (Boolean.TRUE.equals(r.call.param(2))) user.acceptedRooms.add(owner.room);
            return true;
        });
        on("user_set_unavailable", r -> {
            User user = r.user();
            int seconds = r.integer(1);
            user.available = false;
            user.unavailableUntil = new Date(System.currentTimeMillis() + Math.max(seconds, 0) * 1000L);
            user.unavailableMessage = r.string(2);
            accountChanged(user);
            Date until = user.unavailableUntil;
            later(Math.max(seconds, 0) * 1000L, () -> {
                if (!user.available && until.equals(user.unavailableUntil)) available(user);
            });
            return true;
        });
        on("user_cancel_unavailable", r -> {
            available(r.user());
            return true;
        });
        on("user_set_on_call", r -> {
            User user = r.user();
            if (!user.expert) throw new Fault(202, "Only experts can be on call");
            user.onCall = Boolean.TRUE.equals(r.call.param(1));
            accountChanged(user);
            return true;
        });
    }

    private void available(User user) {
        user.available = true;
        user.unavailableUntil = null;
        user.unavailableMessage = null;
        accountChanged(user);
    }

    private Object setProfile(Request r, String field) throws Fault {
        User user = r.user();
        String value = r.string(1) == null ? "" : r.string(1);
        switch (field) {
            case "name":
                if (value.isBlank()) throw new Fault(1007, "Invalid name");
                user.name = value;
                break;
            case "title": user.title = value; break;
            case "location": user.location = value; break;
            case "phone": user.phone = value; break;
            case "email":
                if (!value.contains("@")) throw new Fault(1005, "Invalid email");
                user.email = value;
                break;
            default:
                if (value.isBlank()) throw new Fault(1011, "Invalid username");
                user.username = value;
        }
        accountChanged(user);
        return true;
    }

    private static Map<String, Object> passwordPolicy() {
        Map<String, Object> rule = new HashMap<>();
        rule.put("text", "At least 8 characters");
        rule.put("regex", ".{8,}");
        rule.put("required", true);
        Map<String, Object> policy = new HashMap<>();
        policy.put("password_required_description", "Use at least 8 characters.");
        policy.put("rules", new Object[]{rule});
        return policy;
    }

    /** The user's own devices get user_changed; everyone who sees the user as a contact gets contact_changed. */
    void accountChanged(User user) {
        for (Connection device : devices(user)) {
            int ws = (Integer) device.attributes.getOrDefault("ws", user.primary());
            send(device, "user_changed", new Object[]{dir.account(user, ws)});
        }
        contactChanged(user);
    }

    /** Tells everyone who has the user among their contacts (team, personal contacts) how the user looks now. */
    void contactChanged(User user) {
        for (User viewer : dir.users.values()) {
            if (viewer == user || viewer.anonymous) continue;
            for (int ws : user.workspaces) {
                if (viewer.workspaces.contains(ws)) {
                    push(viewer, ws, null, "contact_changed", dir.contact(user, viewer, ws));
                }
            }
            if (viewer.contacts.contains(user.id)) {
                push(viewer, -1, null, "contact_changed", dir.contact(user, viewer, user.primary()));
            }
        }
    }

    // ---- contacts, favourites, groups, contact requests ----

    private void registerContacts() {
        on("user_search_team", r -> {
            User me = r.user();
            int ws = r.ws();
            List<Object> entries = new ArrayList<>();
            for (User user : dir.members(ws)) {
                if (user != me && Directory.matches(user, r.string(1))) entries.add(dir.contact(user, me, ws));
            }
            return Directory.page(entries, r.integer(2), r.integer(3));
        });
        on("enterprise_search_users", r -> {
            Enterprise enterprise = dir.enterpriseByToken(r.string(0));
            User me = r.user(1);
            if (enterprise == null) throw new Fault(202, "Permission denied");
            List<Object> entries = new ArrayList<>();
            for (User user : dir.members(enterprise.id)) {
                if (user != me && Directory.matches(user, r.string(2))) {
                    entries.add(dir.contact(user, me, enterprise.id));
                }
            }
            return Directory.page(entries, r.integer(3), r.integer(4));
        });
        on("enterprise_get_users", r -> {
            Enterprise enterprise = dir.enterpriseByToken(r.string(0));
            if (enterprise == null) throw new Fault(202, "Permission denied");
            List<Object> users = new ArrayList<>();
            for (User user : dir.members(enterprise.id)) users.add(dir.contact(user, null, enterprise.id));
            return users;
        });
        on("user_search_contacts", r -> {
            User me = r.user();
            List<Object> entries = new ArrayList<>();
            for (int id : me.contacts) {
                User user = dir.users.get(id);
                if (user != null && Directory.matches(user, r.string(1))) entries.add(dir.contact(user, me, user.primary()));
            }
            return Directory.page(entries, r.integer(2), r.integer(3));
        });
        on("user_search_all_contacts", r -> visiblePage(r, (me, user) -> true));
        on("user_search_favorites", r -> visiblePage(r, (me, user) -> me.favorites.contains(user.id)));
        on("user_search_on_call_groups", r -> groups(r, false));
        on("user_search_on_call_group_favorites", r -> groups(r, true));
        on("user_get_contact", r -> {
            User me = r.user();
            User user = dir.byAlias(r.integer(1));
            if (user == null) throw new Fault(1040, "Unknown contact");
            return dir.contact(user, me, r.ws());
        });
        on("search_user", r -> {
            User me = r.user();
            List<Object> found = new ArrayList<>();
            for (User user : visible(me, r.ws())) {
                if (Directory.matches(user, r.string(1))) found.add(dir.contact(user, me, r.ws()));
                if (found.size() >= Math.max(1, r.integer(2))) break;
            }
            return found;
        });
        on("recommend_sync_addressbook", r -> {
            r.user();
            return new Object[0];
        });
        on("contact_favorite", r -> favorite(r, true));
        on("contact_unfavorite", r -> favorite(r, false));
        on("group_favorite", r -> favoriteGroup(r, true));
        on("group_unfavorite", r -> favoriteGroup(r, false));
        on("contact_delete", r -> {
            User me = r.user();
            User user = dir.byAlias(r.integer(1));
            if (user == null || !me.contacts.remove(user.id)) throw new Fault(1040, "Unknown contact");
            user.contacts.remove(me.id);
            push(me, -1, null, "contact_removed", dir.alias(user, user.primary()));
            push(user, -1, null, "contact_removed", dir.alias(me, me.primary()));
            return true;
        });
        on("contact_tag", r -> {
            r.user();
            return true;
        });
        on("contact_untag", r -> {
            r.user();
            return true;
        });
        on("contact_request_create", r -> {
            User me = r.user();
            String email = r.string(1) == null ? "" : r.string(1).trim();
            if (!email.contains("@")) throw new Fault(1005, "Invalid email");
            User to = dir.byLogin(email);
            if (to == me) throw new Fault(1005, "Invalid email");
            if (to != null && me.contacts.contains(to.id)) throw new Fault(1002, "Existing contact");
            for (Map<String, Object> existing : contactRequests.values()) {
                if (existing.get("from").equals(me.id) && email.equalsIgnoreCase((String) existing.get("email"))) {
                    throw new Fault(1031, "Duplicate contact request");
                }
            }
            int id = 300 + contactRequests.size() + 1;
            while (contactRequests.containsKey(id)) id++;
            Map<String, Object> request = addContactRequest(id, me, email, r.string(2), new Date());
            push(me, -1, null, "contact_request_added", contactRequest(request, "outgoing"));
            if (to != null) push(to, -1, null, "contact_request_added", contactRequest(request, "incoming"));
            return true;
        });
        on("contact_request_get", r -> {
            User me = r.user();
            boolean incoming = "incoming".equals(r.string(1));
            List<Object> list = new ArrayList<>();
            for (Map<String, Object> request : contactRequests.values()) {
                if (incoming ? me.email.equalsIgnoreCase((String) request.get("email")) : request.get("from").equals(me.id)) {
                    list.add(contactRequest(request, incoming ? "incoming" : "outgoing"));
                }
            }
            return list;
        });
        on("contact_request_update", r -> {
            User me = r.user();
            int id = r.integer(1);
            Map<String, Object> request = contactRequests.get(id);
            if (request == null) throw new Fault(1013, "Unknown contact request");
            User from = dir.users.get((Integer) request.get("from"));
            User to = dir.byLogin((String) request.get("email"));
            String action = r.string(2);
            boolean mine = me == from;
            if (mine ? !"cancel".equals(action) : me != to || "cancel".equals(action)) {
                throw new Fault(1033, "Invalid contact request action");
            }
            contactRequests.remove(id);
            if ("accept".equals(action) && from != null && to != null) {
                from.contacts.add(to.id);
                to.contacts.add(from.id);
                push(from, -1, null, "contact_added", dir.contact(to, from, to.primary()));
                push(to, -1, null, "contact_added", dir.contact(from, to, from.primary()));
            }
            for (User user : new User[]{from, to}) {
                if (user != null) push(user, -1, null, "contact_request_removed", id);
            }
            return true;
        });
        on("contact_send_invite", r -> sessions.invite(r));
    }

    /** Everyone the user can reach from workspace ws: its members and the user's personal contacts. */
    List<User> visible(User me, int ws) {
        List<User> users = new ArrayList<>();
        for (User user : dir.members(ws)) {
            if (user != me) users.add(user);
        }
        for (int id : me.contacts) {
            User user = dir.users.get(id);
            if (user != null && !users.contains(user)) users.add(user);
        }
        return users;
    }

    /** A page of those the token's user reaches from its workspace who match the search text and the filter. */
    private Object visiblePage(Request r, BiPredicate<User, User> filter) throws Fault {
        User me = r.user();
        int ws = r.ws();
        List<Object> entries = new ArrayList<>();
        for (User user : visible(me, ws)) {
            if (filter.test(me, user) && Directory.matches(user, r.string(1))) entries.add(dir.contact(user, me, ws));
        }
        return Directory.page(entries, r.integer(2), r.integer(3));
    }

    private Object groups(Request r, boolean favoritesOnly) throws Fault {
        User me = r.user();
        int ws = r.ws();
        String query = r.string(1) == null ? "" : r.string(1).trim().toLowerCase(Locale.ROOT);
        List<Object> entries = new ArrayList<>();
        for (Group group : dir.groups.values()) {
            if (group.enterprise != ws) continue;
            if (favoritesOnly && !me.favoriteGroups.contains(group.id)) continue;
            if (!group.name.toLowerCase(Locale.ROOT).contains(query)) continue;
            entries.add(dir.group(group, me));
        }
        return Directory.page(entries, r.integer(2), r.integer(3));
    }

    private Object favorite(Request r, boolean on) throws Fault {
        User me = r.user();
        int ws = r.ws();
        User user = dir.byAlias(r.integer(1));
        if (user == null || user == me) throw new Fault(1040, "Unknown contact");
        if (on) me.favorites.add(user.id); else me.favorites.remove(user.id);
        push(me, ws, null, "contact_changed", dir.contact(user, me, ws));
        return true;
    }

    private Object favoriteGroup(Request r, boolean on) throws Fault {
        User me = r.user();
        int ws = r.ws();
        Group group = dir.groups.get(r.integer(1));
        if (group == null) throw new Fault(1040, "Unknown group");
        if (on) me.favoriteGroups.add(group.id); else me.favoriteGroups.remove(group.id);
        push(me, ws, null, "group_changed", dir.group(group, me), on ? "favorite" : "unfavorite");
        return true;
    }

    private Map<String, Object> addContactRequest(int id, User from, String email, String message, Date sentAt) {
        Map<String, Object> request = new HashMap<>();
        request.put("id", id);
        request.put("from", from.id);
        request.put("email", email);
        request.put("message", message);
        request.put("sent_at", sentAt);
        contactRequests.put(id, request);
        return request;
    }

    /** A contact request as its sender ("outgoing": who was asked) or its receiver ("incoming": who asks) sees it. */
    private Map<String, Object> contactRequest(Map<String, Object> request, String direction) {
        User from = dir.users.get((Integer) request.get("from"));
        User to = dir.byLogin((String) request.get("email"));
        Map<String, Object> map = new HashMap<>();
        map.put("id", request.get("id"));
        map.put("direction", direction);
        map.put("sent_at", request.get("sent_at"));
        if ("incoming".equals(direction)) {
            map.put("name", from.name);
            map.put("email", from.email);
            map.put("avatar", dir.avatar(from));
        } else {
            map.put("name", to != null ? to.name : request.get("message"));
            map.put("email", request.get("email"));
            map.put("avatar", to != null ? dir.avatar(to) : new HashMap<>());
        }
        return map;
    }

    // ---- links, push ids, diagnostics, post-call ----

    private void registerMisc() {
        on("device_set_push_id", r -> {
            Object id = r.call.param(1);
            pushIds.put(r.string(3), new Object[]{r.user().id,
                    id instanceof byte[] ? new String((byte[]) id, StandardCharsets.UTF_8) : String.valueOf(id)});
            return true;
        });
        on("device_delete_push_id", r -> {
            pushIds.remove(r.string(1));
            return true;
        });
        on("device_set_state", r -> true);
        on("diagnostic_analytics", r -> true);
        on("diagnostic_upload_log_file", r -> {
            byte[] data = r.call.payloads.isEmpty() ? new byte[0] : r.call.payloads.get(0);
            log("log archive " + r.string(2) + " from " + r.string(1) + ": " + data.length + " bytes at "
                    + store(newId("logs"), data, "application/gzip"));
            return true;
        });
        on("link_get_data_center", r -> {
            String link = r.string(0) == null ? "" : r.string(0);
            User owner = dir.byRoom(roomOf(link));
            if (owner != null && link.contains("/meet/")) {
                return Map.of("environment", owner.dataCenter);
            }
            if (link.contains("/workbox/") || link.contains("/knowledge/") || link.contains("/open/")
                    || link.contains("/meet/")) {
                return Map.of("environment", "proda");
            }
            throw new Fault(1092, "Unknown data center");
        });
        on("link_create", r -> {
            User me = r.user();
            String type = r.string(1);
            Map<String, Object> link = new HashMap<>();
            String longLink;
            if ("mhs".equals(type) && me.room != null) {
                longLink = roomLink(me);
            } else {
                String code = newId("l");
                longLink = "https://applink.vendor.example/meet/" + (me.room != null ? me.room : "u" + me.id)
                        + "?sig=" + signature(code) + "&otu=" + code;
            }
            link.put("short_link", "https://r.vendor.example/" + signature(longLink));
            link.put("long_link", longLink);
            link.put("signature", signature(longLink));
            return link;
        });
        on("link_send", r -> {
            r.user();
            boolean email = false;
            boolean phone = false;
            for (int i = 1; i < r.call.params.length; i++) {
                String value = r.string(i);
                if (value == null) continue;
                email |= value.contains("@");
                phone |= value.matches("\\+?[0-9 ()-]{6,}");
            }
            return new Object[]{true, email ? 0 : 1, phone ? 0 : 1};
        });
        on("link_get_info", r -> {
            User me = r.user();
            User owner = dir.byRoom(roomOf(r.string(1)));
            if (owner == null) throw new Fault(1091, "Invalid link");
            Map<String, Object> info = new HashMap<>();
            Map<String, Object> creator = new HashMap<>();
            creator.put("id", owner.id);
            creator.put("name", owner.name);
            creator.put("username", owner.username);
            creator.put("avatar", dir.avatar(owner));
            info.put("creator", creator);
            info.put("workflow", 0);
            info.put("session", sessions.sessionMap(sessions.room(owner, me), me));
            return info;
        });
        on("call_get_survey", r -> {
            r.user();
            return Map.of("url", "https://vendor.example/survey?call=" + r.string(1));
        });
        on("call_set_rating", r -> {
            r.user();
            sessions.callRecord(r.string(1)).put("rating", r.call.param(2));
            return true;
        });
        on("call_add_comment", r -> {
            User me = r.user();
            Map<String, Object> comment = new HashMap<>();
            comment.put("text", r.string(2));
            comment.put("creator", dir.contact(me, me, r.ws()));
            comment.put("created_at", new Date());
            callList(r.string(1), "comments").add(comment);
            return true;
        });
        on("call_get_comments", r -> {
            r.user();
            return callList(r.string(1), "comments");
        });
        on("call_add_tags", r -> {
            r.user();
            List<Object> tags = callList(r.string(1), "tags");
            for (Object tag : (Object[]) r.call.param(2)) {
                if (!tags.contains(tag)) tags.add(tag);
            }
            return true;
        });
        on("call_set_tags", r -> {
            r.user();
            List<Object> tags = callList(r.string(1), "tags");
            tags.clear();
            tags.addAll(List.of((Object[]) r.call.param(2)));
            return true;
        });
        on("call_get_tags", r -> {
            r.user();
            return callList(r.string(1), "tags");
        });
        on("enterprise_get_call_tags", r -> {
            Enterprise enterprise = dir.enterpriseByToken(r.string(0));
            return enterprise == null ? new Object[0] : enterprise.callTags;
        });
        on("call_add_attachment", r -> {
            r.user();
            byte[] data = r.call.payloads.isEmpty() ? new byte[0] : r.call.payloads.get(0);
            callList(r.string(1), "attachments").add(store(newId("attachment"), data, r.string(4)));
            return true;
        });
    }

    @SuppressWarnings("unchecked")
    private List<Object> callList(String callId, String key) {
        return (List<Object>) sessions.callRecord(callId).computeIfAbsent(key, k -> new ArrayList<>());
    }
}
