/*
 * Builds SQLite statement strings from TableColumn definitions: table creation, column addition,
 * unique indexes, drops and a full table rebuild. Every method only returns text and runs nothing,
 * so the caller executes the statements itself, in the given order. getRecreateTableStatement
 * combines the create and drop builders with copy statements to rebuild a table through a
 * temporary copy.
 */
package com.talsatra.common.persistence.util;

import com.talsatra.common.persistence.TableColumn;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SQLiteStatementsHelper
{
    private final static String CREATE_TEMPORARY_TABLE_STATEMENT_FORMATTED = "CREATE TEMPORARY TABLE %s(";
    private final static String CREATE_TABLE_STATEMENT_FORMATTED = "CREATE TABLE IF NOT EXISTS %s(";
    private final static String DROP_TABLE_FORMATTED = "DROP TABLE IF EXISTS %s;";
    private static final String TEMP_PREFIX = "temp_";
    private static final String SELECT = "SELECT";
    private static final String FROM = "FROM";
    private static final String INSERT_INTO = "INSERT INTO";
    private final static String CREATE_UNIQUE_INDEX_FORMATTED = "CREATE UNIQUE INDEX IF NOT EXISTS %s_%s_unique ON %s (%s);";

    /**
     * Builds one ALTER TABLE ... ADD COLUMN statement. SQLite refuses to add a not-null column
     * without a non-null default, so a not-nullable column needs getDefaultValue set. SQLite also
     * refuses to add a UNIQUE column, so the column is added without it and a unique column needs
     * getCreateUniqueIndexString run after this statement.
     */
    public static String getAlterTableStringForColumnAdd(String tableName, TableColumn column)
    {
        StringBuilder sb = new StringBuilder("alter table ");

        sb.append(tableName);
        sb.append(" add column ");
        sb.append(column.getColumnName());
        sb.append(" ");
        sb.append(column.getColumnType());

        if(column.isNotNullable())
        {
            sb.append(" not null");
        }
        // The default is appended whenever one is set, whether the column is nullable or not; for
        // column x of type INTEGER, not nullable, default 0, on table T the result is alter table
        // T add column x INTEGER not null default 0;.
        if (column.getDefaultValue() != null)
        {
            sb.append(" default ");
            sb.append(column.getDefaultValue());
        }

        sb.append(";");

        return sb.toString();
    }

    /**
     * Example: table "T" and column "c" give "CREATE UNIQUE INDEX IF NOT EXISTS T_c_unique ON T (c);".
     */
    public static String getCreateUniqueIndexString(String tableName, TableColumn column)
    {
        return String.format(CREATE_UNIQUE_INDEX_FORMATTED, tableName, column.getColumnName(), tableName, column.getColumnName());
    }

    public static String getCreateTableString(String tableName, TableColumn[] columns)
    {
        return getCreateTableString(tableName, columns, false);
    }

    /**
     * Unlike the alter builder, this emits no default clause, only the name, type, not null and
     * unique for each column.
     */
    public static String getCreateTableString(String tableName, TableColumn[] columns, boolean temporaryTable)
    {
        StringBuilder sb = new StringBuilder(String.format(temporaryTable
                ? CREATE_TEMPORARY_TABLE_STATEMENT_FORMATTED
                : CREATE_TABLE_STATEMENT_FORMATTED, tableName));
        TableColumn curColumn;

        for (int i = 0; i < columns.length; i++)
        {
            curColumn = columns[i];

            sb.append(curColumn.getColumnName());
            sb.append(" ");
            sb.append(curColumn.getColumnType());
            if(curColumn.isNotNullable())
            {
                sb.append(" not null");
            }
            if(curColumn.isUnique())
            {
                sb.append(" unique");
            }


            // Separators go only between columns: columns a TEXT and b INTEGER not nullable on
            // table T give CREATE TABLE IF NOT EXISTS T(a TEXT, b INTEGER not null);.
            if (i < columns.length - 1)
            {
                sb.append(", ");
            }
        }
        sb.append(");");

        return sb.toString();
    }

    public static String getDropTableStatement(String tableName)
    {
        return String.format(DROP_TABLE_FORMATTED, tableName);
    }

    private static String getTableColumnsNamesString(TableColumn[] tableColumns)
    {
        // StringUtils.join uses each element's toString, so the select list holds column names
        // only if TableColumn.toString yields them.
        return StringUtils.join(tableColumns, ",");
    }

    /**
     * Returns six statements to run in order: create the temporary copy, copy the listed columns
     * into it, drop the original, create it anew, copy the rows back and drop the copy. Only
     * listed columns survive, and each must already exist in the old table or the first copy
     * fails.
     */
    public static List<String> getRecreateTableStatement(String tableName, TableColumn[] tableColumns)
    {
        // For table T the copy is named temp_T; because it is created without IF NOT EXISTS, a
        // leftover temporary temp_T makes the first statement fail.
        String tempTableName = TEMP_PREFIX + tableName;

        String createTempTable = getCreateTableString(tempTableName, tableColumns, true);
        String selectTableIntoTemp = INSERT_INTO + " " +
                                     tempTableName + " " +
                                     SELECT + " " +
                                     getTableColumnsNamesString(tableColumns) + " " +
                                     FROM + " " +
                                     tableName + ";";
        // The original is dropped only after its rows sit in the copy; running these steps in
        // another order would lose them.
        String dropTable = getDropTableStatement(tableName);
        String createTable = getCreateTableString(tableName, tableColumns);
        String selectFromTemp = INSERT_INTO + " " +
                tableName + " " +
                SELECT + " " +
                getTableColumnsNamesString(tableColumns) + " " +
                FROM + " " +
                tempTableName + ";";
        String dropTemp = getDropTableStatement(tempTableName);
        return Arrays.asList(
                createTempTable,
                selectTableIntoTemp,
                dropTable,
                createTable,
                selectFromTemp,
                dropTemp);
    }
}
