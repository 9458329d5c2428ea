/*
 * Base header for the knowledge details screen. In onCreate it reads the item from its arguments.
 * It then inflates the subclass layout, lets the subclass take its view references and binds the
 * data, in that order. The abstract edit methods, such as enabling controls, checking for name or
 * description changes and resetting, are called by the owning details fragment.
 */
package com.talsatra.baseclient.activities.main_activity.fragments.details;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.talsatra.baseclient.R;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeBaseEntityDB;
import com.talsatra.common.utils.ResourcesManager;

/**
 * Abstract Fragment that is used as header for KnowledgeItems Details and Edit info.
 *
 * @param <T> KnowledgeBaseEntityDB implementation
 */

public abstract class BaseKnowledgeDetailsHeaderFragment<T extends KnowledgeBaseEntityDB> extends Fragment {

    private static final String LOG_TAG = BaseKnowledgeDetailsHeaderFragment.class.getSimpleName();

    // Arguments
    protected static final String ARG_KNOWLEDGE_ENTITY = "ARG_KNOWLEDGE_ENTITY";
    /**
     * Both limits are read from integer resources once, when the class is initialised.
     */
    public static final int KNOWLEDGE_ITEM_NAME_LENGTH_LIMIT =
            ResourcesManager.getIntResource(R.integer.knowledge_item_name_max_length);
    public static final int KNOWLEDGE_ITEM_DESCRIPTION_LENGTH_LIMIT =
            ResourcesManager.getIntResource(R.integer.knowledge_item_description_max_length);

    /**
     * Null when no item was passed in the arguments.
     */
    protected Integer mItemId;
    protected T mKnowledgeItem;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // View references are taken before onBindData so that binding finds them ready.
        onViewInflated(view);
        onBindData();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        parseArguments();
    }

    protected abstract int getLayoutId();
    protected abstract void onViewInflated(View view);
    protected abstract void onBindData();

    public abstract void enableEditItemControls(boolean enable);
    public abstract boolean validateItem();
    public abstract boolean wasItemNameUpdated();
    public abstract boolean wasItemDescriptionUpdated();
    public abstract void resetItemToOld();
    public abstract void populateKnowledgeItem(KnowledgeBaseEntityDB knowledgeBaseEntityDB);

    /**
     * Puts only the entity into the given bundle; the caller still has to set that bundle as the
     * fragment's arguments.
     */
    protected static void setArguments(Bundle args, KnowledgeBaseEntityDB knowledgeBaseItem, String headerTitle) {
        args.putParcelable(ARG_KNOWLEDGE_ENTITY, knowledgeBaseItem);
    }

    private void parseArguments() {
        Bundle args = getArguments();
        // No null check on the bundle: a header created without arguments throws here. Only a
        // missing entity is tolerated, and it leaves mItemId null.
        mKnowledgeItem = (T)args.getParcelable(ARG_KNOWLEDGE_ENTITY);
        mItemId = (mKnowledgeItem != null) ? mKnowledgeItem.getItemId() : null;
    }
}
