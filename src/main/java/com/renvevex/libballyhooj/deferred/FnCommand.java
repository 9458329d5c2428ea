/*
 * Runs any block on the given executor and returns a Deferred settled with its result or
 * exception.
 */
package com.renvevex.libballyhooj.deferred;

import java.util.concurrent.ExecutorService;

public class FnCommand<T> extends Command<T> {
    public FnCommand(ExecutorService executorService) {
        super(executorService);
    }

    public Deferred execute(BasicBlock<T> block) {
        return runInBackground(block);
    }
}
