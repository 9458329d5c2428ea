/*
 * Serves one SQLite database to Android content resolvers, mapping each Uri to a table through the
 * Uri matcher and running query, insert, update, delete, bulk insert and batch calls against it.
 * Every operation gets the database through getDataBase, which rebuilds the helper when it is
 * missing or no longer user-aligned; a user switch event on the bus triggers the same rebuild.
 * Some string values in the selection or where parameters act as commands: raw SELECT and UPDATE
 * statements, transaction begin, success and end markers, and a drop of all matching database
 * files. Change notifications depend on an "update" query parameter whose default differs per
 * operation.
 */
package com.talsatra.common.persistence;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.talsatra.common.BaseTalsaTraApplication;
import com.talsatra.common.bus.FBEventBus;
import com.talsatra.common.bus.events.user.UserSwitchEvent;
import com.talsatra.common.managers.TalsatraSQLiteHelper;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeArSceneNodeTable;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeAssetArSceneTable;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeAssetTable;
import com.talsatra.common.utils.JavaUtils;
import com.talsatra.common.utils.Log;
import com.google.android.gms.common.util.CollectionUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

import javax.annotation.Nonnull;

import org.greenrobot.eventbus.Subscribe;

import timber.log.Timber;

public class TalsatraContentProvider extends ContentProvider {

    private static final String LOG_TAG = "TalsatraContentProvider";

    /**
     * These three markers are recognised only when passed as the whereClause of update(). Callers
     * send START_TRANSACTION, then TRANSACTION_SUCCESS, then END_TRANSACTION to control one SQLite
     * transaction on the shared database.
     */
    public static final String TRANSACTION_SUCCESS = "transaction_success";
    public static final String START_TRANSACTION = "start_transaction";
    public static final String END_TRANSACTION = "end_transaction";
    /**
     * Recognised only as the whereClause of delete(), where it wipes every matching database file
     * instead of deleting rows.
     */
    public static final String DROP_ALL = "drop_all";
    /**
     * Its five characters are stripped from sortOrder in query() to get the bare limit value.
     */
    private static final String SQL_LIMIT_CLAUSE = "LIMIT";

    protected final TalsatraUriMatcher mUriMatcher;
    /**
     * Set by the constructor, so getInstance returns null until the system has created the
     * provider, and returns the most recently constructed instance if more than one is built.
     */
    private static TalsatraContentProvider sInstance;

    /**
     * Replaced in getDataBase and cleared in dropAllDatabases, both synchronized, so the helper is
     * never swapped while another of those calls is running.
     */
    private TalsatraSQLiteHelper mDatabaseHelper;

    protected String getTableName(Uri uri) {
        return mUriMatcher.getTableName(uri);
    }

    @Override
    public String getType(Uri uri) {
        return mUriMatcher.getType(uri);
    }

    protected TalsatraUriMatcher getUriMatcher() {
        return TalsatraUriMatcher.getInstance();
    }

    public static TalsatraContentProvider getInstance() {
        return sInstance;
    }

    public TalsatraContentProvider() {
        sInstance = this;
        // getUriMatcher is overridable and runs here in the constructor, before any subclass field
        // initialisers, so an override must not depend on subclass state.
        mUriMatcher = getUriMatcher();
    }

    public static final boolean DEBUG_EXTRA_LOGS = false;

    @Override
    public boolean onCreate() {
        Log.d(LOG_TAG, "onCreate(), ");

        // Runs before the bus registration, so the holder exists before any user switch event can
        // reach this provider.
        initDbUpdateInfoHolder();

        FBEventBus.getBus().register(this);

        return true;
    }

    private synchronized SQLiteDatabase getDataBase() {
        // A helper that is no longer user-aligned is discarded and a new one built, so callers
        // always receive the database of the current user.
        if (mDatabaseHelper == null || !mDatabaseHelper.isUserAligned()) {
            mDatabaseHelper = new TalsatraSQLiteHelper(getContext());
            Timber.d("Created new DB handler instance: %s", mDatabaseHelper.getDatabaseName());

            // Each table in the initial list is notified so observers re-query against the newly
            // opened database instead of keeping rows from the previous one.
            for (Uri tableUri : DataBaseManager.getInitialTableList()) {
                ContentResolver contentResolver = getContentResolver();
                if (contentResolver != null) {
                    contentResolver.notifyChange(tableUri, null);
                }
            }
        }
        return mDatabaseHelper.getWritableDatabase();
    }

    protected void initDbUpdateInfoHolder() {
        DbUpdateInfoHolder.init(new DbUpdateInfoHolder());
    }

    @Subscribe
    public void onUserSwitchedEvent(UserSwitchEvent event) {
        Timber.d("onUserSwitchedEvent -> refresh DB instance and notify observers if any");
        getDataBase(); // this will create new DB instance for the current user and notify observers of the DB change
    }

    @Override
    public Cursor query(Uri uri, String[] projection,
                        String selection, String[] selectionArgs, String sortOrder) {

        //Step 1: check if we have raw query here:
        if (selection != null && selection.startsWith("SELECT ")) {
            // A selection beginning with "SELECT " is run as the entire statement; the uri,
            // projection and sortOrder are ignored, and selectionArgs bind its placeholders.
            return getDataBase().rawQuery(selection, selectionArgs);
        }
        // Step 2: check if we have the "cross fingers" case
        if (projection != null && projection.length == 1 && projection[0].startsWith("substr")) {
            Log.d(LOG_TAG, "query cross fingers");
            final String tableName = getTableName(uri);
            // A single projection starting with "substr" is used as a column expression in a
            // hand-built statement; sortOrder is ignored on this path.
            String raw = "SELECT " + projection[0] + " FROM " + tableName;
            if (!TextUtils.isEmpty(selection)) {
                raw += " WHERE " + selection;
            }

            return getDataBase().rawQuery(raw, selectionArgs);
        }

        //Step 3: just go with the most generic method:
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(getTableName(uri));
        // in case we have a "LIMIT" clause on the sortOrder param
        if (sortOrder != null && sortOrder.toUpperCase(Locale.ENGLISH).startsWith(SQL_LIMIT_CLAUSE)) {
            // A sortOrder such as "LIMIT 10" is matched case-insensitively and passed as the
            // limit: substring(5) drops the five letters and trim() leaves "10". No ORDER BY is
            // applied in that case.
            return queryBuilder.query(getDataBase(), projection, selection, selectionArgs, null, null, null, sortOrder.substring(5).trim());
        }
        return queryBuilder.query(getDataBase(), projection, selection, selectionArgs, null, null, sortOrder);
    }


    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // CONFLICT_REPLACE deletes any row that clashes on a unique constraint and inserts the new
        // one, so re-inserting a known key acts as an overwrite and returns a new row id.
        final long id = getDataBase().insertWithOnConflict(getTableName(uri), null, values, SQLiteDatabase.CONFLICT_REPLACE);

        // insertWithOnConflict returns -1 on failure, so a null return tells the caller nothing
        // was written.
        if (id > 0) {
            Uri retUri = ContentUris.withAppendedId(uri, id);
            String updateParam = uri.getQueryParameter("update");
            // Unlike delete and bulkInsert, insert notifies only when "update" is exactly the
            // lowercase string "true"; a missing parameter means no notification.
            boolean shouldUpdate = updateParam != null ? updateParam.equals(String.valueOf(true)) : false;

            if (shouldUpdate) {
                ContentResolver contentResolver = getContentResolver();
                if (contentResolver != null) {
                    contentResolver.notifyChange(uri, null);

                }
            }
            return retUri;
        }
        return null;
    }

    @Override
    public int delete(Uri uri, String whereClause, String[] whereArgs) {
        // DROP_ALL returns 0 without touching the uri's table and without sending any change
        // notification.
        if (DROP_ALL.equals(whereClause)) {
            dropAllDatabases();
            return 0;
        }
        final String tableName = getTableName(uri);
        final int count = getDataBase().delete(tableName, whereClause, whereArgs);

        String updateParam = uri.getQueryParameter("update");
        // A missing or empty "update" parameter means notify; any other value notifies only if
        // Boolean.parseBoolean accepts it, so "TRUE" also works here.
        boolean toUpdate = TextUtils.isEmpty(updateParam) || Boolean.parseBoolean(updateParam);
        // A null whereClause notifies even when the reported count is 0, so clearing a whole table
        // always reaches observers.
        if ((count > 0 || whereClause == null) && toUpdate && getContext() != null) {
            ContentResolver contentResolver = getContentResolver();
            if (contentResolver != null) {
                contentResolver.notifyChange(uri, null);
            }
        }
        return count;
    }

    /**
     * Physically drop the DB we're currently using + any other Talsatra DB we find under our Application context
     */
    private synchronized void dropAllDatabases() {
        Timber.d("dropAllDatabases()");
        // The database is opened through getDataBase before being closed, so the current user's
        // database file is released before its file is deleted.
        getDataBase().close();

        mDatabaseHelper = null; // destroy DB helper instance as it holds a ref. to the current DB

        //delete all DB files that are related to TalsaTra:
        File databasesDir = new File(BaseTalsaTraApplication.getContext().getFilesDir().getParent(), "databases");
        File[] dbs = databasesDir.listFiles();
        if (dbs != null) {
            for (File db : dbs) {
                if (db.getName().startsWith("com.talsatra_")) {
                    boolean success = db.delete();
                    Timber.d("%s drop success = %s", db.getName(), success);
                }
            }
        } else {
            Timber.e("No DB files found to drop");
        }
    }

    private ContentResolver getContentResolver() {
        return getContext() != null ? getContext().getContentResolver() : null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String whereClause, String[] whereArgs) {
        // check if we get an sqlite transaction:
        if (handleSqliteTransactions(whereClause)) {
            Log.d(LOG_TAG, "Transaction handled: " + whereClause);
            return 0;
        }
        int count = 0;
        // check if we get plain SQL queries:
        if (whereClause != null && whereClause.startsWith("UPDATE")) {
            // this call does not allow us to retrieve affected rows count
            getDataBase().execSQL(whereClause, whereArgs != null ? whereArgs : new Object[0]);
            count = 1;
        } else {
            // going with our regular update:
            final String tableName = getTableName(uri);
            count = getDataBase().update(tableName, values, whereClause, whereArgs);
        }

        String updateParam = uri.getQueryParameter("update");
        if (updateParam == null) {
            updateParam = "false";
        }

        // Notification also needs "update_constraint" to equal the first where argument. When the
        // parameter is absent it defaults to that argument and always matches; for example
        // update_constraint=abc with whereArgs[0]="xyz" blocks the notification while the update
        // itself still happens.
        String updateConstraint = uri.getQueryParameter("update_constraint");
        String selectionValue = "";
        if (whereArgs != null && whereArgs.length > 0) {
            selectionValue = whereArgs[0];
        }
        if (updateConstraint == null) {
            updateConstraint = selectionValue;
        }

        boolean shouldUpdateConstraint = JavaUtils.equals(updateConstraint, selectionValue);

        // A missing "update" parameter defaults to "false" here, so update notifies only on
        // explicit request.
        boolean update = updateParam.equals(String.valueOf(true));
        if (count > 0 && update && shouldUpdateConstraint) {
            ContentResolver cR = getContentResolver();
            if (cR != null) {
                cR.notifyChange(uri, null);
            }
        }
        return count;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        // values must not be null. The returned count is the input length, not the number of rows
        // actually written, because the ids from the inserts are ignored.
        final int numValues = values.length;
        for (ContentValues value : values) {
            // Each row is a separate CONFLICT_REPLACE insert; grouping them into one transaction
            // is up to the caller, for example through the transaction markers of update().
            getDataBase().insertWithOnConflict(getTableName(uri), null, value, SQLiteDatabase.CONFLICT_REPLACE);
        }
        if (numValues > 0) {
            // check if we need to update:
            String updateParam = uri.getQueryParameter("update");
            if (updateParam == null) {
                // Unlike insert and update, a missing "update" parameter defaults to notifying
                // once after all rows.
                updateParam = "true";
            }
            if (updateParam.equals(String.valueOf(true))) {
                ContentResolver contentResolver = getContentResolver();
                if (contentResolver != null) {
                    contentResolver.notifyChange(uri, null);
                }
            }
        }
        return numValues;
    }

    @Override
    public ContentProviderResult[] applyBatch(String authority, ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        // The base implementation applies each operation through this provider's own insert,
        // update and delete, which may notify on their own according to their "update" parameters;
        // the extra notifications below are then sent anyway.
        ContentProviderResult[] result = super.applyBatch(authority, operations);
        notifyOnBatch(operations);
        return result;
    }

    private void notifyOnBatch(ArrayList<ContentProviderOperation> operations) {
        // An empty or null list sends no notification after the batch.
        if (CollectionUtils.isEmpty(operations)) {
            return;
        }
        ContentResolver contentResolver = getContentResolver();
        HashSet<Uri> uris = getOperationUris(operations);

        if (contentResolver != null) {
            for (Uri uri : uris) {
                contentResolver.notifyChange(uri, null);
            }
        }
    }

    @Nonnull
    private HashSet<Uri> getOperationUris(ArrayList<ContentProviderOperation> operations) {
        // A HashSet collapses repeated uris, so a batch of many operations on one table notifies
        // that uri once.
        HashSet<Uri> uris = new HashSet<>();

        for (ContentProviderOperation operation : operations) {
            uris.add(operation.getUri());
        }
        return uris;
    }

    /**
     * Check for SQLite transaction action to handle
     *
     * @param action the where clause that may carry a transaction action
     * @return true if there was an action handled, false otherwise
     */
    private boolean handleSqliteTransactions(String action) {
        if (action == null) {
            return false;
        }
        boolean retValue = false;
        if (START_TRANSACTION.equals(action)) {
            retValue = true;
            getDataBase().beginTransaction();
        } else if (TRANSACTION_SUCCESS.equals(action)) {
            retValue = true;
            getDataBase().setTransactionSuccessful();
        } else if (END_TRANSACTION.equals(action)) {
            retValue = true;
            getDataBase().endTransaction();
        }
        return retValue;
    }

    /* #############################################################################
     *  HELPER METHODS:
     *
     * ####################################################################################
     */

    @Nonnull
    public ArrayList<TableColumn> getColumnsForAssetTable() {
        // Each column gets an index equal to its position in the list, 0 to 7 here, so the list
        // position and the assigned index always agree.
        ArrayList<TableColumn> columns = new ArrayList<>();
        columns.add(KnowledgeAssetTable.COLUMN_ID.setColumnIndex(0));
        columns.add(KnowledgeAssetTable.COLUMN_ITEM_ID.setColumnIndex(1));
        columns.add(KnowledgeAssetTable.COLUMN_ADDRESS.setColumnIndex(2));
        columns.add(KnowledgeAssetTable.COLUMN_LATITUDE.setColumnIndex(3));
        columns.add(KnowledgeAssetTable.COLUMN_LONGITUDE.setColumnIndex(4));
        columns.add(KnowledgeAssetTable.COLUMN_EXTERNAL_IDENTIFIER.setColumnIndex(5));
        columns.add(KnowledgeAssetTable.COLUMN_IMAGE_URL.setColumnIndex(6));
        columns.add(KnowledgeAssetTable.COLUMN_SCENES_UPDATE_TIME.setColumnIndex(7));
        return columns;
    }

    @Nonnull
    public ArrayList<TableColumn> getColumnsForArSceneTable() {
        // Same pattern as the asset table, with indices 0 to 13 in list order; the order here sets
        // each column's assigned index.
        ArrayList<TableColumn> columns = new ArrayList<>();
        columns.add(KnowledgeAssetArSceneTable.getCOLUMN_ID().setColumnIndex(0));
        columns.add(KnowledgeAssetArSceneTable.getCOLUMN_ITEM_ID().setColumnIndex(1));
        columns.add(KnowledgeAssetArSceneTable.getCOLUMN_URI().setColumnIndex(2));
        columns.add(KnowledgeAssetArSceneTable.getCOLUMN_CORE_SCENE_URL().setColumnIndex(3));
        columns.add(KnowledgeAssetArSceneTable.getCOLUMN_HEALTH_LEVEL().setColumnIndex(4));
        columns.add(KnowledgeAssetArSceneTable.getCOLUMN_HEALTH_STATUS().setColumnIndex(5));
        columns.add(KnowledgeAssetArSceneTable.getCOLUMN_QR_DATA().setColumnIndex(6));
        columns.add(KnowledgeAssetArSceneTable.getCOLUMN_QR_URL().setColumnIndex(7));
        columns.add(KnowledgeAssetArSceneTable.getCOLUMN_IMAGE_URL().setColumnIndex(8));
        columns.add(KnowledgeAssetArSceneTable.getCOLUMN_MOBILE_IDENTIFIER().setColumnIndex(9));
        columns.add(KnowledgeAssetArSceneTable.getCOLUMN_NODES_COUNT().setColumnIndex(10));
        columns.add(KnowledgeAssetArSceneTable.getCOLUMN_COMMENTS_COUNT().setColumnIndex(11));
        columns.add(KnowledgeAssetArSceneTable.getCOLUMN_MIGRATION_NEEDED().setColumnIndex(12));
        columns.add(KnowledgeAssetArSceneTable.getCOLUMN_ALERT().setColumnIndex(13));
        return columns;
    }

    @Nonnull
    public ArrayList<TableColumn> getColumnsForArSceneNodeTable() {
        // Indices 0 to 10 follow list order, as in the other two column helpers.
        ArrayList<TableColumn> columns = new ArrayList<>();
        columns.add(KnowledgeArSceneNodeTable.getCOLUMN_ID().setColumnIndex(0));
        columns.add(KnowledgeArSceneNodeTable.getCOLUMN_ITEM_ID().setColumnIndex(1));
        columns.add(KnowledgeArSceneNodeTable.getCOLUMN_HEALTH_LEVEL().setColumnIndex(2));
        columns.add(KnowledgeArSceneNodeTable.getCOLUMN_HEALTH_STATUS().setColumnIndex(3));
        columns.add(KnowledgeArSceneNodeTable.getCOLUMN_MOBILE_IDENTIFIER().setColumnIndex(4));
        columns.add(KnowledgeArSceneNodeTable.getCOLUMN_COLOR().setColumnIndex(5));
        columns.add(KnowledgeArSceneNodeTable.getCOLUMN_ASSET_PARENT().setColumnIndex(6));
        columns.add(KnowledgeArSceneNodeTable.getCOLUMN_URL().setColumnIndex(7));
        columns.add(KnowledgeArSceneNodeTable.getCOLUMN_ALERT().setColumnIndex(8));
        columns.add(KnowledgeArSceneNodeTable.getCOLUMN_COMMENTS_ID().setColumnIndex(9));
        columns.add(KnowledgeArSceneNodeTable.getCOLUMN_REALTIME_TAGS_IDS().setColumnIndex(10));
        return columns;
    }


}
