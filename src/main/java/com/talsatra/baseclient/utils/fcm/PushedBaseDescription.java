/*
 * Gson-mapped push payload whose only own field is the optional "description" text; fromJson
 * parses a JSON string into this type with the caller's Gson.
 */
package com.talsatra.baseclient.utils.fcm;

import androidx.annotation.Nullable;

import com.talsatra.common.entities.PushObject;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * Push payload carrying a description.
 */
public class PushedBaseDescription extends PushObject {
    /**
     * Set only by Gson from the "description" key; null when the key is absent or null.
     */
    @Nullable
    @SerializedName("description")
    private String mDescription;

    public PushedBaseDescription(PushTypes pushType) {
        super(pushType);
    }

    @Nullable
    public String getDescription() {
        return mDescription;
    }

    public static PushedBaseDescription fromJson(String jsonString, Gson gson) {
        return gson.fromJson(jsonString, PushedBaseDescription.class);
    }
}
