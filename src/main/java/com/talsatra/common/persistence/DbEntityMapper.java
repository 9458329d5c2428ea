/*
 * Base for mappers that turn an entity into ContentValues for writing and a Cursor row back into
 * an entity. Subclasses implement both directions with the protected helpers, which look columns
 * up by TableColumn name. Booleans are stored as 1 or 0 and enums as their toString text. Other
 * objects are stored as JSON text through a Gson created once in the constructor.
 */
package com.talsatra.common.persistence;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import javax.annotation.Nonnull;

abstract public class DbEntityMapper<From, To> {
    abstract public ContentValues getContentValues(@Nonnull From entity);

    abstract public To createEntity(Cursor cursor);

    private Gson mGson;

    /**
     * Called from the constructor, so an override runs before the subclass's own fields are
     * initialised and must not rely on them.
     */
    protected Gson getGson() {
        return new Gson();
    }

    public DbEntityMapper() {
        mGson = getGson();
    }

    protected void putInt(ContentValues values, TableColumn column, int value) {
        values.put(column.getColumnName(), value);
    }

    protected void putBoolean(ContentValues values, TableColumn column, boolean value) {
        values.put(column.getColumnName(), value ? 1 : 0);
    }

    protected void putLong(ContentValues values, TableColumn column, long value) {
        values.put(column.getColumnName(), value);
    }

    protected void putString(ContentValues values, TableColumn column, String value) {
        values.put(column.getColumnName(), value);
    }

    protected <E extends Enum<E>> void putEnum(ContentValues values, TableColumn column, E value) {
        // A null enum is written as an empty string rather than SQL NULL, so isNullColumn reports
        // false for it.
        values.put(column.getColumnName(), value != null ? value.toString() : "");
    }

    protected <T> void putObject(ContentValues values, TableColumn column, T value) {
        putString(values, column, mGson.toJson(value));
    }

    /**
     * Any value other than 0 reads as true, matching the 1 or 0 that putBoolean writes;
     * getColumnIndex returns -1 when the column is not in the cursor's projection.
     */
    protected boolean getBooleanColumn(Cursor cursor, TableColumn column) {
        return cursor.getInt(cursor.getColumnIndex(column.getColumnName())) != 0;
    }

    protected int getIntColumn(Cursor cursor, TableColumn column) {
        return cursor.getInt(cursor.getColumnIndex(column.getColumnName()));
    }

    protected long getLongColumn(Cursor cursor, TableColumn column) {
        return cursor.getLong(cursor.getColumnIndex(column.getColumnName()));
    }

    protected double getDoubleColumn(Cursor cursor, TableColumn column) {
        return cursor.getDouble(cursor.getColumnIndex(column.getColumnName()));
    }

    protected String getStringColumn(Cursor cursor, TableColumn column) {
        return cursor.getString(cursor.getColumnIndex(column.getColumnName()));
    }

    /**
     * Goes through Gson like any other object rather than Enum.valueOf, so the stored text is
     * parsed as a Gson value.
     */
    protected <E extends Enum<E>> E getEnumColumn(Cursor cursor, TableColumn column, Class<E> enumClass) {
        return this.getObjectColumn(cursor, column, enumClass);
    }

    protected <T> T getObjectColumn(Cursor cursor, TableColumn column, Class<T> classOfT) {
        return mGson.fromJson(getStringColumn(cursor, column), classOfT);
    }

    protected <T> T getObjectColumn(Cursor cursor, TableColumn column, TypeToken<T> typeToken) {
        return mGson.fromJson(getStringColumn(cursor, column), typeToken.getType());
    }

    protected boolean isNullColumn(Cursor cursor, TableColumn column) {
        return cursor.isNull(cursor.getColumnIndex(column.COLUMN_NAME));
    }
}
