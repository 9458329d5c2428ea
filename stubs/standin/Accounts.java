/*
 * Stand-in servers' accounts (not the app's code): the data file's users and the tokens the stand-ins issue and
 * check. Tokens look like the main server's (three dot-separated parts, the middle one base64 JSON with a `sub`
 * claim), as the app decodes them; they live while the stand-ins run.
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class Accounts {
    /** Who a token was issued to, and for which workspace (0: the login itself, before a workspace is chosen). */
    public static final class Grant {
        public final int userId;
        public final int workspaceId;

        Grant(int userId, int workspaceId) {
            this.userId = userId;
            this.workspaceId = workspaceId;
        }
    }

    private final JsonObject data;
    private final Map<String, Grant> authTokens = new ConcurrentHashMap<>();
    private final Map<String, Grant> refreshTokens = new ConcurrentHashMap<>();

    public Accounts(JsonObject data) {
        this.data = data;
    }

    /** The data file's user with this id, or null. */
    public JsonObject user(int id) {
        for (JsonElement user : data.getAsJsonArray("users")) {
            if (user.getAsJsonObject().get("id").getAsInt() == id) return user.getAsJsonObject();
        }
        return null;
    }

    /** The user whose e-mail or username this is (case and surrounding spaces aside), or null. */
    public JsonObject userByLogin(String login) {
        String wanted = login == null ? "" : login.trim().toLowerCase(Locale.ROOT);
        for (JsonElement element : data.getAsJsonArray("users")) {
            JsonObject user = element.getAsJsonObject();
            if (wanted.equals(user.get("email").getAsString().toLowerCase(Locale.ROOT))
                    || wanted.equals(user.get("username").getAsString().toLowerCase(Locale.ROOT))) return user;
        }
        return null;
    }

    /** A new [auth, refresh] pair for the user and workspace. */
    public String[] issue(int userId, int workspaceId) {
        Grant grant = new Grant(userId, workspaceId);
        String auth = token("user-" + userId);
        String refresh = UUID.randomUUID().toString();
        authTokens.put(auth, grant);
        refreshTokens.put(refresh, grant);
        return new String[]{auth, refresh};
    }

    /** A token for a guest without an account (sub "anon-<id>", which the app takes for an anonymous user). */
    public String issueAnonymous(int guestId, int workspaceId) {
        String auth = token("anon-" + guestId);
        authTokens.put(auth, new Grant(guestId, workspaceId));
        return auth;
    }

    /** The grant behind an auth token, or null for one the stand-ins did not issue or have revoked. */
    public Grant grant(String authToken) {
        return authToken == null ? null : authTokens.get(authToken);
    }

    /** A new pair for a refresh token, which is used up; null if it is unknown. */
    public String[] refresh(String refreshToken) {
        Grant grant = refreshToken == null ? null : refreshTokens.remove(refreshToken);
        return grant == null ? null : issue(grant.userId, grant.workspaceId);
    }

    /** Signs a token out: it and every other token of that user and workspace stop working. */
    public void revoke(String authToken) {
        Grant grant = grant(authToken);
        if (grant == null) return;
        authTokens.values().removeIf(g -> g.userId == grant.userId && g.workspaceId == grant.workspaceId);
        refreshTokens.values().removeIf(g -> g.userId == grant.userId && g.workspaceId == grant.workspaceId);
    }

    private static String token(String subject) {
        Base64.Encoder base64 = Base64.getEncoder();
        String claims = "{\"sub\":\"" + subject + "\",\"jti\":\"" + UUID.randomUUID() + "\"}";
        return base64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + base64.encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + ".standin";
    }
}
