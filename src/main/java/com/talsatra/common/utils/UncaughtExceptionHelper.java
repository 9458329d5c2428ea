package com.talsatra.common.utils;

/**
 * This class takes a listener which will be invoked when any thread
 * throws an un-caught exception.
 *
 * The listener operates on the same thread on which the exception was thrown.
 */
public class UncaughtExceptionHelper {
    private static final String LOG_TAG = "UncaughtExceptionHelper";

    private Thread.UncaughtExceptionHandler mUncaughtExceptionHandler;
    private Thread.UncaughtExceptionHandler mOldUncaughtExceptionHandler = null;
    private OnUncaughtExceptionThrownListener mListener;

    public UncaughtExceptionHelper(OnUncaughtExceptionThrownListener listener) {
        this.mListener = listener;

        // The handler is built once, so init() always installs this same instance.
        this.mUncaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                // Call our listener
                UncaughtExceptionHelper.this.mListener.OnUncaughtExceptionThrown(e);

                // Call the previous handler
                if (UncaughtExceptionHelper.this.mOldUncaughtExceptionHandler != null) {
                    UncaughtExceptionHelper.this.mOldUncaughtExceptionHandler.uncaughtException(thread, e);
                }
            }
        };
    }

    /**
     * Installs our {@link Thread.UncaughtExceptionHandler} as the default one. The previous
     * {@link Thread.UncaughtExceptionHandler} is cached and still called after our listener.
     *
     * If you call this method without calling clear(), you'll end up stacking
     * handlers.
     */
    public void init() {
        mOldUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(mUncaughtExceptionHandler);
    }

    /**
     * Restores the {@link Thread.UncaughtExceptionHandler} which was cached by
     * the last init() call.
     */
    public void clear() {
        // Without a prior init(), or on a second clear(), this installs null and removes any
        // default handler.
        Thread.setDefaultUncaughtExceptionHandler(mOldUncaughtExceptionHandler);
        mOldUncaughtExceptionHandler = null;
    }

    public interface OnUncaughtExceptionThrownListener {
        /**
         * Called on the thread that threw, before any previous handler.
         */
        void OnUncaughtExceptionThrown(Throwable throwable);
    }

    /**
     * Deliberately crashes the app with a NullPointerException.
     */
    public static void crashAppNow() {
        Log.d(LOG_TAG, "crashApp() ");
        //noinspection ConstantConditions
        Integer crash = null;
        //noinspection ConstantConditions
        crash.toString();
    }
}
