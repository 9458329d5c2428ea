package com.talsatra.common.persistence;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.talsatra.common.utils.Log;

import java.lang.ref.WeakReference;

/**
 * A helper class to help make handling asynchronous {@link ContentResolver}
 * queries easier.
 * <p/>
 * Unlike {@link AsyncTask}, this class is not intended to encapsulate the
 * entire task of performing a query in the background, it is instead meant to
 * be used to asynchronously initiate a number of queries and then handle the
 * results whenever they may arrive, hopefully in the order originally requested.
 * <p/>
 * This class will ensure that all access to the ContentResolver is performed
 * on the same thread that the handler is attached to. {@link ContentProvider}
 * instances do not need to be thread-safe, and making all access go through this
 * class avoids having to make them thread-safe.
 * <p>
 * Note that this class also isolate the {@link ContentResolver} (which may be
 * from a remote process depending on how the URI is constructed) from the caller
 * (usually the UI thread), this allows the caller to design UI in such a way that
 * even a badly-behaved provider will not be able to directly cause ANR.
 */
public abstract class AsyncQueryHandler extends Handler {

    private static final String TAG = "AsyncQueryHandler";
    /**
     * These operation codes are carried in Message.arg1. They must stay distinct and must match
     * the cases in both handleMessage methods.
     */
    private static final int EVENT_ARG_QUERY = 1;
    private static final int EVENT_ARG_INSERT = 2;
    private static final int EVENT_ARG_UPDATE = 3;
    private static final int EVENT_ARG_DELETE = 4;
    private static final int EVENT_ARG_BULK_INSERT = 5;

    /**
     * The looper we use for this handler to perform queries and
     * updates. This could be the main looper, but we don't want
     * to block that.
     */
    private static Looper sLooper;

    /** A reference to the ContentResolver */
    private final WeakReference<ContentResolver> mResolver;

    private Handler mWorkerThreadHandler;

    /**
     * Handler class that gets messages and executes them in the background thread.
     */
    protected class WorkerHandler extends Handler {
        public WorkerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                final ContentResolver resolver = mResolver.get();
                // If the resolver has been garbage collected, the message is dropped without a log
                // and no callback follows.
                if (resolver == null || msg == null) return;
                WorkerArgs args = (WorkerArgs) msg.obj;

                // The caller's token travels in what and the operation type in arg1. Any int can
                // therefore be a token without clashing with the event codes.
                int token = msg.what;

                switch (msg.arg1) {
                    case EVENT_ARG_QUERY:
                        Cursor cursor;
                        try {
                            cursor = resolver.query(args.uri, args.projection, args.selection,
                                    args.selectionArgs, args.orderBy);
                            // Calling getCount() causes the cursor window to be filled,
                            // which will make the first access on the main thread a lot faster
                            if (cursor != null) {
                                cursor.getCount();
                            }
                        } catch (Exception e) {
                            // A failed query is still reported. onQueryComplete receives a null
                            // cursor, the same value it gets when the provider itself returns
                            // null.
                            Log.e(TAG, "handleMessage() called with: msg = [" + msg + "]", e);
                            cursor = null;
                        }
                        args.result = cursor;
                        break;

                    case EVENT_ARG_INSERT:
                        args.result = resolver.insert(args.uri, args.values[0]);
                        break;

                    case EVENT_ARG_UPDATE:
                        args.result = resolver.update(args.uri, args.values[0], args.selection,
                                args.selectionArgs);
                        break;

                    case EVENT_ARG_DELETE:
                        args.result = resolver.delete(args.uri, args.selection, args.selectionArgs);
                        break;

                    case EVENT_ARG_BULK_INSERT:
                        args.result = resolver.bulkInsert(args.uri, args.values);
                        break;
                }

                // passing the original token value back to the caller
                // on top of the event values in arg1.
                // The same WorkerArgs goes back, now holding the result. That is a Cursor for a
                // query, a Uri for an insert, and an Integer count for update, delete and bulk
                // insert.
                reply(args, token, msg.arg1);
            } catch (Exception e) {
                Log.e(TAG, "AsyncQueryHandler.WorkerHandler.handleMessage(), msg = [" + msg.toString() + "], " +
                        "failed handling db operation!", e);
                // A failed write is still reported: a null Uri for an insert, a count of 0 otherwise.
                if (msg != null && msg.obj instanceof WorkerArgs && msg.arg1 != EVENT_ARG_QUERY) {
                    WorkerArgs failedArgs = (WorkerArgs) msg.obj;
                    failedArgs.result = msg.arg1 == EVENT_ARG_INSERT ? null : Integer.valueOf(0);
                    reply(failedArgs, msg.what, msg.arg1);
                }
            }

        }

        private void reply(WorkerArgs args, int token, int event) {
            Message reply = args.handler.obtainMessage(token);
            reply.obj = args;
            reply.arg1 = event;
            reply.sendToTarget();
        }
    }

    /**
     * This is called from the constructor. An override therefore runs before the subclass's own
     * field initializers and constructor body, and must not depend on subclass fields.
     */
    protected Handler createHandler(Looper looper) {
        return new WorkerHandler(looper);
    }

    /**
     * Create a new asynchronous query handler.
     *
     * @param cr The {@link ContentResolver} to use for the queries. Generally
     * obtained from {@link android.content.Context#getContentResolver()}.
     */
    public AsyncQueryHandler(ContentResolver cr) {
        // Results come back on the main looper whichever thread builds the handler, so every
        // completion callback runs on the main thread.
        super(Looper.getMainLooper());
        mResolver = new WeakReference<>(cr);

        // One worker thread and looper serve every instance in the process. The class lock stops
        // two constructors running at once from each starting a thread. Nothing here ever quits
        // that thread. Operations from all instances run one at a time in the order queued, so a
        // slow provider call delays every other one.
        synchronized (AsyncQueryHandler.class) {
            if (sLooper == null) {
                HandlerThread thread = new HandlerThread("AsyncQueryWorker");
                thread.start();

                // getLooper blocks until the new thread has prepared its looper, so sLooper is
                // never left null after this.
                sLooper = thread.getLooper();
            }
        }

        mWorkerThreadHandler = createHandler(sLooper);
    }

    /**
     * Begin an asynchronous query.
     *
     * @param token A token passed into {@link #onQueryComplete} to identify
     *            the query.
     * @param cookie An object that gets passed into {@link #onQueryComplete}
     * @param uri The URI to query. This will be passed directly to
     * {@link ContentResolver#query}.
     * @param projection A list of which columns to return. This will be passed
     * directly to {@link ContentResolver#query}.
     * @param selection A filter declaring which rows to return, formatted as an
     * SQL WHERE clause (excluding the WHERE itself). This will be passed
     * directly to {@link ContentResolver#query}.
     * @param selectionArgs You may include ?s in selection, which will be
     *      replaced by the values from selectionArgs, in order that they
     *      appear in the selection. The values will be bound as Strings.
     * @param orderBy How to order the rows, formatted as an SQL ORDER BY
     * clause (excluding the ORDER BY itself). This will be passed directly
     * to {@link ContentResolver#query}.
     */
    public void startQuery(int token, Object cookie, Uri uri,
            String[] projection, String selection, String[] selectionArgs,
            String orderBy) {
        // Use the token as what so cancelOperation works properly
        Message msg = mWorkerThreadHandler.obtainMessage(token);
        msg.arg1 = EVENT_ARG_QUERY;

        WorkerArgs args = new WorkerArgs();
        args.handler = this;
        args.uri = uri;
        args.projection = projection;
        args.selection = selection;
        args.selectionArgs = selectionArgs;
        args.orderBy = orderBy;
        args.cookie = cookie;
        msg.obj = args;

        mWorkerThreadHandler.sendMessage(msg);
    }

    /**
     * Attempts to cancel an operation that has not already started. This is
     * guaranteed to stop the operation before it is started.
     *
     * @param token The token representing the operation to be cancelled.
     */
    public final void cancelOperation(int token) {
        // This removes only messages still queued for this instance's worker handler. It cancels
        // every pending operation with this token, whatever its type. It does not stop an
        // operation already running, or a result already posted back to the main thread.
        mWorkerThreadHandler.removeMessages(token);
    }

    /**
     * Begin an asynchronous insert.
     *
     * @param token A token passed into {@link #onInsertComplete} to identify
     *            the insert.
     * @param cookie An object that gets passed into {@link #onInsertComplete}
     * @param uri The URI to insert into. This will be passed directly to
     * {@link ContentResolver#insert(Uri, ContentValues)}.
     * @param initialValues The initial ContentValues for the insert. See
     * {@link ContentResolver#insert(Uri, ContentValues)} for more information.
     */
    public final void startInsert(int token, Object cookie, Uri uri,
            ContentValues initialValues) {
        Message msg = mWorkerThreadHandler.obtainMessage(token);
        msg.arg1 = EVENT_ARG_INSERT;

        WorkerArgs args = new WorkerArgs();
        args.handler = this;
        args.uri = uri;
        args.cookie = cookie;
        // A single ContentValues is wrapped in a one-element array, and the worker reads values[0]
        // for insert and update.
        args.values = new ContentValues[1];
        args.values[0] = initialValues;
        msg.obj = args;

        mWorkerThreadHandler.sendMessage(msg);
    }


    /**
     * Begin an asynchronous bulk-insert.
     *
     * @param token A token passed into {@link #onBulkInsertComplete} to identify
     *            the insert.
     * @param cookie An object that gets passed into {@link #onBulkInsertComplete}
     * @param uri The URI to insert into. This will be passed directly to
     * {@link ContentResolver#bulkInsert(Uri, ContentValues[])}.
     * @param initialValues Array of ContentValues initial values to be populated on insert.
     * See {@link ContentResolver#bulkInsert(Uri, ContentValues[])} for more information.
     */
    public final void startBulkInsert(int token, Object cookie, Uri uri,
                                      ContentValues[] initialValues) {
        Message msg = mWorkerThreadHandler.obtainMessage(token);
        msg.arg1 = EVENT_ARG_BULK_INSERT;

        WorkerArgs args = new WorkerArgs();
        args.handler = this;
        args.uri = uri;
        args.cookie = cookie;
        // The caller's array is stored without copying. Changes made to it before the worker runs
        // alter what gets inserted.
        args.values = initialValues;
        msg.obj = args;

        mWorkerThreadHandler.sendMessage(msg);
    }

    /**
     * Begin an asynchronous update.
     *
     * @param token A token passed into {@link #onUpdateComplete} to identify
     *            the update.
     * @param cookie An object that gets passed into {@link #onUpdateComplete}
     * @param uri The URI to update. This will be passed directly to
     * {@link ContentResolver#update(Uri, ContentValues, String, String[])}.
     * @param values The ContentValues to apply to the row or rows matched by the where clause.
     * See {@link ContentResolver#update(Uri, ContentValues, String, String[])} for more information.
     * @param selection A filter to apply to rows before updating, formatted as an SQL WHERE clause
     * (excluding the WHERE itself).
     * See {@link ContentResolver#update(Uri, ContentValues, String, String[])} for more information.
     * @param selectionArgs You may include ?s in selection, which will be replaced by the values
     * from selectionArgs, in order that they appear in the selection.
     * See {@link ContentResolver#update(Uri, ContentValues, String, String[])} for more information.
     */
    public final void startUpdate(int token, Object cookie, Uri uri, ContentValues values,
            String selection, String[] selectionArgs) {
        Message msg = mWorkerThreadHandler.obtainMessage(token);
        msg.arg1 = EVENT_ARG_UPDATE;

        WorkerArgs args = new WorkerArgs();
        args.handler = this;
        args.uri = uri;
        args.cookie = cookie;
        args.values = new ContentValues[1];
        args.values[0] = values;
        args.selection = selection;
        args.selectionArgs = selectionArgs;
        msg.obj = args;

        mWorkerThreadHandler.sendMessage(msg);
    }

    /**
     * Begin an asynchronous delete.
     *
     * @param token A token passed into {@link #onDeleteComplete} to identify
     *            the delete.
     * @param cookie An object that gets passed into {@link #onDeleteComplete}
     * @param uri The URI to delete from. This will be passed directly to
     *  {@link ContentResolver#delete(Uri, String, String[]) ContentResolver.delete(Uri, String, String[])}.
     * @param selection A filter to apply to rows before deleting, formatted as an SQL WHERE clause
     * (excluding the WHERE itself). This will be passed directly to
     * {@link ContentResolver#delete(Uri, String, String[])}.
     * @param selectionArgs You may include ?s in selection, which will be replaced by the values
     * from "selectionArgs, in order that they appear in the selection. The values will be bound
     * as Strings. This will be passed directly to {@link ContentResolver#delete(Uri, String, String[])}.
     */
    public final void startDelete(int token, Object cookie, Uri uri,
            String selection, String[] selectionArgs) {
        Message msg = mWorkerThreadHandler.obtainMessage(token);
        msg.arg1 = EVENT_ARG_DELETE;

        WorkerArgs args = new WorkerArgs();
        args.handler = this;
        args.uri = uri;
        args.cookie = cookie;
        args.selection = selection;
        args.selectionArgs = selectionArgs;
        msg.obj = args;

        mWorkerThreadHandler.sendMessage(msg);
    }


    /**
     * Called when an asynchronous query is completed.
     *
     * @param token the token to identify the query, passed in from
     *        {@link #startQuery}.
     * @param cookie the cookie object passed in from {@link #startQuery}.
     * @param cursor The cursor holding the results from the query.
     */
    protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
    }

    /**
     * Called when an asynchronous insert is completed.
     *
     * @param token the token to identify the insert, passed in from
     *        {@link #startInsert(int, Object, Uri, ContentValues)}.
     * @param cookie the cookie object that's passed in from
     *        {@link #startInsert(int, Object, Uri, ContentValues)}.
     * @param uri the URL of the newly created row returned by
     *        {@link ContentResolver#insert(Uri, ContentValues)}
     */
    protected void onInsertComplete(int token, Object cookie, Uri uri) {
    }

    /**
     * Called when an asynchronous update is completed.
     *
     * @param token the token to identify the update, passed in from
     *        {@link #startUpdate(int, Object, Uri, ContentValues, String, String[])}.
     * @param cookie the cookie object that's passed in from
     *        {@link #startUpdate(int, Object, Uri, ContentValues, String, String[])}.
     * @param result the result returned by
     *               {@link ContentResolver#update(Uri, ContentValues, String, String[])}
     */
    protected void onUpdateComplete(int token, Object cookie, int result) {
    }

    /**
     * Called when an asynchronous delete is completed.
     *
     * @param token the token to identify the delete, passed in from
     *        {@link #startDelete(int, Object, Uri, String, String[])}.
     * @param cookie the cookie object that's passed in from
     *        {@link #startDelete(int, Object, Uri, String, String[])}.
     * @param result the result returned by
     *               {@link ContentResolver#delete(Uri, String, String[])}
     */
    protected void onDeleteComplete(int token, Object cookie, int result) {
    }

    /**
     * Called on the main thread for a startBulkInsert call, with the row count returned by
     * ContentResolver.bulkInsert.
     */
    protected void onBulkInsertComplete(int token, Object cookie, int result) {
    }

    /**
     * Receives the results from the worker thread and dispatches them to the
     * matching completion callback.
     */
    @Override
    public void handleMessage(Message msg) {
        // This runs on the main thread. An arg1 outside the five event codes is ignored and no
        // callback runs.
        WorkerArgs args = (WorkerArgs) msg.obj;

        int token = msg.what;
        int event = msg.arg1;

        // pass token back to caller on each callback.
        switch (event) {
            case EVENT_ARG_QUERY:
                // The default onQueryComplete ignores the cursor. An override that receives it is
                // responsible for closing it.
                onQueryComplete(token, args.cookie, (Cursor) args.result);
                break;

            case EVENT_ARG_INSERT:
                onInsertComplete(token, args.cookie, (Uri) args.result);
                break;

            case EVENT_ARG_UPDATE:
                onUpdateComplete(token, args.cookie, (Integer) args.result);
                break;

            case EVENT_ARG_DELETE:
                onDeleteComplete(token, args.cookie, (Integer) args.result);
                break;

            case EVENT_ARG_BULK_INSERT:
                onBulkInsertComplete(token, args.cookie, (Integer) args.result);
                break;

        }
    }

    /**
     * Simple holder class where we store the params we need for the asynch call.
     * We put this into the message we send to the async call to minimize
     * per ayncQuery allocation.
     */
    protected static final class WorkerArgs {
        /**
         * The handler the reply is posted to, set to the AsyncQueryHandler that started the
         * operation.
         */
        public Handler handler;
        public Uri uri;
        public String[] projection;
        public String selection;
        public String[] selectionArgs;
        public String orderBy;
        public Object result;
        public Object cookie;
        public ContentValues[] values;
    }

}
