package com.renvevex.libballyhooj.deferred;

import java.util.concurrent.ExecutorService;

import org.jdeferred2.Promise;
import org.jdeferred2.android.AndroidDeferredManager;
import org.jdeferred2.android.DeferredAsyncTask;

/**
 * Runs a block on the given executor and forwards the outcome to a Deferred.
 */
class Command<T> {
    private AndroidDeferredManager mDeferredManager;

    Command(ExecutorService executorService) {
        mDeferredManager = new AndroidDeferredManager(executorService);
    }

    Deferred runInBackground(BasicBlock<T> block) {
        Deferred deferred = new Deferred();

        Promise<T,Throwable,Void> promise = mDeferredManager.when(new ChainedAsyncTask(block));
        // Success resolves the returned Deferred, and any throwable rejects it.
        promise.then(deferred::resolve, deferred::reject);
        return deferred;
    }

    private static class ChainedAsyncTask<T> extends DeferredAsyncTask<Void, Void, T> {

        // Held strongly: nothing else holds the block until the task runs, so a weak reference let a
        // garbage collection drop a server call before it was sent.
        BasicBlock<T> block;

        ChainedAsyncTask(BasicBlock<T> block) {
            this.block = block;
        }

        @Override
        protected T doInBackgroundSafe(Void... voids) throws Exception {
            if (block != null) {
                return block.run();
            }

            throw new Exception("Failed to execute command.");
        }
    }
}
