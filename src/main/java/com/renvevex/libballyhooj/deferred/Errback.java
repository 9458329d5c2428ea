/*
 * Fail handler whose eb result Deferred chains onward; the inherited onFail does nothing.
 */
package com.renvevex.libballyhooj.deferred;

import org.jdeferred2.FailCallback;

public interface  Errback extends FailCallback<Throwable> {
    Object eb(Throwable throwable) throws Exception;

    @Override
    default void onFail(Throwable throwable) { }
}
