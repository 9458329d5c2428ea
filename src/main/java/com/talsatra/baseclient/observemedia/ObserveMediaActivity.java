/*
 * Shows a swipeable pager of images taken from one of four sources: a single image chat message
 * passed in, a ready list of knowledge entities, a knowledge database query by parent container
 * and filters, or all image messages of a ticket's chat room. onCreate reads the extras into
 * fields through openExtras, then picks the first source that is present. Knowledge entities are
 * sorted and turned into ImageChatMessage objects, so the pager adapter only ever deals with chat
 * messages. For the two query sources, a content observer feeds fresh rows back into the same
 * paths; it is registered in onStart and unregistered in onPause. While started, an inner
 * broadcast receiver closes the screen when a push says the shown ticket was reassigned, removed,
 * reopened, closed or had its status changed in a list update.
 */
package com.talsatra.baseclient.observemedia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;

import com.talsatra.baseclient.R;
import com.talsatra.baseclient.content_observers.base.ChatImagesContentObserver;
import com.talsatra.baseclient.content_observers.base.KnowledgeImagesContentObserver;
import com.talsatra.baseclient.knowledge.model.enums.filter.KnowledgeFilterRequestHelper;
import com.talsatra.baseclient.knowledge.util.KnowledgeUtil;
import com.talsatra.baseclient.managers.pushes.PushHandler;
import com.talsatra.baseclient.receivers.PushedTicketBroadcastReceiver;
import com.talsatra.baseclient.utils.fcm.PushedTicket;
import com.talsatra.baseclient.utils.fcm.TicketListUpdatedPush;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeAssetArSceneEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeBaseEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeImageEntityDB;
import com.talsatra.common.communication.ticketServerInterface.responses.Ticket;
import com.talsatra.common.entities.PushObject;
import com.talsatra.common.persistence.DataBaseManager;
import com.talsatra.common.quickBlox.messages.AbsChatMessage;
import com.talsatra.common.quickBlox.messages.image.ImageChatMessage;
import com.talsatra.common.utils.JavaUtils;
import com.talsatra.common.utils.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

public class ObserveMediaActivity extends AbsObserverMediaActivity {
    private static final String TAG = "ObserveMediaActivity";

    /**
     * Intent extra keys. The public ones can also be set by other classes; the private ones are
     * only written by the start overloads below.
     */
    public static final String ARGUMENT_MESSAGE_ID = "MESSAGE_ID";
    public static final String ARGUMENT_TICKET = "TICKET";
    public static final String ARGUMENT_IS_INTERNAL_MESSAGE = "ARGUMENT_IS_INTERNAL_MESSAGE";
    private static final String ARGUMENT_IMAGE_MESSAGE = "IMAGE_MESSAGE";
    private static final String ARGUMENT_KNOWLEDGE_ENTITY_ID = "KNOWLEDGE_ENTITY_ID";
    private static final String ARGUMENT_KNOWLEDGE_ENTITY_PARENT_ID = "KNOWLEDGE_ENTITY_PARENT_ID";
    private static final String ARGUMENT_KNOWLEDGE_SORT_TYPE = "KNOWLEDGE_SORT_TYPE";
    private static final String ARGUMENT_KNOWLEDGE_FILTER = "KNOWLEDGE_FILTER";
    private static final String ARGUMENT_KNOWLEDGE_ITEMS_LIST = "KNOWLEDGE_ITEMS_LIST";
    public static final String ARGUMENT_SHOULD_MANAGE_VIDEO_CONTROLLER = "SHOULD_MANAGE_VIDEO_CONTROLLER";
    public static final String ARGUMENT_SHOULD_ENABLE_EDIT = "SHOULD_ENABLE_EDIT";
    public static final String ARGUMENT_SHOULD_SHOW_CURTAINS = "ARGUMENT_SHOULD_SHOW_CURTAINS";
    private static final String ARGUMENT_IS_FROM_KNOWLEDGE = "IS_FROM_KNOWLEDGE";

    /**
     * Defaults to true, and openExtras reads its extra with the same default, so curtains show
     * both when the extra is missing and when there are no extras at all.
     */
    private boolean mShouldShowDisplayImageCurtains = true;
    private Ticket mTicket;
    /**
     * Id of the page to open first. In chat mode it comes from the extra; in knowledge mode it is
     * the generated id of the entity matching mKnowledgeEntityID. Afterwards it follows whichever
     * page is visible.
     */
    private String mChatMessageID;
    /**
     * Container whose children the knowledge query selects; getInt returns 0 when the extra is
     * missing.
     */
    private int mKnowledgeEntityParentID;
    private String mKnowledgeSortType;
    private ArrayList<String> mKnowledgeFilters;
    private int mKnowledgeEntityID;
    /**
     * Knowledge entities behind the pager, sorted in place by sortKnowledgeItems.
     */
    private List<KnowledgeBaseEntityDB> mItems;
    /**
     * Decides which database observer is registered and whether the toolbar shows file names.
     */
    private boolean mIsFromKnowledge;
    private ImageChatMessage mImageChatMessage;
    /**
     * Stays null until the first data arrives; setMessagesDataToAdapter uses that to choose
     * between building the pager and refreshing it.
     */
    private MediaCollectionPagerAdapter mPagerAdapter;
    private boolean mShouldManageVideoController;
    private boolean mShouldEnableEdit;
    private boolean mIsInternalMessage;

    /**
     * Created with the activity, registered in onStart and unregistered in onStop.
     */
    private final TicketsBroadcastReceiver mTicketPushBroadcastReceiver = new TicketsBroadcastReceiver();

    /**
     * Set only on the two query paths in onCreate. It stays null for a single message or a passed
     * list, and onStart and onPause then skip registration.
     */
    private ContentObserver mMediaContentObserver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Open bundle extras
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            openExtras(extras);
        }

        // openExtras returns after the first source it finds, so at most one of mImageChatMessage
        // and mItems is set. A passed list also sets mIsFromKnowledge, which is why the list is
        // checked before the flag.
        if (mImageChatMessage != null) {
            ArrayList<AbsChatMessage> messageList = new ArrayList<>(1);
            messageList.add(mImageChatMessage);
            setMessagesDataToAdapter(messageList, 0);
        } else if (mItems != null) {
            onKnowledgeItemsFetched(mItems);
        } else if (mIsFromKnowledge) {
            initKnowledgeMedia();
            initKnowledgeContentObservers();
        } else {
            initChatMedia();
            initChatContentObservers();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The mode flag picks the matching table. onPause uses the same test, so registration and
        // unregistration stay paired.
        if(mMediaContentObserver != null) {
            if (mIsFromKnowledge) {
                DataBaseManager.getInstance().getKnowledgeEntitiesDbManager().registerToKnowledgeEntityDbChange(mMediaContentObserver);
            } else {
                DataBaseManager.getInstance().registerToChatMessagesDbChange(mMediaContentObserver);
            }
        }

        // The overload that takes an export flag exists only from API 33 (TIRAMISU).
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mTicketPushBroadcastReceiver, PushHandler.getIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mTicketPushBroadcastReceiver, PushHandler.getIntentFilter());
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        
        // Pairs with the registration in onStart. Unregistering a receiver that is not registered
        // throws, so both calls must stay balanced.
        unregisterReceiver(mTicketPushBroadcastReceiver);
    }

    private void openExtras(Bundle extras) {
        // Read before the early returns so it applies to every source.
        mShouldShowDisplayImageCurtains = extras.getBoolean(ARGUMENT_SHOULD_SHOW_CURTAINS, true);

        // A single image message overrides everything else, and none of the other extras are read.
        mImageChatMessage = (ImageChatMessage) extras.getSerializable(ARGUMENT_IMAGE_MESSAGE);
        if (mImageChatMessage != null) {
            return;
        }

        // A ready list implies knowledge mode. Only the item id is read, so the sort type and
        // filters stay null and the parent id stays 0.
        mItems = extras.getParcelableArrayList(ARGUMENT_KNOWLEDGE_ITEMS_LIST);
        if (mItems != null) {
            mKnowledgeEntityID = extras.getInt(ARGUMENT_KNOWLEDGE_ENTITY_ID);
            mIsFromKnowledge = true;
            return;
        }

        // Check if it's from knowledge or from chat
        mIsFromKnowledge = extras.getBoolean(ARGUMENT_IS_FROM_KNOWLEDGE, false);
        if (mIsFromKnowledge) {
            openKnowledgeExtras(extras);
        } else {
            openChatExtras(extras);
        }
    }

    /**
     * Missing int extras come back as 0, and a missing sort type or filter list comes back as
     * null. These values are passed on unchanged to the filter helper and the comparator.
     */
    private void openKnowledgeExtras(Bundle extras) {
        // Get Extras
        mKnowledgeEntityID = extras.getInt(ARGUMENT_KNOWLEDGE_ENTITY_ID);
        mKnowledgeEntityParentID = extras.getInt(ARGUMENT_KNOWLEDGE_ENTITY_PARENT_ID);
        mKnowledgeSortType = extras.getString(ARGUMENT_KNOWLEDGE_SORT_TYPE);
        mKnowledgeFilters = extras.getStringArrayList(ARGUMENT_KNOWLEDGE_FILTER);
    }

    /**
     * The result arrives in a callback. A null or empty result closes the activity through
     * validateItems instead of showing an empty pager.
     */
    private void initKnowledgeMedia() {
        String filterSelection = KnowledgeFilterRequestHelper.getFilterSelectionStringForParent(mKnowledgeEntityParentID,
                mKnowledgeFilters);
        DataBaseManager.getInstance().getKnowledgeEntitiesDbManager().getAllImageContainersItemsByFilterSelectionAsync(filterSelection,
                knowledgeEntities -> {
            if (!validateItems(knowledgeEntities)) return;
            onKnowledgeItemsFetched(knowledgeEntities);
        });
    }

    /**
     * Shared by the passed-list path, the query callback and the knowledge observer, so every
     * refresh re-sorts and rebuilds all pages.
     */
    private void onKnowledgeItemsFetched(List<KnowledgeBaseEntityDB> knowledgeEntities) {
        mItems = knowledgeEntities;
        sortKnowledgeItems();

        // Convert list of items to chat messages
        ConvertKnowledgeImagesToChatMessagesAndContinue();
    }

    /**
     * When no comparator comes back, items keep the order they arrived in. Collections.sort
     * reorders mItems itself, which also means a list passed in through the extras is reordered.
     */
    private void sortKnowledgeItems() {
        Comparator comparator = KnowledgeUtil.getComparator(mKnowledgeSortType, false);
        if (comparator != null) {
            Collections.sort(mItems, comparator);
        }
    }

    /**
     * Only image and AR-scene entities become pages, so page positions can differ from indexes in
     * mItems. For example, [image id 5, some other entity, image id 9] with mKnowledgeEntityID 9
     * gives two messages and selectedItemIndex 1.
     */
    private void ConvertKnowledgeImagesToChatMessagesAndContinue() {
        ArrayList<AbsChatMessage> messageList = new ArrayList<>();

        int selectedItemIndex = 0;

        for (int i = 0; i < mItems.size(); i++) {
            final KnowledgeBaseEntityDB knowledgeEntity = mItems.get(i);
            ImageChatMessage imageChatMessage = null;

            if (knowledgeEntity instanceof KnowledgeImageEntityDB) {
                imageChatMessage = KnowledgeUtil.convertToImageChatMessage((KnowledgeImageEntityDB) knowledgeEntity,
                        true);
            } else if (knowledgeEntity instanceof KnowledgeAssetArSceneEntityDB) {
                imageChatMessage = KnowledgeUtil.convertToImageChatMessage((KnowledgeAssetArSceneEntityDB) knowledgeEntity);
            }

            // Ignore other types for now
            if (imageChatMessage == null) continue;

            // Give the message a unique id and the entity's details
            imageChatMessage.setMessageQBId(UUID.randomUUID().toString());
            imageChatMessage.setDescription(knowledgeEntity.getDescription());
            imageChatMessage.setFileName(knowledgeEntity.getName());

            // Only pages that were actually built are added, so messageList.size() counts pages,
            // not entities.
            messageList.add(imageChatMessage);

            //Save the index from the actual clicked item
            if (knowledgeEntity.getItemId() == mKnowledgeEntityID) {
                // A new random id is drawn on every conversion, so after an observer refresh the
                // selected message gets a new id and mChatMessageID is reset to it. If several
                // entities match, the last one wins. If none match, the index stays 0 and
                // mChatMessageID keeps its old value.
                mChatMessageID = imageChatMessage.getMessageQBId();
                // size() - 1 is the page index of the message just added, not the loop index i.
                selectedItemIndex = messageList.size() - 1;
            }
        }

        // On a refresh the index goes unused, because an existing adapter only swaps its data set.
        setMessagesDataToAdapter(messageList, selectedItemIndex);
    }

    /**
     * selectedItemIndex only matters when the pager is first built; later calls ignore it and just
     * replace the adapter's data.
     */
    private void setMessagesDataToAdapter(ArrayList<AbsChatMessage> messageList, int selectedItemIndex) {
        if (mPagerAdapter == null) {
            initAdapterAndPager(messageList, selectedItemIndex);
        } else {
            mPagerAdapter.updateDataSet(messageList);
            mPagerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * This adapter form takes no ticket or edit and video flags, unlike the chat form built in
     * onChatImagesFetched.
     */
    private void initAdapterAndPager(ArrayList<AbsChatMessage> messageList, int selectedItemIndex) {
        // Initialize a customer knowledge adapter
        mPagerAdapter = new MediaCollectionPagerAdapter(getSupportFragmentManager(), messageList, mShouldShowDisplayImageCurtains);
        // Init pager
        initViewPager(selectedItemIndex, mPagerAdapter);
    }

    private void initKnowledgeContentObservers() {
        // Callbacks run on the main looper, so they can touch the adapter and toolbar directly.
        // The observer gets the same parent id and filters as the initial query.
        mMediaContentObserver = new KnowledgeImagesContentObserver(new Handler(Looper.getMainLooper()), mKnowledgeEntityParentID, mKnowledgeFilters) {
            @Override
            protected void onKnowledgeItemsUpdatedOnDB(List<KnowledgeBaseEntityDB> knowledgeEntities) {
                Log.d(TAG, "onKnowledgeItemsUpdatedOnDB() ");
                // An update that leaves no items closes the screen, the same way an empty first
                // query does.
                if (!validateItems(knowledgeEntities)) return;
                onKnowledgeItemsFetched(knowledgeEntities);
            }
        };
    }

    private void openChatExtras(Bundle extras) {
        // Get Extras
        mTicket = (Ticket) extras.getSerializable(ARGUMENT_TICKET);
        if (mChatMessageID == null) {
            mChatMessageID = extras.getString(ARGUMENT_MESSAGE_ID);
        }
        // Missing flags default to false, which gives a read-only chat view.
        mShouldManageVideoController = extras.getBoolean(ARGUMENT_SHOULD_MANAGE_VIDEO_CONTROLLER, false);
        mShouldEnableEdit = extras.getBoolean(ARGUMENT_SHOULD_ENABLE_EDIT, false);
        mIsInternalMessage = extras.getBoolean(ARGUMENT_IS_INTERNAL_MESSAGE, false);
    }

    private void initChatMedia() {
        // Without a message id nothing is queried and no pager is built. When an id is present,
        // mTicket supplies the room to query.
        if (mChatMessageID != null) {
            //Query all image messages by dialogID
            DataBaseManager.getInstance().getImageMessagesForDialog(mTicket.getRoomId(), resultList -> {
                Log.d(TAG, "onQueryComplete: ");
                if (!validateItems(resultList)) return;
                onChatImagesFetched(resultList);
            });
        }
    }

    /**
     * Builds the adapter in its chat form, then opens on the page whose id equals mChatMessageID.
     * If no page matches, page 0 is shown.
     */
    private void onChatImagesFetched(ArrayList<AbsChatMessage> imageMessageList) {
        //Initialize a customer chat adapter
        mPagerAdapter = new MediaCollectionPagerAdapter(getSupportFragmentManager(), mTicket, mShouldManageVideoController, mShouldEnableEdit, mIsInternalMessage, mShouldShowDisplayImageCurtains);
        mPagerAdapter.updateDataSet(imageMessageList);

        // Init view pager
        ArrayList<AbsChatMessage> dataSet = mPagerAdapter.getDataSet();
        int selectedItemIndex = 0;
        for (int i = 0; i < dataSet.size(); i++) {
            AbsChatMessage absChatMessage = dataSet.get(i);
            if (JavaUtils.equals(absChatMessage.getMessageQBId(), mChatMessageID)) {
                Log.d(TAG, "onChatImagesFetched: chosen image found, url = " + ((ImageChatMessage) absChatMessage).getMarkerImageUrl());
                selectedItemIndex = i;
                break;
            }
        }
        initViewPager(selectedItemIndex, mPagerAdapter);
    }

    private void initChatContentObservers() {
        mMediaContentObserver = new ChatImagesContentObserver(new Handler(Looper.getMainLooper()), mTicket.getRoomId()) {
            @Override
            protected void onImageMessagesUpdatedOnDB(ArrayList<AbsChatMessage> messages) {
                Log.d(TAG, "onImageMessagesUpdatedOnDB() ");
                // No pager to refresh before the first query has built it, or at all without a
                // message id.
                if (mPagerAdapter == null) return;
                // An update that leaves no messages closes the screen.
                if (!validateItems(messages)) return;
                mPagerAdapter.updateDataSet(messages);
                mPagerAdapter.notifyDataSetChanged();
            }
        };
    }

    /**
     * finish() only asks for the activity to close, so each caller must also stop on a false
     * result, as the callbacks above do by returning.
     */
    private <T> boolean validateItems(List<T> resultList) {
        if (resultList == null || resultList.size() == 0) {
            finish();
            return false;
        }
        return true;
    }

    @Override
    protected void whenPageSelected(int i) {
        Log.d(TAG, "onPageSelected: position = " + i);
        // The cast expects every data-set entry to be an ImageChatMessage. The knowledge paths
        // produce only these because conversion never creates another type.
        final ImageChatMessage currentMessage = (ImageChatMessage) mPagerAdapter.getDataSet().get(i);

        // Update title and current message id
        if (mIsFromKnowledge) {
            // Only knowledge pages carry a meaningful file name for the title; chat mode leaves
            // the toolbar title untouched.
            mToolbar.setTitle(currentMessage.getFileName());
        }
        // Keeps the id pointing at the visible page.
        mChatMessageID = currentMessage.getMessageQBId();
    }

    @Override
    protected void setInitialToolbarTitleIfNeeded(int position) {
        // Same rule as whenPageSelected, applied to the page the pager opens on.
        if (mIsFromKnowledge) {
            ImageChatMessage currentMessage = (ImageChatMessage) mPagerAdapter.getDataSet().get(position);
            mToolbar.setTitle(currentMessage.getFileName());
        }
    }

    public static Intent createMediaIntent(Activity activity, Ticket ticket, String messageId, boolean shouldManageVideoController,
                                           boolean shouldEnableEdit) {
        // Public entry point that always passes false for the internal-message flag.
        return createMediaIntent(activity, ticket, messageId, shouldManageVideoController, shouldEnableEdit, false);
    }

    private static Intent createMediaIntent(Activity activity, Ticket ticket, String messageId, boolean shouldManageVideoController, boolean shouldEnableEdit, boolean isInternalMessage) {
        Intent intent = new Intent(activity, ObserveMediaActivity.class);
        intent.putExtra(ARGUMENT_TICKET, ticket);
        intent.putExtra(ARGUMENT_MESSAGE_ID, messageId);
        intent.putExtra(ARGUMENT_SHOULD_MANAGE_VIDEO_CONTROLLER, shouldManageVideoController);
        intent.putExtra(ARGUMENT_SHOULD_ENABLE_EDIT, shouldEnableEdit);
        intent.putExtra(ARGUMENT_IS_INTERNAL_MESSAGE, isInternalMessage);
        return intent;
    }

    public static void start(Activity activity, Ticket ticket, String messageId, boolean shouldManageVideoController,
                             boolean shouldEnableEdit, boolean internalMessage) {
        // Unlike the knowledge starts, this one does not check for a finishing activity.
        Intent intent = createMediaIntent(activity, ticket, messageId, shouldManageVideoController, shouldEnableEdit, internalMessage);
        activity.startActivity(intent);
    }

    public static void start(Context context, ArrayList<KnowledgeBaseEntityDB> items, int initialItemId) {
        // A ready list opens in knowledge mode with parent 0 and no sort type or filters;
        // initialItemId selects the first page.
        start(context, initialItemId, 0, null, null,
                items, true);
    }

    public static void start(Context context, String imageUrl, String imageName) {
        start(context, imageUrl, imageName, true);
    }

    public static void start(Context context, String imageUrl, String imageName, boolean shouldShowDisplayImageCurtains) {
        // Wraps a single URL in a throwaway image entity with item id 0. Opening with initial id 0
        // makes that entity match, so it becomes the selected page.
        KnowledgeImageEntityDB img = new KnowledgeImageEntityDB();
        img.setItemId(0);
        img.setUri(imageUrl);
        img.setName(imageName);
        ArrayList<KnowledgeBaseEntityDB> arrayList = JavaUtils.wrapInArrayList(img);
        start(context, 0, 0, null, null,
                arrayList, shouldShowDisplayImageCurtains);
    }

    public static void start(Activity activity, int itemId, int imgContainerId, String sortType, ArrayList<String> filters) {
        start(activity, itemId, imgContainerId, sortType, filters, null, true);
    }

    private static void start(Context context, int itemId, int imgContainerId, String sortType,
                              ArrayList<String> filters, ArrayList<KnowledgeBaseEntityDB> items,
                              boolean shouldShowDisplayImageCurtains) {
        // Does nothing for a null context or an activity that is already finishing.
        if (context == null) {
            return;
        }
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        Intent intent = new Intent(context, ObserveMediaActivity.class);
        // Every knowledge start sets this flag. When items is null, the list extra is read back as
        // null in openExtras, so the query path by parent and filters runs instead.
        intent.putExtra(ARGUMENT_IS_FROM_KNOWLEDGE, true);
        intent.putExtra(ARGUMENT_KNOWLEDGE_ENTITY_ID, itemId);
        intent.putExtra(ARGUMENT_KNOWLEDGE_ENTITY_PARENT_ID, imgContainerId);
        intent.putExtra(ARGUMENT_SHOULD_SHOW_CURTAINS, shouldShowDisplayImageCurtains);
        intent.putExtra(ARGUMENT_KNOWLEDGE_SORT_TYPE, sortType);
        intent.putExtra(ARGUMENT_KNOWLEDGE_FILTER, filters);
        intent.putExtra(ARGUMENT_KNOWLEDGE_ITEMS_LIST, items);
        context.startActivity(intent);
    }

    public static void start(Context context, ImageChatMessage imageMessage) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, ObserveMediaActivity.class);
        // A single message is shown with no query, observer or ticket, so the push receiver leaves
        // every push unhandled.
        intent.putExtra(ARGUMENT_IMAGE_MESSAGE, imageMessage);
        context.startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.scale_image_menu, menu);
        // The edit action from the shared menu is hidden here whatever flags came in the extras.
        MenuItem item = menu.findItem(R.id.action_edit);

        if (item != null) {
            item.setVisible(false);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // An OK result for request code 0 closes this screen too, without setting a result of its
        // own.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stops database change delivery while paused, using the same mode test as onStart.
        if(mMediaContentObserver != null) {
            if (mIsFromKnowledge) {
                DataBaseManager.getInstance().getKnowledgeEntitiesDbManager().unregisterFromKnowledgeEntityDbChange(mMediaContentObserver);
            } else {
                DataBaseManager.getInstance().unregisterToChatMessagesDbChange(mMediaContentObserver);
            }
        }
    }

    /**
     * Reads mTicket from the enclosing activity. In the knowledge and single-message modes there
     * is no ticket, so no push closes the screen.
     */
    private class TicketsBroadcastReceiver extends PushedTicketBroadcastReceiver {

        @Override
        protected boolean handlePush(PushedTicket push) {
            if (mTicket == null) {
                return false;
            }

            // Returning true reports the push as handled. The exit call receives the id of the
            // ticket being shown.
            if (shouldBeClosedByTicketPush(push)) {
                Log.d(TAG, "handlePush(), ticketId: " + push.getTicketId() + " pushType: " + push.getPushType().toString());

                exitWithTicketStatusChangeFlag(push, mTicket.getTicketId());
                return true;
            }

            return false;
        }

        private boolean shouldBeClosedByTicketPush(PushedTicket push) {
            if (mTicket == null) {
                return false;
            }

            // A list-update push can name many tickets, so it is matched by the status-change flag
            // and by list membership rather than by one ticket id. The cast expects this push type
            // to always arrive as a TicketListUpdatedPush.
            if (push.getPushType() == PushObject.PushTypes.TICKET_LIST_UPDATED) {
                TicketListUpdatedPush updatedPush = (TicketListUpdatedPush) push;
                return updatedPush.isTicketStatusChangePush() && updatedPush.isTicketInUpdatedList(mTicket.getTicketId());
            }

            // Other pushes close the screen only when they name this ticket and are one of four
            // types. For example, TICKET_CLOSED for ticket 42 closes the screen while ticket 42 is
            // shown, but the same push for ticket 43 does not.
            return push.getTicketId() == mTicket.getTicketId() &&
                    (push.getPushType() == PushObject.PushTypes.TICKET_REASSINGED ||
                            push.getPushType() == PushObject.PushTypes.TICKET_REMOVED ||
                            push.getPushType() == PushObject.PushTypes.TICKET_REOPENED ||
                            push.getPushType() == PushObject.PushTypes.TICKET_CLOSED);
        }
    }
}
