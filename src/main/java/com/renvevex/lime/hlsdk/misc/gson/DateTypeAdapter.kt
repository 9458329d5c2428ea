/*
 * Converts java Date values to and from JSON numbers of epoch milliseconds, so Gson can both read
 * and write them.
 */
package com.renvevex.lime.hlsdk.misc.gson

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer

import java.lang.reflect.Type
import java.util.Date

/**
 * GSON type adapter which handles java [Date] objects as epoch milliseconds.
 */
object DateTypeAdapter : JsonDeserializer<Date>, JsonSerializer<Date> {
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): Date? {
        return json?.let {
            // A JSON value of 1000 becomes a Date one second after the epoch. A null element skips
            // this and yields a null Date.
            Date(json.asLong)
        }
    }

    override fun serialize(src: Date?, typeOfSrc: Type?, context: JsonSerializationContext?): JsonElement {
        return JsonPrimitive(src?.time)
    }
}
