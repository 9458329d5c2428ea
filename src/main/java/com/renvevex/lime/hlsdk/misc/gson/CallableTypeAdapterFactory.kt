package com.renvevex.lime.hlsdk.misc.gson

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import com.renvevex.libballyhooj.client.models.BriefContact
import com.renvevex.libballyhooj.client.models.Group
import com.renvevex.libballyhooj.model.Callable

/**
 * GSON type adapter factory for fields declared as the abstract [Callable]: each is written with
 * its own class's fields, and read back as a [Group] or a [BriefContact] after its "type".
 */
object CallableTypeAdapterFactory : TypeAdapterFactory {
    override fun <T> create(gson: Gson, type: TypeToken<T>): TypeAdapter<T>? {
        if (type.rawType != Callable::class.java) return null
        val factory = this
        val jsonAdapter = gson.getAdapter(JsonElement::class.java)
        val contactAdapter = gson.getDelegateAdapter(this, TypeToken.get(BriefContact::class.java))
        val groupAdapter = gson.getDelegateAdapter(this, TypeToken.get(Group::class.java))

        val adapter = object : TypeAdapter<Callable<*>>() {
            override fun write(out: JsonWriter, value: Callable<*>?) {
                if (value == null) {
                    out.nullValue()
                    return
                }
                @Suppress("UNCHECKED_CAST")
                val own = gson.getDelegateAdapter(factory, TypeToken.get(value.javaClass)) as TypeAdapter<Callable<*>>
                own.write(out, value)
            }

            override fun read(reader: JsonReader): Callable<*>? {
                val json = jsonAdapter.read(reader)
                if (json == null || json.isJsonNull) return null
                val callableType = json.asJsonObject.get("type")?.asString
                return if (callableType == Callable.CallableType.ON_CALL_GROUP.name) {
                    groupAdapter.fromJsonTree(json)
                } else {
                    contactAdapter.fromJsonTree(json)
                }
            }
        }
        @Suppress("UNCHECKED_CAST")
        return adapter as TypeAdapter<T>
    }
}
