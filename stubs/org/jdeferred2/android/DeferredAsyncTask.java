/* Stand-in for jdeferred-android (org.jdeferred2.android), which no registry here serves: an
   AsyncTask whose outcome settles a promise of the served jdeferred-core on the main thread. */
package org.jdeferred2.android;

import android.os.AsyncTask;

import org.jdeferred2.Promise;
import org.jdeferred2.impl.DeferredObject;

public abstract class DeferredAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    private final DeferredObject<Result, Throwable, Progress> deferred = new DeferredObject<>();
    private Throwable failure;

    protected abstract Result doInBackgroundSafe(Params... params) throws Exception;

    @Override
    protected final Result doInBackground(Params... params) {
        try {
            return doInBackgroundSafe(params);
        } catch (Throwable t) {
            failure = t;
            return null;
        }
    }

    @Override
    protected final void onPostExecute(Result result) {
        if (failure != null) {
            deferred.reject(failure);
        } else {
            deferred.resolve(result);
        }
    }

    public Promise<Result, Throwable, Progress> promise() {
        return deferred.promise();
    }
}
