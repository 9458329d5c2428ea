package com.talsatra.common.persistence;

/**
 * Use this extension of {@link TableColumn} when the index of the column needs to also be stored
 * along the name type etc
 */
public class TableColumnWithIdx extends TableColumn {

    /**
     * Stays 0 until setColumnIndex is called, so 0 does not tell an unset index from the first
     * column.
     */
    public int COLUMN_INDEX;

    public TableColumnWithIdx(String columnName, String columnType) {
        super(columnName, columnType);
    }

    public TableColumnWithIdx(String columnName, String columnType, boolean isUnique, boolean isNotNullable) {
        super(columnName, columnType, isUnique, isNotNullable);
    }

    public TableColumnWithIdx(String columnName, String columnType, boolean isUnique, boolean isNotNullable, String defaultValue) {
        super(columnName, columnType, isUnique, isNotNullable, defaultValue);
    }

    /**
     * Returns this so the call can chain onto the constructor.
     */
    public TableColumnWithIdx setColumnIndex(int columnIndex){
        COLUMN_INDEX = columnIndex;
        return this;
    }
}
