package com.renvevex.libballyhooj.fermata;

import com.renvevex.libballyhooj.deferred.Deferred;
import com.renvevex.libballyhooj.deferred.Errback;
import com.renvevex.libballyhooj.deferred.HttpCommand;
import com.renvevex.libballyhooj.exceptions.BallyhooException;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;

import timber.log.Timber;

/**
 * FermataClient is a singleton object that runs HTTP requests on a single shared executor.
 */
public class FermataClient {

    /**
     * Timeout in milliseconds: 30 * 1000 = 30000 ms. It is passed to every command this client
     * builds.
     */
    protected static final int TIMEOUT = 30 * 1000;

    /**
     * Host and key start empty and are read when each request is built. Set them before issuing
     * calls, because the URL is mHost plus the path.
     */
    protected String mApiKey = "";
    protected String mHost = "";
    protected HttpCommand mHttpCommand;

    private static FermataClient sInstance;

    /**
     * Threads are created on demand and reused. This executor is shared with mHttpCommand, so
     * every request of this client runs on it.
     */
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();

    /**
     * Creates a FermataClient whose HTTP command runs on the client's executor.
     */
    public FermataClient() {
        mHttpCommand = new HttpCommand(mExecutor);
    }

    /**
     * Synchronized so that concurrent first calls create only one shared instance. The constructor
     * is public, and each instance made with it gets its own executor.
     */
    public static synchronized FermataClient getInstance() {
        if (sInstance == null) {
            sInstance = new FermataClient();
        }

        return sInstance;
    }

    /**
     * Sets the API key for all the HTTP requests made by the client.
     *
     * @param aApiKey The API key.
     */
    public void setApiKey(String aApiKey) {
        mApiKey = aApiKey;
    }

    /**
     * Sets the host for all the HTTP requests made by the client.
     *
     * @param aHost The host.
     */
    public void setHost(String aHost) {
        mHost = aHost;
    }

    /**
     * Requests the user permissions that belong to the given token.
     *
     * @return The Deferred wrapped by a REST call.
     */
    public Deferred getUserPermissions(String token) {
        // Host and key are copied into the request now, so a later setHost or setApiKey does not
        // change this request.
        HttpRequest httpRequest = new HttpRequest(mHost + "/api/v1/token/info", mApiKey, HttpRequest.GET);
        httpRequest.getParameters().put("token", token);

        Deferred deferred = mHttpCommand.build(httpRequest, TIMEOUT);

        // TODO: return a strongly typed list of permissions
        deferred.addBlocks((HttpResponse response) -> {
            ArrayList<String> permissions = new ArrayList<>();
             // Expects a body shaped like {"permissions":{"user":[...]}}. A missing key makes
             // getJSONObject or getJSONArray throw JSONException inside the callback.
             JSONArray jsonArray = response.getJsonResponse().getJSONObject("permissions").getJSONArray("user");
            for (int i = 0; i < jsonArray.length(); i++) {
                permissions.add(jsonArray.getString(i));
            }
            return permissions;
        }, getDefaultErrback("Error getUserPermissions."));

        return deferred;
    }

    /**
     * Logs the message, and the error code for a BallyhooException, then returns the same failure
     * object it received.
     */
    protected Errback getDefaultErrback(final String message) {
        return (failure) -> {
            Timber.e(failure, message);
            if (failure instanceof BallyhooException) {
                BallyhooException ballyhooException = (BallyhooException) failure;
                Timber.e("error code: %s", ballyhooException.getErrorCode());
            }
            return failure;
        };
    }

}
