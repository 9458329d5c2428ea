/*
 * Abstract content observer that, on each change notification, re-queries knowledge image items
 * for one parent entity and a filter list and passes them to a subclass callback. The parent ID
 * and filters are stored at construction and reused for every query.
 */
package com.talsatra.baseclient.content_observers.base;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.talsatra.baseclient.knowledge.model.enums.filter.KnowledgeFilterRequestHelper;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeBaseEntityDB;
import com.talsatra.common.persistence.DataBaseManager;

import java.util.ArrayList;
import java.util.List;

public abstract class KnowledgeImagesContentObserver extends ContentObserver {
    private static final String TAG = KnowledgeImagesContentObserver.class.getSimpleName();

    private int mKnowledgeEntityParentID;
    private ArrayList<String> mFilters;

    public KnowledgeImagesContentObserver(Handler h, int entityParentID, ArrayList<String> filters) {
        super(h);
        mKnowledgeEntityParentID = entityParentID;
        // The list reference is kept as given. Later edits to that list by the caller change the
        // filters used by following onChange queries.
        mFilters = filters;
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        super.onChange(selfChange, uri);
        Log.d(TAG, "onChange()");
        // The selection string is rebuilt from the parent ID and the current filter contents on
        // every change. Neither selfChange nor uri affects the query.
        DataBaseManager.getInstance().getKnowledgeEntitiesDbManager().getAllImageItemsByFilterSelectionAsync(KnowledgeFilterRequestHelper.getFilterSelectionStringForParent(mKnowledgeEntityParentID, mFilters), this::onKnowledgeItemsUpdatedOnDB);
    }

    protected abstract void onKnowledgeItemsUpdatedOnDB(List<KnowledgeBaseEntityDB> items);
}
