/*
 * registerSubtype fills the label and class maps. When Gson asks create for exactly the base type,
 * initSubTypeAdapters turns each registered class into a delegate adapter, and the returned
 * adapter uses those maps. Writing picks a delegate through the overridable hook, falls back to
 * the superclass walk, serializes to a tree and prepends the label. Reading parses a tree and
 * picks the delegate by its label. All subtypes must be registered before Gson first asks for the
 * base type, because the delegate maps are filled from the registrations at that moment.
 */
package com.talsatra.common.gson;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.internal.Streams;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads and writes a base type polymorphically: the value of typeFieldName names the subtype.
 * The label stays in the JSON object, so a subtype that has a field of that name still gets it,
 * and on write it is added only when the subtype did not write it itself. A value whose class is
 * not registered is written with the label of its nearest registered superclass.
 * Subclasses may refine the subtype choice through the getSubTypeAdapter hooks.
 */
public class RuntimeTypeAdapterFactory<T> implements TypeAdapterFactory {

    private final Class<?> mBaseType;
    private final String mTypeFieldName;
    /**
     * Each pair of maps is the inverse of the other; registerSubtype keeps them so by refusing any
     * repeated class or label.
     */
    private final Map<String, Class<?>> mLabelToSubtype = new LinkedHashMap<>();
    private final Map<Class<?>, String> mSubtypeToLabel = new LinkedHashMap<>();
    private final Map<String, TypeAdapter<?>> mLabelToDelegate = new LinkedHashMap<>();
    private final Map<Class<?>, TypeAdapter<?>> mSubtypeToDelegate = new LinkedHashMap<>();

    /**
     * Protected so subclasses can override the hooks; other callers use of.
     */
    protected RuntimeTypeAdapterFactory(Class<?> baseType, String typeFieldName) {
        if (baseType == null || typeFieldName == null) {
            throw new NullPointerException();
        }
        mBaseType = baseType;
        mTypeFieldName = typeFieldName;
    }

    public static <T> RuntimeTypeAdapterFactory<T> of(Class<T> baseType, String typeFieldName) {
        return new RuntimeTypeAdapterFactory<>(baseType, typeFieldName);
    }

    public RuntimeTypeAdapterFactory<T> registerSubtype(Class<? extends T> type, String label) {
        if (type == null || label == null) {
            throw new NullPointerException();
        }
        if (mSubtypeToLabel.containsKey(type) || mLabelToSubtype.containsKey(label)) {
            throw new IllegalArgumentException("types and labels must be unique");
        }
        mLabelToSubtype.put(label, type);
        mSubtypeToLabel.put(type, label);
        return this;
    }

    /**
     * Looks up the delegate adapter of every registered subtype.
     */
    protected void initSubTypeAdapters(Gson gson) {
        for (Map.Entry<String, Class<?>> entry : mLabelToSubtype.entrySet()) {
            // getDelegateAdapter skips this factory, so a base type registered as its own subtype
            // gets its plain adapter instead of recursing into create.
            TypeAdapter<?> delegate = gson.getDelegateAdapter(this, TypeToken.get(entry.getValue()));
            mLabelToDelegate.put(entry.getKey(), delegate);
            // Filled again on each create call, overwriting earlier entries with the current
            // Gson's delegates.
            mSubtypeToDelegate.put(entry.getValue(), delegate);
        }
    }

    /**
     * The adapter that writes value, or null to use the one of its nearest registered class.
     */
    protected <R> TypeAdapter<R> getSubTypeAdapter(Gson gson, R value) {
        return getRegisteredAdapter(value);
    }

    @SuppressWarnings("unchecked")
    private <R> TypeAdapter<R> getRegisteredAdapter(R value) {
        // Walks up the superclass chain: an unregistered class C extending registered B is written
        // with B's adapter.
        for (Class<?> type = value.getClass(); type != null; type = type.getSuperclass()) {
            TypeAdapter<?> delegate = mSubtypeToDelegate.get(type);
            if (delegate != null) {
                return (TypeAdapter<R>) delegate;
            }
        }
        return null;
    }

    /**
     * The adapter that reads element, chosen by its label, or null for none.
     */
    @SuppressWarnings("unchecked")
    protected <R> TypeAdapter<R> getSubTypeAdapter(Gson gson, JsonElement element) {
        // getAsJsonObject throws IllegalStateException when the JSON is not an object, such as an
        // array.
        JsonElement label = element.getAsJsonObject().get(mTypeFieldName);
        if (label == null || label.isJsonNull()) {
            throw new JsonParseException("cannot deserialize " + mBaseType
                    + " because it does not define a field named " + mTypeFieldName);
        }
        // An unknown label yields null, which read turns into a JsonParseException.
        return (TypeAdapter<R>) mLabelToDelegate.get(label.getAsString());
    }

    private String getLabel(Class<?> type) {
        // Uses the same walk as getRegisteredAdapter, so a value that falls back to B's adapter is
        // also given B's label.
        for (; type != null; type = type.getSuperclass()) {
            String label = mSubtypeToLabel.get(type);
            if (label != null) {
                return label;
            }
        }
        return null;
    }

    @Override
    public <R> TypeAdapter<R> create(final Gson gson, TypeToken<R> type) {
        // Only an exact match counts: a field declared as a registered subtype is handled by
        // Gson's usual adapters, not this one.
        if (type.getRawType() != mBaseType) {
            return null;
        }
        initSubTypeAdapters(gson);
        return new TypeAdapter<R>() {
            @Override
            public void write(JsonWriter out, R value) throws IOException {
                if (value == null) {
                    out.nullValue();
                    return;
                }
                TypeAdapter<R> delegate = getSubTypeAdapter(gson, value);
                if (delegate == null) {
                    delegate = getRegisteredAdapter(value);
                }
                if (delegate == null) {
                    throw new JsonParseException("cannot serialize " + value.getClass().getName()
                            + "; did you forget to register a subtype?");
                }
                // The delegate must produce a JSON object; getAsJsonObject throws for a primitive
                // or an array.
                JsonObject jsonObject = delegate.toJsonTree(value).getAsJsonObject();
                String label = getLabel(value.getClass());
                // A new object puts the label first: with typeFieldName "type" and label "circle",
                // {"r":2} is written as {"type":"circle","r":2}.
                if (label != null && !jsonObject.has(mTypeFieldName)) {
                    JsonObject labeled = new JsonObject();
                    labeled.add(mTypeFieldName, new JsonPrimitive(label));
                    for (Map.Entry<String, JsonElement> e : jsonObject.entrySet()) {
                        labeled.add(e.getKey(), e.getValue());
                    }
                    jsonObject = labeled;
                }
                Streams.write(jsonObject, out);
            }

            @Override
            public R read(JsonReader in) throws IOException {
                // The whole value is parsed into a tree first because the label may sit anywhere
                // in the object.
                JsonElement element = Streams.parse(in);
                if (element.isJsonNull()) {
                    return null;
                }
                TypeAdapter<R> delegate = getSubTypeAdapter(gson, element);
                if (delegate == null) {
                    throw new JsonParseException("cannot deserialize " + mBaseType
                            + " subtype of " + element.getAsJsonObject().get(mTypeFieldName)
                            + "; did you forget to register a subtype?");
                }
                return delegate.fromJsonTree(element);
            }
        }.nullSafe();
    }
}
