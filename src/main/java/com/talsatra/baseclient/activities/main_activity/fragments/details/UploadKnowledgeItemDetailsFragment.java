/*
 * Collects the details of a new knowledge item and stores it locally for upload. A child header
 * fragment shows the item's name, size and preview, and the adapter rows hold its custom fields.
 * When the item is a copy of a ticket's media, the fields are merged with the ticket's fields.
 * Pressing the FAB checks the mandatory fields. On success, a pool thread copies the header name
 * and the adapter fields into the item, sets its verification state and temp id, writes it to the
 * database and schedules the upload job, while the screen is finished right away. On failure, an
 * error is shown.
 */
package com.talsatra.baseclient.activities.main_activity.fragments.details;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.talsatra.baseclient.R;
import com.talsatra.baseclient.activities.main_activity.UploadKnowledgeActivity;
import com.talsatra.baseclient.knowledge.model.job.UploadKnowledgeItemJob;
import com.talsatra.baseclient.knowledge.util.KnowledgeUtil;
import com.talsatra.baseclient.views.details_info.DetailsInfoFiledUtils;
import com.talsatra.common.bus.events.user.OrgConfigEvent;
import com.talsatra.common.communication.interfaces.entity.CustomFieldsHolder;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeItem;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeBaseEntity;
import com.talsatra.common.managers.FBStateManager;
import com.talsatra.common.model.BaseField;
import com.talsatra.common.model.Field;
import com.talsatra.common.model.Verifier;
import com.talsatra.common.persistence.DataBaseManager;
import com.talsatra.common.utils.JavaUtils;
import com.talsatra.common.utils.Log;
import com.talsatra.common.utils.SoftKeyboardUtil;
import com.talsatra.common.utils.TicketUtils;
import com.talsatra.common.utils.Toaster;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UploadKnowledgeItemDetailsFragment extends InfoDetailsFragment  {

    private static final String LOG_TAG = UploadKnowledgeItemDetailsFragment.class.getSimpleName();

    private static final String ARGUMENT_KNOWLEDGE_ITEM = "ARGUMENT_KNOWLEDGE_ITEM";
    private static final String ARGUMENT_LOCAL_URI = "ARGUMENT_LOCAL_URI";
    public static final String ARGUMENT_TICKET_ID = "TICKET_ID";
    public static final String ARGUMENT_IS_COPY = "IS_COPY";

    private KnowledgeItem mKnowledgeItem;
    private String mLocalUri;
    /**
     * Read from the arguments; it is -1 when no ticket id was given, and 0 when the key is
     * missing.
     */
    private Integer mTicketId;
    /**
     * When true, the adapter fields are merged with the ticket's fields, and the upload URI is
     * taken from the item itself.
     */
    private boolean mIsCopy;

    /**
     * The header keeps its own name edits, and they reach mKnowledgeItem only through
     * populateKnowledgeItem.
     */
    private UploadKnowledgeItemDetailsHeaderFragment mItemDetailsHeader;

    @Override
    protected int getActionBarMenuID() {
        return 0;
    }

    @Override
    protected CustomFieldsHolder getInfoHolder() {
        return mKnowledgeItem;
    }

    @Override
    protected void initHeader() {
        // Looks up the header by tag first, so a recreated fragment reuses the restored header
        // instead of adding a second one.
        mItemDetailsHeader = (UploadKnowledgeItemDetailsHeaderFragment) getChildFragmentManager().findFragmentByTag(UploadKnowledgeItemDetailsHeaderFragment.class.getSimpleName());
        if (mItemDetailsHeader == null) {
            mItemDetailsHeader = createHeaderFragment();
            getChildFragmentManager().beginTransaction()
                    .add(getHeaderContainerId(), mItemDetailsHeader, UploadKnowledgeItemDetailsHeaderFragment.class.getSimpleName())
                    .commit();
        }
    }

    @Override
    protected void onFieldsForAdapterPrepared() {
        for (Field field : mAdapterFieldsList) {
            String fieldName = field.getName();
            // The name is lower-cased before it is compared, so "Description" and "DESCRIPTION"
            // both match; fields with a null name are skipped.
            if (fieldName != null && JavaUtils.equals(fieldName.toLowerCase(), "description")) {
                field.setValue(mKnowledgeItem.getDescription());
            }
        }
    }

    @Override
    protected void onAdapterCreated() {
        populateTicketFields();
    }

    private UploadKnowledgeItemDetailsHeaderFragment createHeaderFragment() {
        return UploadKnowledgeItemDetailsHeaderFragment.newInstance(mKnowledgeItem, mLocalUri);
    }

    private void populateTicketFields() {
        // The merge runs in the database callback, and the adapter gets a new ArrayList holding
        // the merged fields from the ticket and the current rows.
        if (mIsCopy) {
            DataBaseManager.getInstance().getTicketWithCustomFieldsByID(mTicketId, ticket -> {
                List<Field> mergedFieldsList = DetailsInfoFiledUtils.getMergedTicketToKnowledgeFieldsList(ticket.getFields(), mAdapterFieldsList);
                mAdapterFieldsList = new ArrayList<>(mergedFieldsList);
                mAdapter.updateDataSet(mAdapterFieldsList);
            });
        }
    }

    @Override
    protected void onEditModeEnd(boolean isUpToDate) {
        SoftKeyboardUtil.hideKeyboard(getView());
    }

    @Override
    protected String getActionBarTitle() {
        return getString(R.string.upload_knowledge_item_title);
    }

    @Override
    protected String getAnalyticsCategory() {
        return "TicketDetails";
    }

    @Override
    protected int getCroutonContainer() {
        return R.id.knowledge_container;
    }

    @Override
    protected boolean useKnowledgeCustomFields() {
        return true;
    }

    private void updateKnowledgeItemAndInsertToDB() {
        Log.d(LOG_TAG, "updateKnowledgeItemAndInsertToDB: ");
        // The header must write the edited name into the item before the fields are copied and the
        // item is stored.
        mItemDetailsHeader.populateKnowledgeItem(mKnowledgeItem);
        // Light copies of the adapter rows replace the item's fields as they are at the moment of
        // the click.
        List<Field> updatedFields = TicketUtils.convertToLightFields(new ArrayList<>(mAdapter.getDataSet()));
        mKnowledgeItem.setFields(new ArrayList<>(updatedFields));

        setKnowledgeItemVerificationState();

        DataBaseManager.KnowledgeEntitiesManager knowledgeEntitiesDbManager = DataBaseManager.getInstance().getKnowledgeEntitiesDbManager();
        // The temp id is set before the thumbnail and the inserts, so both see it.
        Integer tempId = knowledgeEntitiesDbManager.generateTempKnowledgeItemID();
        mKnowledgeItem.setId(tempId);
        KnowledgeUtil.setThumbnail(getContext(), mKnowledgeItem, mLocalUri);
        List<KnowledgeBaseEntity> list = new ArrayList<>();
        list.add(mKnowledgeItem);
        // The same one-item list is passed to both insert calls, one after the other, on the
        // calling thread.
        knowledgeEntitiesDbManager.insertKnowledgeBaseEntitiesSync(list);
        knowledgeEntitiesDbManager.insertKnowledgeEntitiesSync(list);
        Log.d(LOG_TAG, "updateKnowledgeItemAndInsertToDB: inserted to db successfully - [" + list + "]");
    }

    /**
     * Users with editor permission get a verified item, with themselves as the verifier; everyone
     * else gets an unverified item, and its verifier is left unchanged.
     */
    private void setKnowledgeItemVerificationState() {
        if (com.talsatra.common.utils.KnowledgeUtil.hasKnowledgeEditorPermissions()) {
            mKnowledgeItem.setVerified(true);
            FBStateManager stateManager = FBStateManager.getInstance();
            mKnowledgeItem.setVerifiedBy(new Verifier(stateManager.getUserData().getUserId(), stateManager.getUsername()));
            return;
        }
        mKnowledgeItem.setVerified(false);
    }

    public static UploadKnowledgeItemDetailsFragment newInstance(KnowledgeItem knowledgeItem, String localUri, boolean isCopy, Integer ticketId) {
        Bundle args = new Bundle();
        args.putParcelable(ARGUMENT_KNOWLEDGE_ITEM, knowledgeItem);
        args.putString(ARGUMENT_LOCAL_URI, localUri);
        args.putInt("DETAILS_MODE", 1);
        args.putBoolean(ARGUMENT_IS_COPY, isCopy);
        // A Bundle int cannot hold null, so a null ticket id is stored as -1.
        args.putInt(ARGUMENT_TICKET_ID, (ticketId == null) ? -1 : ticketId);
        UploadKnowledgeItemDetailsFragment fragment = new UploadKnowledgeItemDetailsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void parseArguments() {
        Bundle arguments = getArguments();
        if (arguments != null) {
            mKnowledgeItem = arguments.getParcelable(ARGUMENT_KNOWLEDGE_ITEM);
            mLocalUri = arguments.getString(ARGUMENT_LOCAL_URI);
            mIsCopy = arguments.getBoolean(ARGUMENT_IS_COPY, false);
            mTicketId = arguments.getInt(ARGUMENT_TICKET_ID);
        }
    }

    @Override
    protected void initUi(View view) {
        super.initUi(view);
        setFabIcon();
        initFabClickListener();
    }

    private void setFabIcon() {
        mFabNext.setImageResource(R.drawable.ic_check_black);
    }

    private void initFabClickListener() {
        mFabNext.setOnClickListener(view -> {
            Log.d(LOG_TAG, "initFabClickListener: ");
            // Inside the background task, the insert comes before scheduling, so the job gets the
            // item with its temp id, fields and thumbnail set. finishIfNeeded runs on the main
            // thread without waiting for that task.
            if (validateFieldsAreFilled()) {
                AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                    Log.d(LOG_TAG, "initFabClickListener: AsyncTask begins");
                    updateKnowledgeItemAndInsertToDB();
                    scheduleUploadKnowledgeItemJob();
                });
                finishIfNeeded(getActivity());
            } else {
                Toaster.show(getString(R.string.mandatory_missing));
            }
        });
    }

    private void scheduleUploadKnowledgeItemJob() {
        // A copy takes its URI from the item; otherwise the local URI given in the arguments is
        // used.
        String uriStringFixed = mIsCopy ? KnowledgeUtil.getUriFromKnowledgeItem(mKnowledgeItem) : mLocalUri;
        UploadKnowledgeItemJob.scheduleJob(mKnowledgeItem, uriStringFixed, mIsCopy);
    }

    private boolean validateFieldsAreFilled() {
        if (TicketUtils.isAllMandatoryFieldsAreFilledInNewTicket(mAdapter.getDataSet())) {
            return true;
        }
        // Marks the adapter so it shows the missing-mandatory error; the click handler then shows
        // a toast.
        mAdapter.showMandatoryMissingError(true);
        return false;
    }

    /**
     * Delivered on the main thread. The new knowledge custom-field config is merged into the
     * current rows only while the fragment is alive and the adapter exists.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onOrganizationConfigurationUpdate(OrgConfigEvent event) {
        Log.d(LOG_TAG, "onOrganizationConfigurationUpdate():");
        List<BaseField> customFields = event.getResponse().getCustomFieldsKnowledge();
        if (isFragmentIsAlive() && (mAdapter != null)) {
            List<Field> mergedFieldsForAdapter = TicketUtils.getCustomFields(customFields, mAdapter.getDataSet());
            mAdapter.updateDataSet(mergedFieldsForAdapter);
        }
    }

    @Override
    protected void finishIfNeeded(Activity activity) {
        // Inside UploadKnowledgeActivity the whole activity is finished; any other host falls back
        // to the superclass behavior.
        if (activity instanceof UploadKnowledgeActivity) {
            activity.finish();
        } else {
            super.finishIfNeeded(activity);
        }
    }
}
