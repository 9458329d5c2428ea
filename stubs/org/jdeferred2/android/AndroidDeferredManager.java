/* Stand-in for jdeferred-android (org.jdeferred2.android), which no registry here serves: runs a
   DeferredAsyncTask on the manager's executor and hands back its promise. */
package org.jdeferred2.android;

import org.jdeferred2.Promise;
import org.jdeferred2.impl.DefaultDeferredManager;

import java.util.concurrent.ExecutorService;

public class AndroidDeferredManager extends DefaultDeferredManager {

    public AndroidDeferredManager(ExecutorService executorService) {
        super(executorService);
    }

    public <Progress, Result> Promise<Result, Throwable, Progress> when(DeferredAsyncTask<Void, Progress, Result> task) {
        task.executeOnExecutor(getExecutorService());
        return task.promise();
    }
}
