package com.talsatra.common.persistence;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Helper annotation class that holds all supported sqlite operators
 */
@StringDef({
        // Lint accepts only the values listed here where a parameter is annotated with
        // @SqliteOperator, so a new constant must be added both below and to this list. With
        // SOURCE retention nothing is checked at runtime, and any string still passes once
        // compiled.
        SqliteOperator.AND,
        SqliteOperator.OR,
        SqliteOperator.IN,
        SqliteOperator.NOT_IN,
        SqliteOperator.IS_NULL,
        SqliteOperator.IS,
        SqliteOperator.IS_NOT,
        SqliteOperator.BETWEEN,
        SqliteOperator.EXISTS,
        SqliteOperator.LIKE,
        SqliteOperator.GLOB,
        SqliteOperator.UNIQUE,
        SqliteOperator.OR_FOR_ADDING_STRINGS
})
@Retention(RetentionPolicy.SOURCE)
public @interface SqliteOperator {

    //<editor-fold desc="Sqlite operators">
    /**
     * Logical Operator: AND
     */
    String AND = "AND";
    /**
     * Logical Operator: OR
     */
    String OR = "OR";

    /**
     * String concat Operator: two pipe characters, used for adding strings
     * Eg:
     * first_name || ' ' || last_name
     */
    String OR_FOR_ADDING_STRINGS = "||";
    /**
     * Tests whether one value is "a element of" (contained in) a set of values.
     * Eg:
     * find_name IN (a, b, c)
     */
    String IN = "IN";
    /**
     * Tests whether one value is "NOT a element of" (NOT contained in) a set of values.
     * Eg:
     * find_name NOT IN (a, b, c)
     */
    String NOT_IN = "NOT IN";
    /**
     * Tests whether a value is NULL,
     * Eg:
     * find_name IS NULL
     */
    String IS_NULL = "IS NULL";
    /**
     * Tests whether two values are identical.
     * Eg:
     * find_name IS a
     */
    String IS = "IS";
    /**
     * Tests whether two values are not identical.
     * Eg:
     * find_name IS NOT a
     */
    String IS_NOT = "IS NOT";
    /**
     * Tests whether a value lies within a given range
     * Eg:
     * find_name BETWEEN a AND b
     */
    String BETWEEN = "BETWEEN";
    /**
     * Tests whether a subquery returns any row
     * Eg:
     * EXISTS (select_query)
     */
    String EXISTS = "EXISTS";
    /**
     * Tests whether a value matches a pattern. Characters can be replaced with wild card eg:
     * find_name LIKE ('a%')
     */
    String LIKE = "LIKE";
    /**
     * Tests whether a value matches a case-sensitive glob pattern.
     * Eg:
     * find_name GLOB (a)
     */
    String GLOB = "GLOB";
    /**
     * Make sure that an object is unique
     */
    String UNIQUE = "UNIQUE";
    //</editor-fold>
}
