/*
 * Base for request managers that build a Retrofit client around a Gson instance and hand
 * subclasses a typed service proxy. The constructor builds Gson from the optional type adapter
 * factories and binds it as the response converter. It then creates mServerInterface from the
 * given interface class, and subclasses issue their calls through that proxy. A static map of
 * pending calls, keyed by string id, lets any caller cancel or drop a call. Response listeners
 * send auth-token-expiry failures to the listener registered through
 * setOnLoginSessionExpiredListener.
 */
package com.talsatra.common.communication.managers.base;

import com.talsatra.common.communication.errors.RequestError;
import com.talsatra.common.communication.interfaces.IOnResponseListener;
import com.talsatra.common.managers.FBStateManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapterFactory;
import com.renvevex.lime.hlsdk.core.android_util.NetworkAndInternetStateManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public abstract class AbsRequestManager<T> {

    private final Gson mGson;

    protected final T mServerInterface;
    /**
     * Static, so one map is shared by the managers of every subclass, not held per instance.
     */
    protected static final Map<String, Call<?>> mRequestsMap = new HashMap<>();
    private IOnLoginSessionExpiredListener mOnLoginSessionExpiredListener;
    protected final FBStateManager mFbSystemManager = FBStateManager.getInstance();

    protected AbsRequestManager(OkHttpClient client,
                                String baseUrl,
                                Class<T> serverInterfaceClass,
                                List<TypeAdapterFactory> typeAdapterFactories) {
        GsonBuilder builder = new GsonBuilder();
        // A null or empty list leaves Gson with only its default adapters.
        if (typeAdapterFactories != null && !typeAdapterFactories.isEmpty()) {
            for (TypeAdapterFactory typeAdapterFactory : typeAdapterFactories) {
                builder.registerTypeAdapterFactory(typeAdapterFactory);
            }
        }
        mGson = builder.create();

        // A slash is appended so relative endpoint paths resolve beneath the base path; for
        // example, host/api becomes host/api/, and ticket/procedureAction then resolves to
        // host/api/ticket/procedureAction.
        Retrofit retrofit = new Retrofit.Builder().baseUrl(baseUrl + "/")
                .addConverterFactory(GsonConverterFactory.create(mGson))
                .client(client)
                .build();

        mServerInterface = retrofit.create(serverInterfaceClass);

    }

    public IOnLoginSessionExpiredListener getOnLoginSessionExpiredListener() {
        return mOnLoginSessionExpiredListener;
    }

    protected boolean checkNetworkAvailability() {
        return NetworkAndInternetStateManager.INSTANCE.getNetworkAvailable();
    }

    public void setOnLoginSessionExpiredListener(IOnLoginSessionExpiredListener onLoginSessionExpiredListener) {
        this.mOnLoginSessionExpiredListener = onLoginSessionExpiredListener;
    }

    public Gson getGson() {
        return mGson;
    }

    /**
     * The entry is removed before the call is cancelled, so a second cancel with the same id finds
     * nothing and does nothing; a null or unknown id is ignored.
     */
    public static void cancelRequest(String requestId) {
        if (requestId == null) {
            return;
        }

        Call<?> request = mRequestsMap.remove(requestId);
        if (request != null) {
            request.cancel();
        }
    }

    /**
     * Only the map entry is dropped; the call itself is not cancelled and keeps running if it is
     * still in flight.
     */
    public static void removeRequest(String requestId) {
        if (requestId == null) {
            return;
        }

        mRequestsMap.remove(requestId);
    }

    /**
     * Empty hook for subclasses; in this code it is called only by the deprecated
     * AbsOnResponseListener, after the registered listener has been notified.
     */
    protected void onLoginSessionExpired() {

    }

    public interface IOnLoginSessionExpiredListener {

        void onLoginSessionExpired();
    }

    public interface IBasicClientResponseListener {

        void success();

        void error(RequestError requestError);
    }

    public interface IClientResponseListener<S> {

        void success(S result);

        void error(RequestError requestError);
    }

    /**
     * Static variant that reaches its manager through a constructor argument rather than an
     * enclosing instance. A null manager means no expiry listener is found, and errors other than
     * token expiry trigger nothing here.
     */
    public static abstract class FBAbsOnResponseListener<S> implements IOnResponseListener<S> {

        private AbsRequestManager mAbsRequestManager;

        public FBAbsOnResponseListener(AbsRequestManager absRequestManager) {
            this.mAbsRequestManager = absRequestManager;
        }

        @Override
        public void onRequestFailed(RequestError requestError) {

            IOnLoginSessionExpiredListener onLoginSessionExpiredListener = null;
            if (mAbsRequestManager != null)
                onLoginSessionExpiredListener = mAbsRequestManager.getOnLoginSessionExpiredListener();

            if (requestError.isAuthTokenExpired()) {
                if (onLoginSessionExpiredListener != null) {
                    onLoginSessionExpiredListener.onLoginSessionExpired();
                }
            }
        }
    }

    /**
     * Inner listener bound to its enclosing manager. On token expiry it calls the registered
     * listener and then the onLoginSessionExpired hook, and it skips both when no listener is
     * registered.
     */
    @Deprecated
    public abstract class AbsOnResponseListener<S> implements IOnResponseListener<S> {

        @Override
        public void onRequestFailed(RequestError requestError) {
            if (requestError.isAuthTokenExpired()) {
                if (mOnLoginSessionExpiredListener != null) {
                    mOnLoginSessionExpiredListener.onLoginSessionExpired();
                    onLoginSessionExpired();
                }
            }
        }
    }
}
