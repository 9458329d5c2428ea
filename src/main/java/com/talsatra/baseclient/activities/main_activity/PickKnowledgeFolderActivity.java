/*
 * On its first creation it places KnowledgeRootPickerFragment in the knowledge container, and it
 * exposes its FragmentNavigationManager to its fragments. finishWithResult is called with the
 * chosen folder; it sets RESULT_OK with that folder and closes the screen.
 */
package com.talsatra.baseclient.activities.main_activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;

import com.talsatra.baseclient.R;
import com.talsatra.baseclient.activities.base.IFragmentActivity;
import com.talsatra.baseclient.activities.base.ToolbarActivity;
import com.talsatra.baseclient.knowledge.view.fragement.KnowledgeRootPickerFragment;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeFolderEntityDB;
import com.talsatra.common.managers.AbsFragmentNavigationManager;

/**
 * Lets the user browse the knowledge folders, from the root down, and pick one. The picked folder
 * comes back as the activity result under {@link #EXTRA_KNOWLEDGE_FOLDER}.
 */
public class PickKnowledgeFolderActivity extends ToolbarActivity implements IFragmentActivity {

    public static final String EXTRA_KNOWLEDGE_FOLDER = "knowledge_folder";

    private FragmentNavigationManager mFragmentNavigationManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_knowledge);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.pick_knowledge_folder_title);
        }
        // The manager is built on every creation, so that fragments restored after recreation can
        // reach it too.
        mFragmentNavigationManager = new FragmentNavigationManager(getSupportFragmentManager(), R.id.knowledge_container);
        // On recreation, the FragmentManager restores whichever picker fragment was showing, so
        // the root is placed only the first time; otherwise the user would be sent back to the
        // root.
        if (savedInstanceState == null) {
            mFragmentNavigationManager.replaceFragment(this, KnowledgeRootPickerFragment.newInstance());
        }
    }

    /**
     * Leaving any other way, by back or through onFinishByDialog, sets no result, so the caller
     * sees RESULT_CANCELED with no folder.
     */
    public void finishWithResult(KnowledgeFolderEntityDB knowledgeFolder) {
        setResult(Activity.RESULT_OK, new Intent().putExtra(EXTRA_KNOWLEDGE_FOLDER, knowledgeFolder));
        finish();
    }

    @Override
    public AbsFragmentNavigationManager getFragmentNavigationManager() {
        return mFragmentNavigationManager;
    }

    @Override
    public void onFinishByDialog() {
        finish();
    }

    @Override
    public void clearService() {
        // No service is bound here.
    }
}
