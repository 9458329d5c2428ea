/*
 * Knowledge item subtype that adds no fields of its own. It exists as a distinct type, and its
 * parcel layout is exactly the KnowledgeItem layout.
 */
package com.talsatra.common.communication.knowledgeServerInterface.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class KnowledgeSnippet extends KnowledgeItem {
    public KnowledgeSnippet() {
    }

    protected KnowledgeSnippet(Parcel in) {
        super(in);
    }

    /**
     * Nothing is added after the superclass fields, so the Parcel constructor only delegates to
     * super.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    @Override
    public String toString() {
        return "KnowledgeSnippet{" +
                "}" + super.toString();
    }

    /**
     * CREATOR lets a Parcel rebuild the object as a KnowledgeSnippet rather than as the base type.
     */
    public static final Parcelable.Creator<KnowledgeSnippet> CREATOR = new Parcelable.Creator<KnowledgeSnippet>() {
        @Override
        public KnowledgeSnippet createFromParcel(Parcel in) {
            return new KnowledgeSnippet(in);
        }

        @Override
        public KnowledgeSnippet[] newArray(int size) {
            return new KnowledgeSnippet[size];
        }
    };
}
