package com.talsatra.common.communication.managers;

import com.talsatra.common.BaseTalsaTraApplication;
import com.talsatra.common.communication.interceptors.AuthInterceptor;
import com.talsatra.common.communication.interceptors.BaseHeadersInterceptor;
import com.talsatra.common.communication.knowledgeServerInterface.KnowledgeInterface;
import com.talsatra.common.communication.knowledgeServerInterface.KnowledgeRequestManager;
import com.talsatra.common.communication.managers.base.AbsRequestManager;
import com.talsatra.common.communication.ticketServerInterface.TicketRequestManager;
import com.talsatra.common.communication.userServerInterface.UserRequestManager;
import com.talsatra.common.communication.userServerInterface.UserServerInterface;
import com.talsatra.common.gson.RuntimeTypeAdapterFactory;
import com.talsatra.common.model.AssetField;
import com.talsatra.common.model.BaseField;
import com.talsatra.common.model.CheckField;
import com.talsatra.common.model.ListField;
import com.talsatra.common.model.TextField;
import com.talsatra.common.model.UrgentCheckField;
import com.talsatra.common.utils.ParseUtils;
import com.google.gson.TypeAdapterFactory;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

/**
 * Holds one shared OkHttp client and the knowledge, user and ticket request managers built on it,
 * all pointed at the same server base url.
 */
public class RequestManager {

    // A key to enable/disable additional logging/events in the debug version
    private static final boolean DEBUG_EXTRA_LOGS = true;

    /**
     * 5 * 60 * 1000 = 300000 ms, five minutes; used only when http.keepAliveDuration is unset.
     */
    private static final long DEFAULT_CONNECTION_KEEP_ALIVE_DURATION_MS = 5 * 60 * 1000;
    private static final int MAX_IDLE_CONNECTIONS_IN_CONNECTION_POOL = 5;
    private static final long TIMEOUT_SECONDS = 120;

    protected OkHttpClient mTorvaTorOkHttpClient;
    protected KnowledgeRequestManager mKnowledgeRequestManager;
    protected UserRequestManager mUserRequestManager;
    private TicketRequestManager mTicketRequestManager;

    /**
     * Dedicated static class to keep the instance hidden which enables "singleton" behaviour.
     */
    private static class LazyHolder {
        private static RequestManager INSTANCE;

        public static RequestManager getInstance() {
            if (INSTANCE == null) {
                // The application decides which RequestManager is built, so a subclass can supply
                // its own managers.
                INSTANCE = BaseTalsaTraApplication.getInstance().initRequestManager();
            }
            return INSTANCE;
        }

        public static void resetInstance() {
            // The next getInstance() builds a new manager with a new HTTP client and new
            // sub-managers; references already handed out keep pointing to the old ones.
            INSTANCE = null;
        }
    }

    public static RequestManager getInstance() {
        return LazyHolder.getInstance();
    }

    /**
     * Resets the RequestManager to null so that a new one will be created later on the next getInstance() call.
     */
    public static void resetInstance() {
        LazyHolder.resetInstance();
    }

    /**
     * Field initializers run before the constructor body, so this url is set before the managers
     * below read it. It is the provider's base url with /api/talsatra appended.
     */
    private final String mBaseServerUrl = BaseTalsaTraApplication.getInstance().getHLApiProvider().getBaseUrl()
            + "/api/talsatra";

    public RequestManager() {
        // The client must exist first, because every manager built next is handed it.
        initTorvaTorHttpClient();
        initTalsatraManagers();
    }

    protected void initTalsatraManagers() {
        initKnowledgeRequestManager();
        initUserRequestManager();
        initTicketRequestManager();
        // Runs only after all three managers are built, since it needs both the user and the
        // ticket manager.
        mUserRequestManager.setOnLogoutListener(mTicketRequestManager); // Set ticketRequestManager as the logout listener for userRequestManager
    }

    /**
     * Inits the userRequestManager instance used to make requests with the server.
     */
    private void initUserRequestManager() {
        // Gson picks the BaseField subclass named by each object's type value, e.g. TEXT gives
        // TextField; a new field kind needs its own registration here.
        TypeAdapterFactory arrayAdapterFactory =
                RuntimeTypeAdapterFactory
                        .of(BaseField.class, "type")
                        .registerSubtype(CheckField.class, "BOOLEAN")
                        .registerSubtype(UrgentCheckField.class, "URGENT")
                        .registerSubtype(TextField.class, "TEXT")
                        .registerSubtype(ListField.class, "LIST")
                        .registerSubtype(AssetField.class, "ASSET");

        ArrayList<TypeAdapterFactory> typeAdapterFactories = new ArrayList<>();
        typeAdapterFactories.add(arrayAdapterFactory);

        mUserRequestManager = new UserRequestManager(mTorvaTorOkHttpClient, mBaseServerUrl, UserServerInterface.class, typeAdapterFactories);
    }

    /**
     * Inits the ticketRequestManager instance used to make requests with the server.
     */
    private void initTicketRequestManager() {
        ArrayList<TypeAdapterFactory> arrayAdapters = new ArrayList<>();
        arrayAdapters.add(ParseUtils.getCustomFieldsFactory());

        mTicketRequestManager = new TicketRequestManager(mTorvaTorOkHttpClient, mBaseServerUrl, arrayAdapters);
    }

    /**
     * Inits the knowledgeRequestManager instance used to make requests with the server.
     */
    @SuppressWarnings("unchecked")
    protected void initKnowledgeRequestManager() {
        // Raw list, which is why the unchecked warning is suppressed.
        ArrayList arrayAdapters = new ArrayList<>();
        arrayAdapters.add(ParseUtils.getKnowledgeEntityFactory());
        arrayAdapters.add(ParseUtils.getCustomFieldsFactory());
        mKnowledgeRequestManager = new KnowledgeRequestManager(mTorvaTorOkHttpClient, mBaseServerUrl, KnowledgeInterface.class, arrayAdapters);
    }

    /**
     * Inits the HttpClient used to make requests with the server.
     */
    private void initTorvaTorHttpClient() {
        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
        if (DEBUG_EXTRA_LOGS) {
            httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        }

        // 120 s for both connect and read; the write timeout keeps OkHttp's default.
        OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder().connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .connectionPool(getConnectionPool());
        // Application interceptors run in the order added: base headers first, then auth, then logging.
        httpClientBuilder.addInterceptor(new BaseHeadersInterceptor())
                .addInterceptor(new AuthInterceptor())
                .addInterceptor(httpLoggingInterceptor);
        mTorvaTorOkHttpClient = httpClientBuilder.build();
    }

    /**
     * Builds the ConnectionPool which keeps connections in a pool so that they can be reused later.
     * The keep-alive duration and the number of idle connections are taken from the system properties when set.
     *
     * @return OkHttp ConnectionPool
     */
    private static ConnectionPool getConnectionPool() {
        long keepAliveDuration;
        int maxIdleConnections;

        // Get time to keep connection alive
        String prop = System.getProperty("http.keepAliveDuration");

        if (prop != null) {
            // The property is read as milliseconds. A non-numeric value throws
            // NumberFormatException, which escapes from the RequestManager constructor.
            keepAliveDuration = Long.parseLong(prop);
        } else {
            keepAliveDuration = DEFAULT_CONNECTION_KEEP_ALIVE_DURATION_MS;
        }

        // and the number of idle connections
        prop = System.getProperty("http.maxConnections");

        if (prop != null) {
            // Caps idle connections kept in the pool, not the number of active ones.
            maxIdleConnections = Integer.parseInt(prop);
        } else {
            maxIdleConnections = MAX_IDLE_CONNECTIONS_IN_CONNECTION_POOL;
        }

        return new ConnectionPool(maxIdleConnections, keepAliveDuration, TimeUnit.MILLISECONDS);
    }

    public KnowledgeRequestManager getKnowledgeRequestManager() {
        return mKnowledgeRequestManager;
    }

    public UserRequestManager getUserRequestManager() {
        return mUserRequestManager;
    }

    public TicketRequestManager getTicketRequestManager() {
        return mTicketRequestManager;
    }

    /**
     * Set the login session listener on the user and ticket request managers.
     *
     * @param listener the listener.
     */
    public void setLoginSessionExpiredListener(AbsRequestManager.IOnLoginSessionExpiredListener listener) {
        // Only the user and ticket managers get the listener; the knowledge manager does not.
        mUserRequestManager.setOnLoginSessionExpiredListener(listener);
        mTicketRequestManager.setOnLoginSessionExpiredListener(listener);
    }

}
