package com.renvevex.lime.hlsdk.misc.gson

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement

import java.io.Serializable
import java.lang.reflect.Type
import java.math.BigDecimal

import timber.log.Timber

/**
 * GSON type adapter which handles [Serializable] objects.
 */
object SerializableTypeAdapter : JsonDeserializer<Serializable> {
    /**
     * Only JSON primitives are accepted. Numbers become Int, Long or Double, strings become String,
     * and anything else is logged and yields null.
     */
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): Serializable? {
        return when {
            json != null && json.isJsonPrimitive -> {
                when {
                    json.asJsonPrimitive.isNumber -> {
                        // Whole numbers are read as Int, so 2.0 comes back as 2, or as Long beyond
                        // the Int range; other numbers are read as Double.
                        val number = json.asBigDecimal
                        when {
                            number.remainder(BigDecimal.ONE).signum() != 0 -> number.toDouble()
                            number.toLong() in Int.MIN_VALUE..Int.MAX_VALUE -> number.toInt()
                            else -> number.toLong()
                        }
                    }

                    json.asJsonPrimitive.isString -> {
                        json.asString
                    }

                    else -> {
                        // Booleans are primitives that are neither number nor string, so they end
                        // here.
                        Timber.e("Unknown serializable JSON(unknown type): $json")
                        null
                    }
                }
            }

            else -> {
                Timber.e("Unknown serializable JSON(not Json primitive): $json")
                null
            }
        }
    }
}
