/*
 * Audio variant of a knowledge media item that adds no fields of its own. Its parcel constructor
 * hands the whole read to KnowledgeMedia, and CREATOR builds instances through it so unparceling
 * yields a KnowledgeAudio rather than the parent type.
 */
package com.talsatra.common.communication.knowledgeServerInterface.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Model class related to audio resources for Knowledge base application
 */

public class KnowledgeAudio extends KnowledgeMedia {
    public KnowledgeAudio(){}

    protected KnowledgeAudio(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<KnowledgeAudio> CREATOR = new Parcelable.Creator<KnowledgeAudio>() {
        @Override
        public KnowledgeAudio createFromParcel(Parcel in) {
            return new KnowledgeAudio(in);
        }

        @Override
        public KnowledgeAudio[] newArray(int size) {
            return new KnowledgeAudio[size];
        }
    };

    @Override
    public String toString() {
        return "KnowledgeAudio{} " + super.toString();
    }
}
