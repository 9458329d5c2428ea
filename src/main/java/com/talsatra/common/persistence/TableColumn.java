package com.talsatra.common.persistence;

/**
 * Class that encapsulates all the information of a column:
 * the {@link #COLUMN_NAME}, the {@link #mColumnType columnType}, whether the column is {@link #mIsUnique unique},
 * whether it is not nullable and its default value.
 */
public class TableColumn {
    /**
     * SQLite has no boolean type, so flags are compared against the integer text "1" and "0".
     */
    public static final String BOOLEAN_COLUMN_VALUE_TRUE = "1";
    public static final String BOOLEAN_COLUMN_VALUE_FALSE = "0";

    public final String COLUMN_NAME;
    private final String mColumnType;
    /**
     * These are assigned only in the constructor; this class has no setters.
     */
    private boolean mIsUnique;
    private boolean mIsNotNullable;
    private String mDefaultValue;

    public TableColumn(String columnName, String columnType) {
        // Defaults to not unique, nullable and no default value (null).
        this(columnName, columnType, false, false, null);
    }

    public TableColumn(String columnName, String columnType, boolean isUnique, boolean isNotNullable) {
        this(columnName, columnType, isUnique, isNotNullable, null);
    }

    public TableColumn(String columnName, String columnType, boolean isUnique, boolean isNotNullable, String defaultValue) {
        COLUMN_NAME = columnName;
        mColumnType = columnType;
        mIsUnique = isUnique;
        mIsNotNullable = isNotNullable;
        mDefaultValue = defaultValue;
    }

    public String getColumnName() {
        return COLUMN_NAME;
    }

    public String getColumnType() {
        return mColumnType;
    }

    public boolean isUnique() {
        return mIsUnique;
    }

    public boolean isNotNullable() {
        return mIsNotNullable;
    }

    public String getDefaultValue() {
        return mDefaultValue;
    }

    @Override
    public String toString() {
        // Returning the bare name lets a column be concatenated straight into SQL strings.
        return COLUMN_NAME;
    }


}
