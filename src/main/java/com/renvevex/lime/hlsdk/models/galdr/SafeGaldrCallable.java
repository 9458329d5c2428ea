/*
 * Guards a Callable that produces a Deferred. call() returns a failed Deferred from raiseError
 * when the user has no auth token, or when anonymous users are blocked and the user is anonymous.
 * Otherwise it runs the callable and attaches a RetryErrback, so a token-expiry failure leads to a
 * refresh and a rerun of the same callable.
 */
package com.renvevex.lime.hlsdk.models.galdr;

import android.text.TextUtils;

import com.renvevex.libballyhooj.deferred.Deferred;
import com.renvevex.lime.hlsdk.models.UserInterface;

import java.util.concurrent.Callable;

import timber.log.Timber;

class SafeGaldrCallable implements Callable<Deferred> {

    Callable<Deferred> callable;
    boolean blockAnonymous;
    private final HLGaldrClient hlGaldrClient;
    private final UserInterface user;

    SafeGaldrCallable(HLGaldrClient hlGaldrClient, Callable<Deferred> callable, UserInterface user) {
        // The shorter constructor leaves anonymous users allowed.
        this(hlGaldrClient, callable, user, false);
    }

    SafeGaldrCallable(HLGaldrClient hlGaldrClient, Callable<Deferred> callable,
                      UserInterface user, boolean blockAnonymous) {
        this.hlGaldrClient = hlGaldrClient;
        this.callable = callable;
        this.blockAnonymous = blockAnonymous;
        this.user = user;
    }

    @Override
    public Deferred call() {
        // An empty token fails here only when a Galdr client exists to raise the error.
        if (TextUtils.isEmpty(user.getAuthToken())
                && hlGaldrClient.getGaldrClient() != null) {
            Timber.d("andr-1336 no auth token!");
            return hlGaldrClient.getGaldrClient().raiseError(new Exception("user doesn't exist"));
        }

        if (blockAnonymous && user.isAnonymous()) {
            Timber.d("Anonymous can't use this");
            return hlGaldrClient.getGaldrClient().raiseError(
                    new Exception("Anonymous can't use this"));
        }

        Deferred d;
        try {
            d = callable.call();
            // The retry path calls the inner callable directly, so the rerun skips the token and
            // anonymous checks above.
            d.addErrback(new RetryErrback(hlGaldrClient, new Callable<Deferred>() {
                @Override
                public Deferred call() throws Exception {
                    return callable.call();
                }
            }, user));
        } catch (Exception e) {
            e.printStackTrace();
            // An exception thrown by the callable is turned into a failed deferred carrying
            // that exception.
            return hlGaldrClient.getGaldrClient().raiseError(e);
        }
        return d;
    }
}
