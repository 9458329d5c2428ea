/*
 * Errback that recovers from an expired auth token. It refreshes the token through the
 * authentication manager, stores the new tokens on the client, and reruns the stored Callable,
 * returning that chain in place of the failure. Any other error is rethrown unchanged.
 */
package com.renvevex.lime.hlsdk.models.galdr;

import com.renvevex.libballyhooj.deferred.Callback;
import com.renvevex.libballyhooj.deferred.Deferred;
import com.renvevex.libballyhooj.deferred.Errback;
import com.renvevex.libballyhooj.exceptions.BallyhooExceptionDB;
import com.renvevex.lime.hlsdk.models.UserInterface;

import java.util.concurrent.Callable;

import timber.log.Timber;

class RetryErrback implements Errback {
    private final HLGaldrClient hlGaldrClient;
    private final Callable<Deferred> callable;
    private final UserInterface user;

    RetryErrback(HLGaldrClient hlGaldrClient, Callable<Deferred> callable, UserInterface user) {
        this.hlGaldrClient = hlGaldrClient;
        this.callable = callable;
        this.user = user;
    }

    @Override
    public Object eb(Throwable exc) throws Exception {
        if (BallyhooExceptionDB.isAuthTokenExpiredException(exc)) {
            Timber.d("Token needs to be refreshed.");
            // The user's auth token goes into the first argument of refreshUserToken. If a refresh
            // is impossible, refreshUserToken itself posts a LogoutEvent.
            Deferred refreshTokenD = hlGaldrClient.getAuthenticationManager().refreshUserToken(user.getAuthToken(), user.getRefreshToken());
            refreshTokenD.addCallback(new Callback<Object[]>() {
                @Override
                public Object cb(Object[] result) throws Exception {
                    Timber.d("Trying again with a fresh token.");
                    // Tokens are updated before callable.call() so the rerun uses the fresh token;
                    // the Deferred returned by call() becomes this chain's result.
                    hlGaldrClient.updateTokens(result, RetryErrback.this.user.getRefreshToken());
                    //now refire our connection using refreshed token
                    return callable.call();
                }
            });
            refreshTokenD.addErrback(new Errback() {
                @Override
                public Object eb(Throwable exc) throws Exception {
                    Timber.e(exc, "refreshing token failed");
                    // The refresh error is logged and rethrown, so the returned chain fails with
                    // it.
                    throw (Exception) exc;
                }
            });
            return refreshTokenD;
        } else {
            throw (Exception) exc;
        }
    }
}
