/*
 * Room type converters that store a Date as its epoch-millisecond Long and turn it back, passing
 * null straight through both ways.
 */
package com.renvevex.lime.data.database

import androidx.room.TypeConverter
import java.util.Date

class Converters {
    @TypeConverter
    fun fromTimestamp(value: Long?): Date? {
        return value?.let { Date(it) }
    }

    @TypeConverter
    fun dateToTimestamp(date: Date?): Long? {
        return date?.time
    }
}
