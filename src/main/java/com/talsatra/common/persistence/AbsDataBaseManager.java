/*
 * Base for stores backed by a content provider. Subclasses build selection strings with the
 * create* helpers and pass them to the protected insert, update, delete and query methods. Those
 * methods hand their work to mQueryHandler with a token and a cookie, and results return through
 * AsyncQueryHandlerImp to the four abstract on*Complete methods. The transaction markers, clear,
 * the count query and the increment helpers instead call a ContentResolver directly on the
 * caller's thread. Several of these put a command word or a full statement in the selection
 * argument, and bulk inserts put a flag in the URI, for the provider to interpret.
 */
package com.talsatra.common.persistence;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.talsatra.common.BaseTalsaTraApplication;
import com.talsatra.common.utils.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public abstract class AbsDataBaseManager {
    private static final String LOG_TAG = AbsDataBaseManager.class.getSimpleName();

    protected static final String SINGLE_ITEM_LIMIT = "LIMIT 1";

    private static final String VALUES_OPERATOR = "values";

    private final Uri[] mTables;
    /**
     * Runs the queued operations; it reports back to this manager only through a weak reference
     * (see AsyncQueryHandlerImp).
     */
    private final AsyncQueryHandler mQueryHandler;
    protected final ContentResolver mContentResolver;

    /**
     * Package-private, so only subclasses in this package can construct it; the query handler
     * shares mContentResolver.
     */
    AbsDataBaseManager(final Context context, final Uri... tables) {
        mTables = tables;
        mContentResolver = context.getContentResolver();
        mQueryHandler = new AsyncQueryHandlerImp(mContentResolver, this);
    }

    protected void registerToDbChanges(final Uri tickets, final ContentObserver contentObserver) {
        // notifyForDescendants is true, so the observer also fires for changes to any URI below
        // the given one, such as a row URI under a table URI.
        mContentResolver.registerContentObserver(tickets, true, contentObserver);
    }

    protected void unregisterToDbChanges(final ContentObserver contentObserver) {
        mContentResolver.unregisterContentObserver(contentObserver);
    }

    /**
     * Maps the entity to ContentValues and queues an insert with token 0 and no cookie; a null
     * entity is logged and dropped before reaching the mapper.
     */
    protected <T> void insertEntity(final DbEntityMapper<T, ?> ticketDbEntityMapper, final T ticket, Uri uri) {
        Log.d(LOG_TAG, "insertEntity(): " + "uri:" + uri);
        if (ticket == null) {
            Log.e(LOG_TAG, "insertEntity(): error - null entity. aborting.");
            return;
        }
        final ContentValues contentValues = ticketDbEntityMapper.getContentValues(ticket);
        mQueryHandler.startInsert(0, null, uri, contentValues);
    }

    /**
     * The shorter overloads default the token to 0 and the update flag to true.
     */
    protected <T> void insertBulkEntities(final DbEntityMapper<T, ?> ticketDbEntityMapper, final List<T> tickets, final Uri ticketsTable) {
        insertBulkEntities(0, ticketDbEntityMapper, tickets, ticketsTable, true);
    }

    protected <T> void insertBulkEntities(final DbEntityMapper<T, ?> ticketDbEntityMapper, final List<T> tickets, final Uri ticketsTable, final boolean update) {
        insertBulkEntities(0, ticketDbEntityMapper, tickets, ticketsTable, update);
    }

    protected <T> void insertBulkEntities(final int token, final DbEntityMapper<T, ?> ticketDbEntityMapper, final List<T> tickets, final Uri ticketsTable) {
        insertBulkEntities(token, ticketDbEntityMapper, tickets, ticketsTable, true);
    }

    /**
     * Returns silently on a null or empty list or a null or empty table URI, so nothing is queued
     * and no bulk-insert result follows.
     */
    protected <T> void insertBulkEntities(final int token, final DbEntityMapper<T, ?> ticketDbEntityMapper, final List<T> tickets, final Uri ticketsTable, final boolean update) {
        if (tickets == null || tickets.isEmpty() || ticketsTable == null || TextUtils.isEmpty(ticketsTable.toString())) {
            return;
        }
        // One ContentValues per entity, in list order.
        final ContentValues[] ticketsContentValues = new ContentValues[tickets.size()];
        for (int index = 0; index < tickets.size(); index++) {
            ticketsContentValues[index] = ticketDbEntityMapper.getContentValues(tickets.get(index));
        }
        final Uri uri = new Uri.Builder()
                .scheme(ticketsTable.getScheme())
                .authority(ticketsTable.getAuthority())
                .path(ticketsTable.getPath())
                .appendQueryParameter("update", String.valueOf(update))
                .build();

        mQueryHandler.startBulkInsert(token, null, uri, ticketsContentValues);
    }

    /**
     * Same null guard as insertEntity; the entity's full ContentValues are written to every row
     * matching whereClause and whereValues, with token 0.
     */
    protected <T> void updateEntity(final DbEntityMapper<T, ?> ticketDbEntityMapper, final T ticket, final Uri uri, final String whereClause, String[] whereValues) {
        Log.d(LOG_TAG, "updateEntity(): " + "uri:" + uri);
        if (ticket == null) {
            Log.e(LOG_TAG, "updateEntity(): error - null entity. aborting.");
            return;
        }
        final ContentValues contentValues = ticketDbEntityMapper.getContentValues(ticket);
        mQueryHandler.startUpdate(0, null, uri, contentValues, whereClause, whereValues);
    }

    /**
     * The shorter overloads default the token to 0 and the selection args to null.
     */
    protected void deleteEntity(final Uri uri, final String whereClause) {
        deleteEntity(0, uri, whereClause, null);
    }

    protected void deleteEntity(final int token, final Uri uri, final String whereClause) {
        deleteEntity(token, uri, whereClause, null);
    }

    protected void deleteEntity(final Uri uri, final String whereClause, final String[] whereValue) {
        deleteEntity(0, uri, whereClause, whereValue);
    }

    protected void deleteEntity(final int token, final Uri uri, final String whereClause, final String[] whereValue) {
        Log.d(LOG_TAG, "deleteEntity() "  +
                "token = " + token +
                ", uri = " + uri +
                ", selection = " + whereClause +
                ", selectionArgs = " + Arrays.toString(whereValue));
        // A null whereClause matches every row, which is how clearTable empties a table.
        mQueryHandler.startDelete(token, null, uri, whereClause, whereValue);
    }

    /**
     * The parameter order differs from the token overload: here the Uri comes before the column,
     * there the column comes before the Uri.
     */
    protected void deleteEntities(final Uri ticketsTable, final TableColumn column, final List<String> entityIds) {
        deleteEntities(0, column, ticketsTable, entityIds);
    }

    protected void deleteEntities(final int token, final TableColumn column, final Uri ticketsTable, final List<String> entityIds) {
        // Builds a literal IN list of double-quoted ids and binds no args; e.g. ids a and b"c give
        // <column> IN ("a","b""c").
        deleteEntity(token, ticketsTable, createColumnQueryStringForMultiValuesWrappedInQuotesWithoutSeparator(column, entityIds));
    }

    /**
     * Each transaction call sends a command word as the selection with null values, synchronously
     * on mContentResolver rather than through the query handler, so the provider must recognise
     * these words.
     */
    protected void startTransaction(Uri ticketsTable) {
        mContentResolver.update(ticketsTable, null, "start_transaction", null);
    }

    protected void setTransactionSuccessful(Uri ticketsTable) {
        mContentResolver.update(ticketsTable, null, "transaction_success", null);
    }

    protected void endTransaction(Uri ticketsTable) {
        mContentResolver.update(ticketsTable, null, "end_transaction", null);
    }

    /**
     * Truncates the given tables - cleans them empty.
     */
    protected void clearTables(Uri... tables) {
        // One delete request per table, each queued with token 0 and reported separately to
        // onDeleteComplete.
        for (Uri table : tables) {
            clearTable(table);
        }
    }

    protected void clearTable(final Uri table) {
        mQueryHandler.startDelete(0, null, table, null, null);
    }

    /**
     * No selection and no projection, so every row and column is returned; the callback travels as
     * the cookie.
     */
    protected void queryEntireTable(final int token, final Uri table, final IOnQueryComplete onQueryComplete) {
        queryEntireTable(token, table, null, onQueryComplete);
    }

    protected void queryEntireTable(final int token, final Uri table, final String sortOrder, final IOnQueryComplete onQueryComplete) {
        queryTable(token, table, null, null, sortOrder, onQueryComplete);
    }

    protected void queryTable(final int token, final Uri table, final String whereClause, final String[] selectionArgs,
                              final IOnQueryComplete onQueryComplete) {
        queryTable(token, table, whereClause, selectionArgs, null, onQueryComplete);
    }

    protected void queryTableByColumn(final int token, final Uri table, final TableColumn column, final String requiredValue,
                                      final IOnQueryComplete onQueryComplete) {
        // The value is bound as the single argument of <column>=?, so it needs no quoting.
        queryTable(token, table, createColumnQueryString(column), new String[]{requiredValue}, null, onQueryComplete);
    }

    /**
     * Runs synchronously through the application context's resolver rather than the query handler,
     * and counts rows where the column is at least requiredValue; e.g. a numeric column holding 3,
     * 5 and 7 with "5" gives 2.
     */
    protected void queryTableGreaterThenByColumn(final Uri table, final TableColumn column, final String requiredValue, final IOnQueryComplete<Integer> onQueryComplete) {
        final Cursor cursor = BaseTalsaTraApplication.getContext().getContentResolver()
                .query(table, new String[]{"count(*) AS count"},
                        createColumnGreaterThanString(column, true),
                        new String[]{requiredValue}, null);

        // A null cursor reports a count of 0 instead of failing.
        if (cursor == null) {
            // should not happen
            onQueryComplete.onQueryComplete(0);
            return;
        }

        try {
            // An aggregate count(*) yields one row whose first column holds the count.
            cursor.moveToFirst();
            int count = cursor.getInt(0);
            onQueryComplete.onQueryComplete(count);
        } finally {
            // Sits in finally, so the cursor is closed even if the callback throws.
            if (!cursor.isClosed()) {
                cursor.close();
            }

        }
    }

    protected void queryTable(final int token, final Uri table, final String whereClause,
                              final String[] selectionArgs, final String sortOrder,
                              final IOnQueryComplete onQueryComplete) {
        // A null projection requests all columns.
        queryTable(token, table, null, whereClause, selectionArgs, sortOrder, onQueryComplete);
    }

    protected void queryTable(final int token, final Uri table, final String[] projection, final String whereClause, final String[] selectionArgs, final String sortOrder, final IOnQueryComplete onQueryComplete) {
        // The IOnQueryComplete is passed as the cookie, so a subclass's onQueryComplete receives
        // it there as an Object and must cast it to deliver the result.
        mQueryHandler.startQuery(token, onQueryComplete, table, projection, whereClause, selectionArgs, sortOrder);
    }

    /**
     * Subclasses get results here keyed by the token they passed; these run only while the manager
     * is still reachable, and a query with a null cursor never arrives.
     */
    protected abstract void onQueryComplete(int token, Object cookie, Cursor cursor);

    protected abstract void onInsertComplete(int token, Object cookie, Uri uri);

    protected abstract void onBulkInsertComplete(int token, Object cookie, int result);

    protected abstract void onDeleteComplete(int token, Object cookie, int result);

    /**
     * Result callback: queryTable delivers it as the cookie, while queryTableGreaterThenByColumn
     * calls it directly with the count.
     */
    public interface IOnQueryComplete<T> {
        void onQueryComplete(final T result);
    }

    public void clear() {
        // Synchronous delete on the tickets table URI whose selection is the command word
        // drop_all, which the provider must recognise.
        mContentResolver.delete(TalsatraUriMatcher.URI_TICKETS_TABLE,
                "drop_all",
                null);
    }

    private static class AsyncQueryHandlerImp extends AsyncQueryHandler {
        /**
         * Weak, so a pending operation does not keep the manager alive; once the manager is
         * collected, results are silently dropped.
         */
        private final WeakReference<AbsDataBaseManager> mDbManagerWeakReference;

        public AsyncQueryHandlerImp(final ContentResolver contentResolver, final AbsDataBaseManager dbManager) {
            super(contentResolver);
            mDbManagerWeakReference = new WeakReference<>(dbManager);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            final AbsDataBaseManager databaseManager = mDbManagerWeakReference.get();
            // Null cursors are dropped too, so subclasses never receive one.
            if (databaseManager != null && cursor != null) {
                databaseManager.onQueryComplete(token, cookie, cursor);
            }
        }

        @Override
        protected void onBulkInsertComplete(int token, Object cookie, int result) {
            final AbsDataBaseManager databaseManager = mDbManagerWeakReference.get();
            if (databaseManager != null) {
                databaseManager.onBulkInsertComplete(token, cookie, result);
            }
        }

        @Override
        protected void onDeleteComplete(int token, Object cookie, int result) {
            final AbsDataBaseManager databaseManager = mDbManagerWeakReference.get();
            if (databaseManager != null) {
                databaseManager.onDeleteComplete(token, cookie, result);
            }
        }

        @Override
        protected void onInsertComplete(int token, Object cookie, Uri uri) {
            final AbsDataBaseManager databaseManager = mDbManagerWeakReference.get();
            if (databaseManager != null) {
                databaseManager.onInsertComplete(token, cookie, uri);
            }
        }
    }

    protected String createColumnValueString(final String columnValue) {
        // Double-quotes the value and doubles any inner double quote, so a"b becomes "a""b".
        return "\"" + escapeQuotes(columnValue, "\"") + "\"";
    }

    private static String escapeQuotes(final String value, final String quote) {
        // Doubles each quote character, the SQL way of escaping it inside a literal; a null value
        // stays null.
        return StringUtils.replace(value, quote, quote + quote);
    }

    public String createColumnQueryString(final TableColumn column) {
        // Yields <column>=? for binding one argument.
        return String.format("%s=?", column.COLUMN_NAME);
    }

    public String createColumnQueryString(final TableColumn column, final String value) {
        return createColumnQueryString(column, value, false);
    }

    public String createColumnQueryString(final TableColumn column, final String value, final boolean isQuotes) {
        final StringBuilder columnQueryStringBuilder = new StringBuilder();
        // Without isQuotes the value is inserted verbatim, so it must already be a valid literal;
        // with it, O'Neil becomes 'O''Neil'.
        final String clearedValue = isQuotes ? "'" + escapeQuotes(value, "'") + "'" : value;
        columnQueryStringBuilder.append(String.format("%s=%s", column.COLUMN_NAME, clearedValue));
        return columnQueryStringBuilder.toString();
    }

    public String createColumnsQueryString(final List<TableColumn> columns, final String separator) {
        final StringBuilder columnQueryStringBuilder = new StringBuilder();
        // The first column is read unconditionally, so an empty list throws; e.g. columns a and b
        // with AND give a=? AND b=?, whose args must follow list order.
        columnQueryStringBuilder.append(createColumnQueryString(columns.get(0)));
        for (int columnIndex = 1; columnIndex < columns.size(); columnIndex++) {
            columnQueryStringBuilder.append(' ');
            columnQueryStringBuilder.append(separator);
            columnQueryStringBuilder.append(' ');
            columnQueryStringBuilder.append(createColumnQueryString(columns.get(columnIndex)));
        }
        return columnQueryStringBuilder.toString();
    }

    public String createSelectionQueryString(final List<String> columns, final String separator) {
        final StringBuilder columnQueryStringBuilder = new StringBuilder();
        // Joins the same way but uses raw expressions, and likewise needs a non-empty list.
        columnQueryStringBuilder.append(columns.get(0));
        for (int columnIndex = 1; columnIndex < columns.size(); columnIndex++) {
            columnQueryStringBuilder.append(' ');
            columnQueryStringBuilder.append(separator);
            columnQueryStringBuilder.append(' ');
            columnQueryStringBuilder.append(columns.get(columnIndex));
        }
        return columnQueryStringBuilder.toString();
    }

    public String createColumnNotEqualAndEqualQueryString(final TableColumn firstColumn, final TableColumn secondColumn) {
        // Two placeholders bound in order: first the value to exclude, then the value to match.
        return String.format("%s!=? AND %s=?", firstColumn.COLUMN_NAME, secondColumn.COLUMN_NAME);
    }

    public String createColumnNotEqualAndEqualQueryString(final String firstColumn, final String firstValue, final String secondColumn, final String secondValue) {
        // Values are inserted verbatim, so strings must already be quoted.
        return String.format("%s!=%s AND %s=%s", firstColumn, firstValue, secondColumn, secondValue);
    }

    public String createColumnEqualAndEqualQueryString(final TableColumn firstColumn, final TableColumn secondColumn) {
        return String.format("%s=? AND %s=?", firstColumn.COLUMN_NAME, secondColumn.COLUMN_NAME);
    }

    public String createColumnNotEqualQueryString(final TableColumn column, final String value) {
        return String.format("%s<>%s", column.COLUMN_NAME, value);
    }

    public String createColumnGreaterThanString(final TableColumn column, final boolean equal) {
        // equal true gives <column>>=? and false gives <column>>?.
        return String.format("%s>%s?", column.COLUMN_NAME, equal ? "=" : "");
    }

    public String createColumnLessThanString(final TableColumn column, final boolean equal) {
        return String.format("%s<%s?", column.COLUMN_NAME, equal ? "=" : "");
    }

    public String createColumnLikeString(final TableColumn column, final String value) {
        // Matches the value anywhere in the column. Single quotes are doubled, but % and _ in the
        // value are not escaped and still act as LIKE wildcards; each %% in the format becomes a
        // literal %.
        return String.format("%s LIKE '%%%s%%'", column.COLUMN_NAME, escapeQuotes(value, "'"));
    }

    public String createColumnNotLikeString(final TableColumn column, final String value) {
        return String.format("%s NOT LIKE '%%%s%%'", column.COLUMN_NAME, escapeQuotes(value, "'"));
    }

    public String createColumnStartsWithString(final TableColumn column, final String value) {
        // the % is not the regex & used as sql format thing
        return String.format("%s LIKE '%s%%'", column.COLUMN_NAME, escapeQuotes(value, "'"));
    }

    public String createColumnQueryStringForTwoValues(final TableColumn column) {
        // Expects exactly two selection args.
        return String.format("%s IN(?,?)", column.COLUMN_NAME);
    }

    public String createColumnQueryStringForMultiValuesWithoutSeparator(final TableColumn column, final Iterable values) {
        // Values are joined raw with ", ", so strings must be quoted by the caller; e.g. 1 and 2
        // give <column> IN (1, 2).
        return String.format(column.COLUMN_NAME + " IN (%s)", TextUtils.join(", ", values));
    }

    public String createColumnQueryStringForNotInMultiValues(final TableColumn column, final Iterable values) {
        return String.format(column.COLUMN_NAME + " NOT IN (%s)", TextUtils.join(", ", values));
    }

    public String createColumnQueryStringForMultiValuesWrappedInQuotesWithoutSeparator(final TableColumn column, final Iterable values) {
        final List<String> quotedValues = new ArrayList<>();
        for (final Object value : values) {
            quotedValues.add(value == null ? null : escapeQuotes(value.toString(), "\""));
        }
        // A null value is kept and joined as empty text, so it matches ""; an empty input yields
        // IN ("").
        return String.format(column.COLUMN_NAME + " IN (%s)", "\"" + StringUtils.join(quotedValues, "\",\"") + "\"");
    }

    public String createStringForValuesOperator(final Iterable values) {
        // E.g. values 1 and 2 give (values (1),(2)).
        return "(" + VALUES_OPERATOR + " (" + StringUtils.join(values, ")," + "(") + "))";
    }

    public String createColumnQueryStringForMultiValues(final TableColumn column, final Iterable values) {
        // Same as the WithoutSeparator variant but ends with a semicolon.
        return String.format(column.COLUMN_NAME + " IN (%s);", TextUtils.join(", ", values));
    }

    public String createColumnQueryStringForMultiValues(final String tableName, final TableColumn column, final Iterable values) {
        // Qualifies the column with tableName, e.g. t.<column> IN (1, 2);.
        return String.format(tableName + "." + column.COLUMN_NAME + " IN (%s);", TextUtils.join(", ", values));
    }

    public String createSelectQueryStringForMultiValues(final TableColumn column, final int count) {
        final String arg = "?";
        final String[] args = new String[count];
        Arrays.fill(args, arg);
        // count 3 gives <column> IN (?, ?, ?); count 0 gives an empty IN (), and a negative count
        // throws NegativeArraySizeException.
        return String.format(column.COLUMN_NAME + " IN (%s)", TextUtils.join(", ", args));
    }

    protected void incrementColumnValue(final Uri table, final String tableName, final TableColumn column, final String whereClause, final String[] whereArgs) {
        updateColumnValue(table, tableName, column, whereClause, whereArgs, "+1");
    }

    protected void decrementColumnValue(final Uri table, final String tableName, final TableColumn column, final String whereClause, final String[] whereArgs) {
        updateColumnValue(table, tableName, column, whereClause, whereArgs, "-1");
    }

    private void updateColumnValue(final Uri table, final String tableName, final TableColumn column, final String whereClause, final String[] whereArgs, final String operator) {
        // Sends a whole UPDATE statement as the selection with null values, synchronously, for the
        // provider to run. The column goes in through its string form and whereArgs bind the ?
        // marks in whereClause, e.g. UPDATE tickets SET c=c+1 WHERE id=?.
        mContentResolver.update(table, null, "UPDATE " + tableName +
                " SET " + column +
                "=" + column + operator +
                " WHERE " + whereClause, whereArgs);
    }
}
