/*
 * Stand-in main server ("Galdr", not the app's code): answers the app's main-server requests from its own state and
 * the data file, over the app's own wire (standin.wire, TLS), and calls the devices back when something concerns
 * them. Routed as ballyhoo.vendor.example.
 */
package standin.galdr;

import standin.Accounts;
import standin.StandIns;
import standin.wire.Call;
import standin.wire.Connection;
import standin.wire.Fault;
import standin.wire.Handler;
import standin.wire.Listener;

import com.google.gson.JsonObject;

public final class Galdr implements Handler {
    private final StandIns standIns;

    public Galdr(StandIns standIns) {
        this.standIns = standIns;
    }

    public int start() throws Exception {
        return new Listener("galdr", "431", standIns.tls(), this).start();
    }

    @Override
    public Object handle(Connection connection, Call call) throws Exception {
        switch (call.method) {
            case "user_authenticate": {
                JsonObject user = standIns.accounts.userByLogin(call.string(0));
                if (user == null || !user.has("password")
                        || !user.get("password").getAsString().equals(call.string(1))) {
                    throw new Fault(201, "Authentication failed");
                }
                String[] tokens = standIns.accounts.issue(user.get("id").getAsInt(), 0);
                return new Object[]{tokens[0], tokens[1]};
            }
            default:
                throw new Fault(401, "Invalid method " + call.method);
        }
    }
}
