/*
 * Stand-in HTTP API (part of the stand-in HTTP API server, not the app): the data-center lookup and the SSO
 * provider's sign-in page (auth.service.example), the sign-in type and the REST API under /api/talsatra/ with its
 * {"Result"} / {"ErrorObj"} envelope (api.vendor.example), the version file and each workspace's translation archive
 * (vendor.example), and the PIN, support (device logs, refreshes, enterprise changes, diagnostics, calls) and
 * forgot-password pages (app-link.vendor.example). REST
 * calls carry the auth token the main server's stand-in issued (Accounts).
 */
package standin.http;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.Accounts;
import standin.StandIns;

final class Api {
    static final String REST = "/api/talsatra/";
    private static final Pattern TRANSLATIONS = Pattern.compile("/translations/(\\d+)/translation-web\\.zip");
    private static final Pattern ITEM_PATH = Pattern.compile("knowledge/(\\w+)/(\\d+)");

    private final StandIns standIns;
    private final Storage storage;
    private final Knowledge knowledge;
    private final Map<Integer, byte[]> translationArchives = new HashMap<>();
    private final String archivesModified =
            DateTimeFormatter.RFC_1123_DATE_TIME.withZone(ZoneOffset.UTC).format(Instant.now());
    /** user id -> what the user last set in settings (offline settings, video settings). */
    private final Map<Integer, JsonObject> offlineSettings = new ConcurrentHashMap<>();
    private final Map<Integer, JsonObject> videoSettings = new ConcurrentHashMap<>();

    Api(StandIns standIns, Storage storage, Knowledge knowledge) throws IOException {
        this.standIns = standIns;
        this.storage = storage;
        this.knowledge = knowledge;
        if (standIns.data.has("translations")) {
            for (Map.Entry<String, JsonElement> workspace : standIns.data.getAsJsonObject("translations").entrySet()) {
                translationArchives.put(Integer.parseInt(workspace.getKey()), archive(workspace.getValue().getAsJsonObject()));
            }
        }
    }

    /** The data file's organization settings for a workspace, or null. */
    static JsonObject organization(JsonObject data, int workspace) {
        if (!data.has("organizations")) return null;
        for (JsonElement element : data.getAsJsonArray("organizations")) {
            if (element.getAsJsonObject().get("workspace").getAsInt() == workspace) return element.getAsJsonObject();
        }
        return null;
    }

    /** The knowledge permissions (EDIT_KNOWLEDGE, MANAGE_KNOWLEDGE) the organization gives the user. */
    static JsonArray knowledgePermissions(JsonObject data, int workspace, int user) {
        JsonObject organization = organization(data, workspace);
        JsonObject permissions = organization == null ? null : organization.getAsJsonObject("userPermissions");
        return permissions != null && permissions.has(String.valueOf(user))
                ? permissions.getAsJsonArray(String.valueOf(user)) : new JsonArray();
    }

    void serve(Http.Exchange request) throws IOException {
        switch (request.host) {
            case Http.AUTH_HOST:
                if (request.path.equals("/auth")) lookup(request);
                else if (request.path.equals("/sso")) sso(request);
                else request.sendHtml(404, "<p>Not found</p>");
                break;
            case Http.API_HOST:
                if (request.path.equals("/auth/federate") && request.method.equals("POST")) federate(request);
                else if (request.path.startsWith(REST)) rest(request, request.path.substring(REST.length()));
                else request.sendJson(404, error(404, "Not found"));
                break;
            case Http.VENDOR_HOST:
                vendor(request);
                break;
            case Http.APP_LINK_HOST:
                if (request.path.equals("/")) pin(request);
                else if (request.path.equals("/logs")) logs(request);
                else if (STAFF_PAGES.contains(request.path)) staff(request);
                else request.sendHtml(request.path.equals("/forgot-password") ? 200 : 404, page("Reset your password",
                        "<p>Ask your organization's administrator to reset your password.</p>"));
                break;
            default:
                request.send(404, "text/plain", new byte[0]);
        }
    }

    // ---- sign-in ----

    /** The data center of the user whose lowercased e-mail or user name hashes to `hash`; [] for no such user. */
    private void lookup(Http.Exchange request) throws IOException {
        String hash = request.query.getOrDefault("hash", "");
        JsonArray answer = new JsonArray();
        for (JsonElement element : standIns.data.getAsJsonArray("users")) {
            JsonObject user = element.getAsJsonObject();
            if (hash.equals(md5(user.get("email").getAsString())) || hash.equals(md5(user.get("username").getAsString()))) {
                JsonObject center = new JsonObject();
                center.addProperty("environment", user.get("data_center").getAsString());
                answer.add(center);
                break;
            }
        }
        request.sendJson(200, answer);
    }

    private static String md5(String login) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5")
                    .digest(login.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** How the user signs in: a password, or the SSO provider's page (this server's /sso). */
    private void federate(Http.Exchange request) throws IOException {
        JsonObject body = request.json();
        JsonObject user = standIns.accounts.userByLogin(body.has("email") ? body.get("email").getAsString() : "");
        JsonObject answer = new JsonObject();
        if (user != null && "oauth2".equals(user.get("login").getAsString())) {
            answer.addProperty("type", "oauth2");
            JsonObject oauth = new JsonObject();
            oauth.addProperty("url", "https://" + Http.AUTH_HOST + "/sso");
            oauth.addProperty("email", user.get("email").getAsString());
            JsonObject parameters = new JsonObject();
            parameters.addProperty("login_hint", "login_hint");
            oauth.add("parameters", parameters);
            answer.add("oauth2", oauth);
        } else {
            answer.addProperty("type", "password");
        }
        request.sendJson(200, answer);
    }

    /**
     * The SSO provider's page. For a user who signs in through it (the login hint, or the e-mail the form sends)
     * it hands back to the app's link named in the state, with a token pair the main server's stand-in accepts;
     * otherwise it shows its sign-in form.
     */
    private void sso(Http.Exchange request) throws IOException {
        String state = request.query.getOrDefault("state", "");
        String hint = request.query.get("login_hint");
        JsonObject user = hint == null ? null : standIns.accounts.userByLogin(hint);
        String redirect = null;
        try {
            JsonObject decoded = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(state),
                    StandardCharsets.UTF_8)).getAsJsonObject();
            redirect = decoded.get("redirect_uri").getAsString();
        } catch (RuntimeException e) {
            // no state from the app: the form says so
        }
        if (redirect != null && user != null && "oauth2".equals(user.get("login").getAsString())) {
            String[] tokens = standIns.accounts.issue(user.get("id").getAsInt(), 0);
            request.redirect(redirect + "?primary_token=" + encode(tokens[0]) + "&primary_refresh=" + encode(tokens[1])
                    + "&state=" + encode(state));
            return;
        }
        String notice = redirect == null ? "<p>Start signing in from the app.</p>"
                : hint == null ? "" : "<p>" + escape(hint) + " does not sign in here.</p>";
        request.sendHtml(200, page("Sign in", notice + "<form method=\"get\" action=\"/sso\">"
                + "<input type=\"hidden\" name=\"state\" value=\"" + escape(state) + "\">"
                + "<label>E-mail <input type=\"email\" name=\"login_hint\"></label>"
                + "<button type=\"submit\">Sign in</button></form>"));
    }

    /**
     * The page a device's PIN is entered on ("Go to app-link.vendor.example and enter this PIN"): a user who signs in
     * here with a password activates the waiting device for their account.
     */
    private void pin(Http.Exchange request) throws IOException {
        String pin = request.query.get("pin");
        JsonObject user = standIns.accounts.userByLogin(request.query.get("login"));
        String notice = "";
        if (pin != null) {
            if (user == null || !user.has("password")
                    || !user.get("password").getAsString().equals(request.query.get("password"))) {
                notice = "<p>Sign-in failed. Check your user name and password.</p>";
            } else if (standIns.galdr.activatePin(pin.trim(), user.get("id").getAsInt())) {
                request.sendHtml(200, page("Device activated", "<p>The device is signed in as "
                        + escape(user.get("name").getAsString()) + ".</p>"));
                return;
            } else {
                notice = "<p>This PIN is not valid or has expired.</p>";
            }
        }
        request.sendHtml(200, page("Activate a device", notice + "<form method=\"get\" action=\"/\">"
                + "<label>PIN <input name=\"pin\"></label><label>E-mail <input name=\"login\"></label>"
                + "<label>Password <input type=\"password\" name=\"password\"></label>"
                + "<button type=\"submit\">Activate</button></form>"));
    }

    /** The support page that asks a user's signed-in devices for their logs (/logs?login=<e-mail or user name>). */
    private void logs(Http.Exchange request) throws IOException {
        JsonObject user = standIns.accounts.userByLogin(request.query.get("login"));
        int asked = user == null ? 0 : standIns.galdr.requestLogs(user.get("id").getAsInt());
        request.sendHtml(user == null ? 404 : 200, page("Device logs", user == null ? "<p>No such user.</p>"
                : "<p>" + asked + " device(s) of " + escape(user.get("name").getAsString()) + " asked for their logs.</p>"));
    }

    private static final List<String> STAFF_PAGES = List.of("/refresh", "/enterprise", "/diagnostic", "/call");

    /**
     * The pages the service's administrators and support use on a user (?login=<e-mail or user name>): /refresh
     * (&what=global, user, contact, contact_request, enterprise or enterprise_contact), /enterprise (&name=, &color=
     * #RRGGBB: the user's enterprise changed), /diagnostic (&what=summary or screenshot: each device's answer), and
     * /call (the call the user is in: &alert=<text>, &refresh=1 for its state, &chat=<purpose> to add a chat,
     * &remove=<chat id or purpose>).
     */
    private void staff(Http.Exchange request) throws IOException {
        Map<String, String> query = request.query;
        JsonObject user = standIns.accounts.userByLogin(query.get("login"));
        if (user == null) {
            request.sendHtml(404, page("Support", "<p>No such user.</p>"));
            return;
        }
        int id = user.get("id").getAsInt();
        String name = escape(user.get("name").getAsString());
        String what = query.getOrDefault("what", "");
        String answer;
        switch (request.path) {
            case "/refresh": {
                int told = standIns.galdr.refresh(id, what);
                answer = told < 0 ? "Refresh what? global, user, contact, contact_request, enterprise or enterprise_contact."
                        : told + " device(s) of " + name + " told: " + escape(what) + "_refresh.";
                break;
            }
            case "/enterprise": {
                String enterprise = standIns.galdr.changeEnterprise(id, query.get("name"), query.get("color"));
                answer = enterprise == null ? name + " is in no enterprise." : "The enterprise of " + name + " is now "
                        + escape(enterprise) + (query.containsKey("color") ? " (" + escape(query.get("color")) + ")" : "")
                        + "; its members' devices told.";
                break;
            }
            case "/diagnostic": {
                List<String> answers = standIns.galdr.diagnose(id, what.equals("screenshot") ? "diagnostic_screenshot"
                        : "diagnostic_get_summary");
                answer = answers.isEmpty() ? name + " is signed in on no device." : escape(String.join("; ", answers));
                break;
            }
            default: {
                List<String> chats = standIns.gss.toCall(id, query.get("alert"), query.containsKey("refresh"),
                        query.get("chat"), query.get("remove"));
                answer = chats == null ? name + " is in no call." : "Sent into the call of " + name + ". Its chats: "
                        + escape(String.join(", ", chats));
            }
        }
        request.sendHtml(200, page("Support", "<p>" + answer + "</p>"));
    }

    // ---- REST ----

    private void rest(Http.Exchange request, String path) throws IOException {
        Accounts.Grant grant = standIns.accounts.grant(request.header("authorization"));
        if (grant == null) {
            JsonObject expired = error(703, "The session has expired");
            expired.addProperty("name", "TokenExpired");
            expired.addProperty("message", "The token is not valid");
            expired.addProperty("code", 1003);
            request.sendJson(401, expired);
            return;
        }
        if (request.header("x-torvator-api-key") == null) {
            request.sendJson(403, error(403, "No API key"));
            return;
        }
        int user = grant.userId;
        int workspace = grant.workspaceId != 0 ? grant.workspaceId
                : account(user).getAsJsonArray("workspaces").get(0).getAsInt();
        try {
            JsonElement result = answer(request, path, user, workspace);
            if (result == null) {
                request.sendJson(404, error(404, "No such call: " + request.method + " " + path));
            } else {
                JsonObject envelope = new JsonObject();
                envelope.add("Result", result);
                request.sendJson(200, envelope);
            }
        } catch (Knowledge.Refusal refusal) {
            request.sendJson(200, error(refusal.code, refusal.getMessage()));
        }
    }

    private JsonElement answer(Http.Exchange request, String path, int user, int workspace)
            throws IOException, Knowledge.Refusal {
        Map<String, String> query = request.query;
        switch (request.method + " " + path) {
            case "POST user/getUserData":
                return userData(user, workspace);
            case "POST user/getOrganizationConfiguration": {
                JsonObject organization = organization(standIns.data, workspace);
                JsonObject configuration = organization == null ? new JsonObject() : organization.deepCopy();
                configuration.remove("workspace");
                configuration.add("awsS3Config", Storage.config(workspace));
                configuration.add("awsCredentials", storage.issue(user, workspace));
                return configuration;
            }
            case "POST user/refreshAWSCredentials":
                return storage.issue(user, workspace);
            case "POST user/signUrl": {
                JsonObject signed = new JsonObject();
                signed.addProperty("url", storage.signUrl(request.json().get("url").getAsString()));
                return signed;
            }
            case "POST user/changeUserOfflineSettings":
                offlineSettings.put(user, request.json());
                return new JsonObject();
            case "POST user/setCanStreamVideo": {
                JsonObject body = request.json();
                JsonObject settings = new JsonObject();
                settings.add("videoState", body.get("state"));
                settings.add("videoSource", body.get("videoSource"));
                settings.add("videoQuality", body.get("videoQuality"));
                videoSettings.put(user, settings);
                return new JsonObject();
            }
            case "GET knowledge/folder":
                return knowledge.folder(workspace, user, null, query);
            case "GET knowledge/all":
                return knowledge.all(workspace, user, query);
            case "GET knowledge/search":
                return knowledge.search(workspace, user, query);
            case "GET knowledge/favorites":
                return knowledge.favourites(workspace, user, query);
            case "GET knowledge/assets":
                return knowledge.assets(workspace, user, query);
            case "GET knowledge/snippetItems":
                return knowledge.containerItems(workspace, user, ids(query.getOrDefault("ids", "")), query);
            case "DELETE knowledge/deleteMultiple":
                knowledge.delete(workspace, user, ids(request.json().getAsJsonArray("ids")));
                return new JsonObject();
            case "POST knowledge/action/batch": {
                JsonObject body = request.json();
                JsonObject done = new JsonObject();
                done.addProperty("timestamp", knowledge.actOnAll(workspace, user, ids(body.getAsJsonArray("ids")),
                        body.get("action").getAsString(), body.get("value").getAsBoolean()));
                return done;
            }
            default:
                return knowledgeItem(request, path, user, workspace);
        }
    }

    /** The knowledge calls whose path names a type or an item id. */
    private JsonElement knowledgeItem(Http.Exchange request, String path, int user, int workspace)
            throws IOException, Knowledge.Refusal {
        Map<String, String> query = request.query;
        Matcher item = ITEM_PATH.matcher(path);
        Matcher snippetItems = Pattern.compile("knowledge/folder/(\\d+)/snippetItems").matcher(path);
        if (request.method.equals("GET") && snippetItems.matches()) {
            return knowledge.folderContainerItems(workspace, user, Integer.parseInt(snippetItems.group(1)), query);
        }
        if (request.method.equals("GET") && path.matches("knowledge/\\d+")) {
            return knowledge.item(workspace, user, Integer.parseInt(path.substring("knowledge/".length())));
        }
        if (request.method.equals("POST") && path.matches("knowledge/(image|video|audio|document|folder|snippet|datapulse)")) {
            return knowledge.add(workspace, user, path.substring("knowledge/".length()).toUpperCase(Locale.ROOT), request.json());
        }
        if (!item.matches()) return null;
        String kind = item.group(1);
        int id = Integer.parseInt(item.group(2));
        switch (request.method + " " + kind) {
            case "GET folder":
                return knowledge.folder(workspace, user, id, query);
            case "GET snippet":
                return knowledge.containerItems(workspace, user, List.of(id), query);
            case "GET procedure":
                return knowledge.item(workspace, user, id);
            case "GET folderSize": {
                JsonObject size = new JsonObject();
                size.addProperty("folderSize", knowledge.folderSize(workspace, id));
                return size;
            }
            case "POST action": {
                JsonObject body = request.json();
                return knowledge.act(workspace, user, id, body.get("action").getAsString(), body.get("value").getAsBoolean());
            }
            case "DELETE file":
            case "DELETE folder":
                knowledge.delete(workspace, user, List.of(id));
                return new JsonObject();
            default:
                if (request.method.equals("PUT") && kind.matches("folder|datapulse|text|image|audio|procedure|video|document|snippet|asset")) {
                    return knowledge.edit(workspace, user, kind.toUpperCase(Locale.ROOT), id, request.json());
                }
                return null;
        }
    }

    /** The user as the REST API describes them: names, type, modules, knowledge permissions, settings. */
    /** The data file's user, or one the main server made while running (a workbox link's instant user, a guest). */
    private JsonObject account(int userId) {
        JsonObject account = standIns.accounts.user(userId);
        return account != null ? account : standIns.galdr.madeUser(userId);
    }

    private JsonObject userData(int userId, int workspace) {
        JsonObject account = account(userId);
        JsonObject user = new JsonObject();
        JsonObject organization = organization(standIns.data, workspace);
        String organizationName = "";
        for (JsonElement enterprise : standIns.data.getAsJsonArray("enterprises")) {
            if (enterprise.getAsJsonObject().get("workspace_id").getAsInt() == workspace) {
                organizationName = enterprise.getAsJsonObject().get("name").getAsString();
            }
        }
        user.addProperty("organization", organizationName);
        user.addProperty("userType", account.has("expert") && account.get("expert").getAsBoolean() ? "SUPPORTER" : "BOTH");
        user.addProperty("authLevel", "USER");
        user.addProperty("onlineState", "ONLINE");
        user.addProperty("userId", userId);
        user.addProperty("userDisplayName", account.get("name").getAsString());
        user.addProperty("userName", account.get("username").getAsString());
        user.addProperty("role", account.has("title") ? account.get("title").getAsString() : "");
        user.addProperty("canStreamVideo", true);
        if (account.has("phone")) user.addProperty("phoneNumber", account.get("phone").getAsString());
        user.add("modules", organization != null && organization.has("modules") ? organization.get("modules") : new JsonArray());
        user.add("userPermissions", knowledgePermissions(standIns.data, workspace, userId));
        user.add("offlineSettings", offlineSettings.getOrDefault(userId, organization != null
                && organization.has("offlineSettings") ? organization.getAsJsonObject("offlineSettings") : new JsonObject()));
        if (videoSettings.containsKey(userId)) user.add("videoSettings", videoSettings.get(userId));
        user.addProperty("singleSignOn", "oauth2".equals(account.get("login").getAsString()));
        return user;
    }

    private static List<Integer> ids(String commaList) {
        List<Integer> ids = new ArrayList<>();
        for (String id : commaList.split(",")) if (!id.isBlank()) ids.add(Knowledge.parseInt(id));
        return ids;
    }

    private static List<Integer> ids(JsonArray array) {
        List<Integer> ids = new ArrayList<>();
        if (array != null) for (JsonElement id : array) ids.add(id.getAsInt());
        return ids;
    }

    static JsonObject error(int code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("ErrorCode", code);
        error.addProperty("ErrorMessage", message);
        JsonObject envelope = new JsonObject();
        envelope.add("ErrorObj", error);
        return envelope;
    }

    // ---- vendor.example ----

    private void vendor(Http.Exchange request) throws IOException {
        if (request.path.equals("/.well-known/application-versions") && standIns.data.has("versions")) {
            request.sendJson(200, standIns.data.get("versions"));
            return;
        }
        Matcher translations = TRANSLATIONS.matcher(request.path);
        byte[] archive = translations.matches() ? translationArchives.get(Integer.parseInt(translations.group(1))) : null;
        if (archive == null) {
            request.send(404, "text/plain", new byte[0]);
            return;
        }
        request.setHeader("Last-Modified", archivesModified);
        request.send(200, "application/zip", archive);
    }

    /** A translation archive: one folder per language (its entry first), each with one JSON file of keys and texts. */
    private static byte[] archive(JsonObject languages) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, JsonElement> language : languages.entrySet()) {
                zip.putNextEntry(new ZipEntry(language.getKey() + "/"));
                zip.closeEntry();
                zip.putNextEntry(new ZipEntry(language.getKey() + "/translations.json"));
                zip.write(Http.GSON.toJson(language.getValue()).getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    // ---- pages ----

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1>" + body + "</body></html>";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }
}
