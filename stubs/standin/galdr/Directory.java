/*
 * Stand-in main server (not the app's code): who is who. The data file's users, enterprises (each one workspace),
 * on-call groups, favourites, personal contacts, presence and disclaimers, as the server keeps them while it runs,
 * and the structs the app's Deserializer reads for them (Account, BriefContact, Group, Enterprise, Workspace,
 * Disclaimer, paged results).
 *
 * A user has one id per workspace, as the app expects (the Workspace's id is the user's id there, and pushes carry
 * it): in the user's first workspace it is the data file's id, in another workspace w it is w * 1000 + id.
 */
package standin.galdr;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class Directory {
    static final class User {
        final int id;
        String email;
        String username;
        String password;
        String name;
        String title = "";
        String location = "";
        String phone = "";
        String login = "password";
        String dataCenter = "proda";
        String room;
        String language = "en";
        final List<Integer> workspaces = new ArrayList<>();
        boolean expert;
        boolean onCall;
        boolean available = true;
        Date unavailableUntil;
        String unavailableMessage;
        String avatarUrl;
        Date avatarTime;
        boolean anonymous;
        boolean guest;
        final Set<Integer> favorites = new LinkedHashSet<>();
        final Set<Integer> favoriteGroups = new LinkedHashSet<>();
        final Set<Integer> contacts = new LinkedHashSet<>();
        final Set<Integer> acceptedDisclaimers = new LinkedHashSet<>();
        final Set<String> acceptedRooms = new LinkedHashSet<>();

        User(int id) {
            this.id = id;
        }

        int primary() {
            return workspaces.isEmpty() ? 0 : workspaces.get(0);
        }
    }

    static final class Enterprise {
        final int id;
        String name;
        int workspaceId;
        boolean workboxEnabled;
        boolean disclaimerEnabled;
        String disclaimerText = "";
        JsonObject branding = new JsonObject();
        JsonObject raw;
        final List<String> permissions = new ArrayList<>();
        final List<String> callTags = new ArrayList<>();
        JsonArray workboxFields = new JsonArray();

        Enterprise(int id) {
            this.id = id;
        }

        String token() {
            return "enterprise-" + id;
        }
    }

    static final class Group {
        int id;
        int enterprise;
        String name;
        String description;
        final List<Integer> members = new ArrayList<>();
    }

    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<Integer, Enterprise> enterprises = new LinkedHashMap<>();
    final Map<Integer, Group> groups = new LinkedHashMap<>();

    Directory(JsonObject data) {
        JsonObject settings = object(data, "enterprise_settings");
        for (JsonElement element : data.getAsJsonArray("enterprises")) {
            JsonObject e = element.getAsJsonObject();
            Enterprise enterprise = new Enterprise(e.get("id").getAsInt());
            enterprise.raw = e;
            enterprise.name = e.get("name").getAsString();
            enterprise.workspaceId = e.has("workspace_id") ? e.get("workspace_id").getAsInt() : enterprise.id;
            enterprise.workboxEnabled = bool(e, "workbox_enabled");
            enterprise.disclaimerEnabled = bool(e, "disclaimer_enabled");
            if (e.has("disclaimer_text")) enterprise.disclaimerText = e.get("disclaimer_text").getAsString();
            if (e.has("branding")) enterprise.branding = e.getAsJsonObject("branding");
            JsonObject extra = object(settings, String.valueOf(enterprise.id));
            for (JsonElement p : array(extra, "permissions")) enterprise.permissions.add(p.getAsString());
            for (JsonElement t : array(extra, "call_tags")) enterprise.callTags.add(t.getAsString());
            enterprise.workboxFields = array(extra, "workbox_fields");
            enterprises.put(enterprise.id, enterprise);
        }
        JsonObject people = object(data, "people");
        for (JsonElement element : data.getAsJsonArray("users")) {
            JsonObject u = element.getAsJsonObject();
            User user = new User(u.get("id").getAsInt());
            JsonObject more = object(people, String.valueOf(user.id));
            user.email = u.get("email").getAsString();
            user.username = u.get("username").getAsString();
            user.password = text(u, "password", null);
            user.name = u.get("name").getAsString();
            user.title = text(u, "title", "");
            user.location = text(u, "location", "");
            user.phone = text(u, "phone", "");
            user.login = text(u, "login", "password");
            user.dataCenter = text(u, "data_center", "proda");
            user.room = text(u, "room", text(more, "room", null));
            for (JsonElement w : u.getAsJsonArray("workspaces")) user.workspaces.add(w.getAsInt());
            user.expert = bool(u, "expert");
            user.onCall = bool(u, "on_call");
            for (JsonElement f : array(more, "favorites")) user.favorites.add(f.getAsInt());
            for (JsonElement f : array(more, "favorite_groups")) user.favoriteGroups.add(f.getAsInt());
            for (JsonElement f : array(more, "contacts")) user.contacts.add(f.getAsInt());
            users.put(user.id, user);
        }
        for (JsonElement element : array(data, "groups")) {
            JsonObject g = element.getAsJsonObject();
            Group group = new Group();
            group.id = g.get("id").getAsInt();
            group.enterprise = g.get("enterprise").getAsInt();
            group.name = g.get("name").getAsString();
            group.description = text(g, "description", "");
            for (JsonElement m : g.getAsJsonArray("members")) group.members.add(m.getAsInt());
            groups.put(group.id, group);
        }
    }

    // ---- ids ----

    /** The user's id in workspace ws (the data file's id in the user's first workspace). */
    int alias(User user, int ws) {
        if (!user.workspaces.contains(ws)) ws = user.primary();
        return ws == user.primary() || ws == 0 ? user.id : ws * 1000 + user.id;
    }

    /** The user an id of any workspace stands for, or null. */
    User byAlias(int alias) {
        User user = users.get(alias);
        return user != null ? user : users.get(alias % 1000);
    }

    /** The workspace an id belongs to. */
    int workspaceOfAlias(int alias) {
        User user = byAlias(alias);
        if (user == null) return 0;
        return users.containsKey(alias) ? user.primary() : alias / 1000;
    }

    User byLogin(String login) {
        String wanted = login == null ? "" : login.trim().toLowerCase(Locale.ROOT);
        for (User user : users.values()) {
            if (user.anonymous || user.guest) continue;
            if (wanted.equals(user.email.toLowerCase(Locale.ROOT)) || wanted.equals(user.username.toLowerCase(Locale.ROOT))) {
                return user;
            }
        }
        return null;
    }

    User byRoom(String room) {
        for (User user : users.values()) {
            if (room != null && room.equals(user.room)) return user;
        }
        return null;
    }

    Enterprise enterprise(int ws) {
        return enterprises.get(ws);
    }

    Enterprise enterpriseByToken(String token) {
        for (Enterprise enterprise : enterprises.values()) {
            if (enterprise.token().equals(token)) return enterprise;
        }
        return null;
    }

    /** The users of workspace ws (guests aside: anonymous ones and those a workbox invitation made), in order. */
    List<User> members(int ws) {
        List<User> members = new ArrayList<>();
        for (User user : users.values()) {
            if (!user.anonymous && !user.guest && user.workspaces.contains(ws)) members.add(user);
        }
        return members;
    }

    boolean needsDisclaimer(User user, int ws) {
        Enterprise enterprise = enterprise(ws);
        return enterprise != null && enterprise.disclaimerEnabled && !user.acceptedDisclaimers.contains(ws);
    }

    List<String> permissions(User user, int ws) {
        Enterprise enterprise = enterprise(ws);
        List<String> permissions = new ArrayList<>(enterprise == null ? List.of() : enterprise.permissions);
        if (user.room == null) permissions.remove("has_personal_room");
        return permissions;
    }

    // ---- structs ----

    Map<String, Object> avatar(User user) {
        Map<String, Object> avatar = new HashMap<>();
        avatar.put("is_default", user.avatarUrl == null);
        if (user.avatarUrl != null) {
            avatar.put("url", user.avatarUrl);
            avatar.put("timestamp", user.avatarTime);
        }
        return avatar;
    }

    Map<String, Object> account(User user, int ws) {
        Map<String, Object> account = new HashMap<>();
        account.put("id", alias(user, ws));
        account.put("name", user.name);
        account.put("username", user.username);
        account.put("email", user.email);
        account.put("title", user.title);
        account.put("location", user.location);
        account.put("phone", user.phone);
        account.put("status", user.available ? "available" : "unavailable");
        account.put("avatar", avatar(user));
        account.put("available", user.available);
        if (user.unavailableUntil != null) account.put("unavailable_expires_at", user.unavailableUntil);
        account.put("is_expert", user.expert);
        account.put("expert_on_call", user.onCall);
        account.put("auth_type", user.login);
        Map<String, Object> oauth2 = new HashMap<>();
        if ("oauth2".equals(user.login)) oauth2.put("provider", "Stand-in identity provider");
        account.put("oauth2", oauth2);
        account.put("license", user.anonymous ? "device" : user.expert ? "expert" : "team");
        account.put("language", user.language);
        account.put("disclaimer_accepted", !needsDisclaimer(user, ws));
        return account;
    }

    /** The user as viewer sees them in workspace ws. */
    Map<String, Object> contact(User user, User viewer, int ws) {
        Map<String, Object> contact = new HashMap<>();
        contact.put("id", alias(user, ws));
        contact.put("name", user.name);
        contact.put("username", user.username);
        contact.put("avatar", avatar(user));
        contact.put("favorite", viewer != null && viewer.favorites.contains(user.id));
        contact.put("title", user.title);
        contact.put("location", user.location);
        // reachable: can be called now (not a guest, not in do-not-disturb); active: the account is in use
        contact.put("reachable", !user.anonymous && user.available);
        contact.put("active", true);
        contact.put("supports_messaging", !user.anonymous);
        contact.put("license", user.expert ? "expert" : "team");
        return contact;
    }

    Map<String, Object> group(Group group, User viewer) {
        Map<String, Object> map = new HashMap<>();
        map.put("id", group.id);
        map.put("enterprise_id", group.enterprise);
        map.put("name", group.name);
        map.put("avatar", new HashMap<>());
        map.put("favorite", viewer != null && viewer.favoriteGroups.contains(group.id));
        map.put("description", group.description);
        return map;
    }

    Map<String, Object> workspace(User user, int ws) {
        Map<String, Object> map = new HashMap<>();
        Enterprise enterprise = enterprise(ws);
        map.put("id", alias(user, ws));
        map.put("name", enterprise == null ? "Workspace " + ws : enterprise.name);
        map.put("workspace_id", enterprise == null ? ws : enterprise.workspaceId);
        return map;
    }

    Map<String, Object> branding(Enterprise enterprise) {
        Map<String, Object> branding = new HashMap<>();
        branding.put("enabled", bool(enterprise.branding, "enabled"));
        for (String key : new String[]{"product_name", "accent_color", "big_logo_url", "default_avatar_url"}) {
            if (enterprise.branding.has(key)) branding.put(key, enterprise.branding.get(key).getAsString());
        }
        return branding;
    }

    Map<String, Object> enterpriseInfo(Enterprise enterprise) {
        Map<String, Object> map = new HashMap<>();
        map.put("id", enterprise.id);
        map.put("name", enterprise.name);
        map.put("branding", branding(enterprise));
        map.put("token", enterprise.token());
        map.put("disclaimer_enabled", enterprise.disclaimerEnabled);
        map.put("workbox_enabled", enterprise.workboxEnabled);
        if (enterprise.raw.has("translation_file_url")) {
            map.put("translation_file_url", enterprise.raw.get("translation_file_url").getAsString());
        }
        return map;
    }

    Map<String, Object> disclaimer(Enterprise enterprise, boolean needed) {
        Map<String, Object> map = new HashMap<>();
        map.put("enterprise_id", enterprise == null ? 0 : enterprise.id);
        map.put("enterprise_name", enterprise == null ? "" : enterprise.name);
        map.put("needs_acceptance", needed);
        map.put("disclaimer_text", enterprise == null ? "" : enterprise.disclaimerText);
        map.put("delete_user_upon_decline", false);
        return map;
    }

    /** A page (1-based; 0 counts as 1) of entries, as the app's paged results read it. */
    static Map<String, Object> page(List<?> all, int page, int size) {
        if (page < 1) page = 1;
        if (size < 1) size = 20;
        int from = Math.min(all.size(), (page - 1) * size);
        int to = Math.min(all.size(), from + size);
        Map<String, Object> map = new HashMap<>();
        map.put("entries", all.subList(from, to).toArray());
        map.put("page", page);
        map.put("page_size", size);
        map.put("total_entries", all.size());
        map.put("total_pages", (all.size() + size - 1) / size);
        return map;
    }

    /** Whether the user matches a search text (name, username, e-mail, title or location; empty matches all). */
    static boolean matches(User user, String query) {
        if (query == null || query.isBlank()) return true;
        String q = query.trim().toLowerCase(Locale.ROOT);
        for (String field : new String[]{user.name, user.username, user.email, user.title, user.location}) {
            if (field != null && field.toLowerCase(Locale.ROOT).contains(q)) return true;
        }
        return false;
    }

    // ---- JSON helpers ----

    static JsonObject object(JsonObject parent, String key) {
        return parent != null && parent.has(key) && parent.get(key).isJsonObject() ? parent.getAsJsonObject(key)
                : new JsonObject();
    }

    static JsonArray array(JsonObject parent, String key) {
        return parent != null && parent.has(key) && parent.get(key).isJsonArray() ? parent.getAsJsonArray(key)
                : new JsonArray();
    }

    static String text(JsonObject parent, String key, String fallback) {
        return parent != null && parent.has(key) && !parent.get(key).isJsonNull() ? parent.get(key).getAsString()
                : fallback;
    }

    static boolean bool(JsonObject parent, String key) {
        return parent != null && parent.has(key) && parent.get(key).getAsBoolean();
    }
}
