/*
 * Shows a screen that uploads one chat message into a knowledge folder, either as a copy or as a
 * forward. onCreate reads the message, the target folder, the copy flag and the ticket id from the
 * launching intent's extras. It then builds a navigation manager bound to the knowledge container,
 * and initUI picks the upload flow by message type and hands everything to KnowledgeUtil. The two
 * static getUploadKnowledgeIntent builders write the same extra keys that onCreate reads, so
 * renaming a key in one place means changing it in the other.
 */
package com.talsatra.baseclient.activities.main_activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.ActionBar;

import com.talsatra.baseclient.R;
import com.talsatra.baseclient.activities.base.IFragmentActivity;
import com.talsatra.baseclient.activities.base.ToolbarActivity;
import com.talsatra.baseclient.knowledge.util.KnowledgeUtil;
import com.talsatra.common.BaseTalsaTraApplication;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeFolderEntityDB;
import com.talsatra.common.managers.AbsFragmentNavigationManager;
import com.talsatra.common.quickBlox.messages.AbsChatMessage;
import com.talsatra.common.quickBlox.messages.AttachmentChatMessage;
import com.talsatra.common.quickBlox.messages.AudioChatMessage;
import com.talsatra.common.quickBlox.messages.VideoChatMessage;
import com.talsatra.common.quickBlox.messages.image.ImageChatMessage;

public class UploadKnowledgeActivity extends ToolbarActivity implements IFragmentActivity{
    private static final String TAG = "UploadKnowledgeActivity";

    private AbsChatMessage mMessageToForward;
    private KnowledgeFolderEntityDB mKnowledgeFolder;
    private boolean mIsCopy;
    private int mTicketId;
    private FragmentNavigationManager mFragmentNavigationManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_upload_knowledge);

        Bundle extra = getIntent().getExtras();
        if (extra != null){
            // initUI calls getMessageType on this field without a null check, so the launching
            // intent must carry a message under this key.
            mMessageToForward = (AbsChatMessage) extra.getSerializable("selected_message");
            mKnowledgeFolder = extra.getParcelable("knowledge_folder");
            mIsCopy = extra.getBoolean("IS_COPY", false);
            // When no ticket id was passed, -1 is used.
            mTicketId = extra.getInt("TICKET_ID", -1);
        }

        // The manager has to exist before initUI runs, because every upload flow receives it.
        mFragmentNavigationManager = new FragmentNavigationManager(getSupportFragmentManager(), R.id.knowledge_container);
        initUI();
    }

    private void initUI() {
        Log.d(TAG, "initUI: ");
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null){
            actionBar.setTitle("Upload to knowledge");
        }

        // Image, HQImage and Diagram share the image flow, and DOCUMENT and PDF share the
        // document-forward flow. Each cast must match the message subclass for its type. Only the
        // video and audio flows also receive this activity. Any other type just logs an error and
        // leaves the container empty.
        switch (mMessageToForward.getMessageType()){
            case Image:
            case HQImage:
            case Diagram:
                KnowledgeUtil.openImageUpload((ImageChatMessage) mMessageToForward,
                        mKnowledgeFolder, mFragmentNavigationManager, null, mIsCopy, mTicketId);
                break;
            case Video:
                KnowledgeUtil.openVideoUpload((VideoChatMessage) mMessageToForward,
                        mKnowledgeFolder, mFragmentNavigationManager, this, null, mIsCopy, mTicketId);
                break;
            case AUDIO:
                KnowledgeUtil.openAudioUpload((AudioChatMessage) mMessageToForward,
                        mKnowledgeFolder, mFragmentNavigationManager, this, null, mIsCopy, mTicketId);
                break;
            case DOCUMENT:
            case PDF:
                KnowledgeUtil.openDocumentForward((AttachmentChatMessage) mMessageToForward,
                        mKnowledgeFolder, mFragmentNavigationManager, null, mIsCopy, mTicketId);
                break;
            default:
                Log.e(TAG, "initUI: mMessageToForward.getMessageType() not supported.");
        }
    }


    @Override
    public AbsFragmentNavigationManager getFragmentNavigationManager() {
        return mFragmentNavigationManager;
    }

    @Override
    public void onFinishByDialog() {
        //Not in use here.

    }

    @Override
    public void clearService() {
        //not in use.

    }

    /**
     * @param intent this is the intent whose extras are copied.
     * @param isCopy True for copy, False for forward.
     */
    public static Intent getUploadKnowledgeIntent(Intent intent, boolean isCopy, int mTicketId) {
        // Uses the application context, so it can be called without an Activity at hand. All
        // extras of the given intent are copied first, for example one already holding
        // selected_message and knowledge_folder. Then IS_COPY and TICKET_ID are written, and these
        // override any values the source carried.
        Intent indexIntent = new Intent(BaseTalsaTraApplication.getContext(), UploadKnowledgeActivity.class);
        indexIntent.putExtras(intent);
        indexIntent.putExtra("IS_COPY", isCopy);
        indexIntent.putExtra("TICKET_ID", mTicketId);
        return indexIntent;
    }

    public static Intent getUploadKnowledgeIntent(Context context, AbsChatMessage messageToForward,
                                                  KnowledgeFolderEntityDB knowledgeFolder, boolean isCopy, int mTicketId) {

        // These keys match what onCreate reads back: the message with getSerializable and the
        // folder with getParcelable.
        Intent intent = new Intent(context, UploadKnowledgeActivity.class);
        intent.putExtra("selected_message", messageToForward);
        intent.putExtra("knowledge_folder", knowledgeFolder);
        intent.putExtra("IS_COPY", isCopy);
        intent.putExtra("TICKET_ID", mTicketId);

        return intent;
    }
}
