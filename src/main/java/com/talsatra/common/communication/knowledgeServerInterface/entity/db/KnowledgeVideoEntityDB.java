/*
 * Video entity built on KnowledgeMediaDb that adds only a way to refresh its URI from the local
 * database. Construction, Parcel handling and the size in bytes are passed through to the media
 * base class, and this class reports that it can be forwarded.
 */
package com.talsatra.common.communication.knowledgeServerInterface.entity.db;

import android.os.Parcel;
import android.os.Parcelable;

import com.talsatra.common.model.BaseField;
import com.talsatra.common.persistence.DataBaseManager;

import java.util.Collections;
import java.util.List;

public class KnowledgeVideoEntityDB extends KnowledgeMediaDb {
    public KnowledgeVideoEntityDB() {
        super();
    }


    public KnowledgeVideoEntityDB(Integer id, String createdDate, String modifiedDate, String name, List<BaseField> customFields, String remoteUri, long sizeInBytes) {
        super(id, createdDate, modifiedDate, name, customFields, remoteUri, sizeInBytes);
    }

    /**
     * Looks the video up by its item id converted to a string, and copies the remote URI of the
     * first result into this entity's URI.
     */
    @Override
    protected void reloadUri() {
        List<KnowledgeBaseEntityDB> list = DataBaseManager.getInstance().getKnowledgeEntitiesDbManager().getSelectedVideosByIdSync(Collections.singletonList(String.valueOf(getItemId())));
        // When the lookup yields null or an empty list, the current URI is kept unchanged.
        if (list == null || list.isEmpty()) return;
        // The first result is cast, so the query must return KnowledgeVideoEntityDB instances or a
        // ClassCastException is thrown.
        setUri(((KnowledgeVideoEntityDB) list.get(0)).getRemoteUri());
    }

    public KnowledgeVideoEntityDB(Parcel in) {
        super(in);
    }

    @Override
    public String toString() {
        return "KnowledgeVideoEntityDB{" +
                '}' + " " + super.toString();
    }

    @Override
    public boolean isCanBeForward() {
        return true;
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<KnowledgeVideoEntityDB> CREATOR = new Parcelable.Creator<KnowledgeVideoEntityDB>() {
        @Override
        public KnowledgeVideoEntityDB createFromParcel(Parcel in) {
            return new KnowledgeVideoEntityDB(in);
        }

        @Override
        public KnowledgeVideoEntityDB[] newArray(int size) {
            return new KnowledgeVideoEntityDB[size];
        }
    };
}
