/*
 * Value-producing work that may throw, which Command runs in the background.
 */
package com.renvevex.libballyhooj.deferred;

public interface BasicBlock<T> {
    T run() throws Exception;
}
