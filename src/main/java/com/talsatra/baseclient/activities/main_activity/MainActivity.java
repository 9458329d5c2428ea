/*
 * Places fragments in the knowledge container through a FragmentNavigationManager, which it hands
 * to those fragments through IFragmentActivity. startAnnotationEditor packs the ticket, video
 * flag, image message and internal flag into the intent. On the first creation only, onCreate
 * unpacks them into an AnnotationEditorFragment for the CHAT flow. Without the image-message
 * extra, nothing is placed in the container.
 */
package com.talsatra.baseclient.activities.main_activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.talsatra.baseclient.R;
import com.talsatra.baseclient.activities.base.IFragmentActivity;
import com.talsatra.baseclient.activities.base.ToolbarActivity;
import com.talsatra.baseclient.activities.main_activity.fragments.AnnotationEditorFragment;
import com.talsatra.baseclient.enums.EAnnotationsEditorCallerFlowType;
import com.talsatra.common.communication.ticketServerInterface.responses.Ticket;
import com.talsatra.common.managers.AbsFragmentNavigationManager;
import com.talsatra.common.quickBlox.messages.image.ImageChatMessage;

/**
 * Hosts the ticket screens of the base client; fragments under it leave push handling to it.
 * Started with an image message, it opens that message in the annotations editor.
 */
public class MainActivity extends ToolbarActivity implements IFragmentActivity {

    private static final String EXTRA_TICKET = "EXTRA_TICKET";
    private static final String EXTRA_SHOULD_MANAGE_VIDEO = "EXTRA_SHOULD_MANAGE_VIDEO";
    private static final String EXTRA_IMAGE_MESSAGE = "EXTRA_IMAGE_MESSAGE";
    private static final String EXTRA_INTERNAL_MESSAGE = "EXTRA_INTERNAL_MESSAGE";

    private FragmentNavigationManager mFragmentNavigationManager;

    /**
     * Opens the image message in the annotations editor, to edit its annotations and send it again.
     */
    public static void startAnnotationEditor(Activity activity, Ticket ticket, boolean shouldManageVideo,
                                             ImageChatMessage message, boolean isInternalMessage) {
        Intent intent = new Intent(activity, MainActivity.class);
        // Ticket and message are read back with getSerializable, so this round trip holds only
        // while putExtra takes them through its Serializable overload.
        intent.putExtra(EXTRA_TICKET, ticket);
        intent.putExtra(EXTRA_SHOULD_MANAGE_VIDEO, shouldManageVideo);
        intent.putExtra(EXTRA_IMAGE_MESSAGE, message);
        intent.putExtra(EXTRA_INTERNAL_MESSAGE, isInternalMessage);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_knowledge);
        // The manager is built on every creation, not only the first, because fragments restored
        // after recreation also ask getFragmentNavigationManager for it.
        mFragmentNavigationManager = new FragmentNavigationManager(getSupportFragmentManager(), R.id.knowledge_container);

        Bundle extras = getIntent().getExtras();
        // On recreation, the FragmentManager restores the fragment already shown, so the editor is
        // placed only on the first creation, and only when an image message was passed.
        if (savedInstanceState == null && extras != null && extras.containsKey(EXTRA_IMAGE_MESSAGE)) {
            mFragmentNavigationManager.replaceFragment(this, AnnotationEditorFragment.newInstance(
                    (Ticket) extras.getSerializable(EXTRA_TICKET),
                    extras.getBoolean(EXTRA_SHOULD_MANAGE_VIDEO),
                    EAnnotationsEditorCallerFlowType.CHAT,
                    (ImageChatMessage) extras.getSerializable(EXTRA_IMAGE_MESSAGE),
                    extras.getBoolean(EXTRA_INTERNAL_MESSAGE)));
        }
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
