/*
 * Converts android Uri values to and from JSON strings, so Gson can both read and write them as
 * plain text.
 */
package com.renvevex.lime.hlsdk.misc.gson

import android.net.Uri

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer

import java.lang.reflect.Type

/**
 * GSON type adapter which handles android [Uri] objects.
 */
object UriTypeAdapter : JsonDeserializer<Uri>, JsonSerializer<Uri> {
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): Uri? {
        return json?.asString?.let {
            // The string goes to Uri.parse unchanged. A null element, or one without a string,
            // yields a null Uri.
            Uri.parse(it)
        }
    }

    override fun serialize(src: Uri?, typeOfSrc: Type?, context: JsonSerializationContext?): JsonElement {
        // Kotlin's nullable toString turns a null src into the text "null", so the result is
        // always a string primitive.
        return JsonPrimitive(src.toString())
    }
}
