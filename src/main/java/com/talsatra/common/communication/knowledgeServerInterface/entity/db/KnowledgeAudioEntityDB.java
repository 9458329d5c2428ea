/*
 * Represents an audio media item whose state and parceling come entirely from KnowledgeMediaDb; it
 * adds only a Parcelable creator for this type, a tagged toString and a forwarding flag that is
 * always true.
 */
package com.talsatra.common.communication.knowledgeServerInterface.entity.db;

import android.os.Parcel;
import android.os.Parcelable;

import com.talsatra.common.model.BaseField;

import java.util.List;

public class KnowledgeAudioEntityDB extends KnowledgeMediaDb {

    public KnowledgeAudioEntityDB() {
    }

    public KnowledgeAudioEntityDB(Integer itemId, String name, String description, String uri, List<BaseField> baseFields, String mobileIdentifier, long createdOn) {
        super(itemId, name, description, uri, baseFields, mobileIdentifier, createdOn);
    }

    /**
     * Delegates all reading to KnowledgeMediaDb, so the parcel layout is the same as for that base
     * class.
     */
    public KnowledgeAudioEntityDB(Parcel pIn) {
        super(pIn);
    }

    public static final Parcelable.Creator<KnowledgeAudioEntityDB> CREATOR = new Parcelable.Creator<KnowledgeAudioEntityDB>() {
        @Override
        public KnowledgeAudioEntityDB createFromParcel(Parcel in) {
            return new KnowledgeAudioEntityDB(in);
        }

        @Override
        public KnowledgeAudioEntityDB[] newArray(int size) {
            return new KnowledgeAudioEntityDB[size];
        }
    };

    @Override
    public String toString() {
        return "KnowledgeAudioEntityDB{} " + super.toString();
    }


    /**
     * Returns true for every audio item, whatever its state.
     */
    @Override
    public boolean isCanBeForward() {
        return true;
    }
}
