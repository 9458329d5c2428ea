/*
 * Collects column-name-to-value pairs, starting with one pair from the constructor; put overwrites
 * an existing key, and build returns the live map itself, not a copy.
 */
package com.talsatra.common.persistence;

import androidx.collection.ArrayMap;

import java.util.Map;

public abstract class AbsUpdateValuesBuilder {
    protected Map<String, Object> mMapping;

    public AbsUpdateValuesBuilder(final TableColumn column, final Object value) {
        mMapping = new ArrayMap<>();
        put(column.COLUMN_NAME, value);
    }

    public <T> void put(final String column, final T value) {
        mMapping.put(column, value);
    }

    public Map<String, Object> build() {
        return mMapping;
    }
}
