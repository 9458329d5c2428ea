/*
 * Datapulse variant of KnowledgeItem that declares no fields of its own, so its parcel layout is
 * exactly the parent's. CREATOR routes unparceling through the protected constructor so the result
 * keeps the KnowledgeDatapulse type, and toString puts an empty marker before the parent's text.
 */
package com.talsatra.common.communication.knowledgeServerInterface.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Model class related to datapulse resources for Knowledge base application
 */

public class KnowledgeDatapulse extends KnowledgeItem {
    public KnowledgeDatapulse(){}

    protected KnowledgeDatapulse(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<KnowledgeDatapulse> CREATOR = new Parcelable.Creator<KnowledgeDatapulse>() {
        @Override
        public KnowledgeDatapulse createFromParcel(Parcel in) {
            return new KnowledgeDatapulse(in);
        }

        @Override
        public KnowledgeDatapulse[] newArray(int size) {
            return new KnowledgeDatapulse[size];
        }
    };

    @Override
    public String toString() {
        return "KnowledgeDatapulse{} " + super.toString();
    }
}
