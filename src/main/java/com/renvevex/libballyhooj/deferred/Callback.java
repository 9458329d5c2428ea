/*
 * Done handler whose cb result Deferred chains; onDone does nothing.
 */
package com.renvevex.libballyhooj.deferred;

import org.jdeferred2.DoneCallback;

public interface Callback<T> extends DoneCallback<T> {
    Object cb(T t) throws Exception;

    @Override
    default void onDone(T t) { }
}
