/*
 * Base details screen that lists custom fields in a RecyclerView and switches them between
 * read-only and editable. In onCreate it reads the details mode, lets the subclass parse its
 * arguments, builds an adapter list and a separate baseline list from the subclass's holder, and
 * creates the adapter. In onViewCreated it wires the views and calls the subclass hooks in a fixed
 * order. Edit and save menu items, and back presses, move in and out of edit mode, and unsaved
 * changes prompt a discard dialog. Between onStart and onStop it listens on the event bus so field
 * translations can be refreshed.
 */
package com.talsatra.baseclient.activities.main_activity.fragments.details;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talsatra.baseclient.R;
import com.talsatra.baseclient.activities.annotations_activity.AnnotationsViewContentRouterActivity;
import com.talsatra.baseclient.activities.base.fragments.IOnBackPressedListener;
import com.talsatra.baseclient.activities.main_activity.fragments.base.NotificationHandleBaseFragment;
import com.talsatra.baseclient.activities.main_activity.fragments.dialogs.EditTextDialogFragment;
import com.talsatra.baseclient.adapters.viewholders.InfoDetailsAdapter;
import com.talsatra.baseclient.dialogs.DialogFactory;
import com.talsatra.baseclient.views.details_info.DetailsInfoView;
import com.talsatra.common.bus.FBEventBus;
import com.talsatra.common.communication.interfaces.entity.CustomFieldsHolder;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeAsset;
import com.talsatra.common.model.BaseField;
import com.talsatra.common.model.Field;
import com.talsatra.common.utils.BrandingManager;
import com.talsatra.common.utils.Log;
import com.talsatra.common.utils.SoftKeyboardUtil;
import com.talsatra.common.utils.TicketUtils;
import com.talsatra.translationrepository.event.TranslationUpdatedEvent;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

/**
 * Base info fragment that displays the custom field list details together with
 * a details info view.
 */

public abstract class InfoDetailsFragment extends NotificationHandleBaseFragment
        implements IOnBackPressedListener, EditTextDialogFragment.OnEditTextDialogFragmentEvent,
        InfoDetailsAdapter.InfoDetailsClickListener {
    public static final int TICKET_DETAILS_TEXT_ITEM_LENGHT_LIMIT = 250;

    /**
     * Bundle key for the int mode; a missing key or missing arguments leave mode 0, which matches
     * no case below.
     */
    protected static final String DETAILS_MODE = "DETAILS_MODE";

    private static final String LOG_TAG = InfoDetailsFragment.class.getSimpleName();
    // External View's References
    private RecyclerView mFieldsRecycler;

    protected FloatingActionButton mFabNext;

    // Members

    protected DetailsInfoView mDetailsInfoView;

    /**
     * Modes 1 to 4 are handled; any other value changes neither the fab nor the field state.
     */
    protected int mDetailsMode;
    protected InfoDetailsAdapter mAdapter;
    protected List<Field> mFieldsList;
    /**
     * Shown list; it may lack the URGENT field, while mFieldsList keeps the values as they were
     * loaded, for comparison.
     */
    protected List<Field> mAdapterFieldsList;

    protected boolean mIsInEditMode;

    /**
     * Created with the recycler but only attached while the fields are disabled.
     */
    DividerItemDecoration mDividerItemDecoration;

    @Override
    protected void initFragmentEventListener(Activity activity) {
        super.initFragmentEventListener(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            mDetailsMode = args.getInt(DETAILS_MODE);
        }

        // Subclass arguments are parsed first because getInfoHolder depends on them when the field
        // lists are built.
        parseArguments();

        getFieldsForAdapter();

        // The adapter exists before any view does, so initUi can attach it directly.
        mAdapter = new InfoDetailsAdapter(mAdapterFieldsList, mDetailsMode, this);

        onAdapterCreated();
    }

    protected boolean shouldRemoveUrgentField() {
        // In mode 1 the URGENT field is taken out of the adapter list.
        return mDetailsMode == 1;
    }

    protected void onAdapterCreated() {
        // do nothing in base
    }

    private void removeUrgentFieldFromAdapter() {
        if (mAdapterFieldsList == null) {
            return;
        }

        // Returns after the first URGENT match, so only one field is removed and the index shift
        // after removal never matters.
        for (int i = 0; i < mAdapterFieldsList.size(); i++) {
            if (mAdapterFieldsList.get(i).getType().equals("URGENT")) {
                mAdapterFieldsList.remove(i);
                return;
            }
        }
    }

    protected void onFieldsForAdapterPrepared() {
        // do nothing in base
    }

    private void getFieldsForAdapter() {
        // Fetched twice: once for the adapter and once as the baseline used by wereFieldsUpdated.
        // URGENT removal and the prepared hook run after both are built.
        mAdapterFieldsList = TicketUtils.getCustomFields(getInfoHolder(), useKnowledgeCustomFields());
        mFieldsList = TicketUtils.getCustomFields(getInfoHolder(), useKnowledgeCustomFields());

        if (shouldRemoveUrgentField()) {
            removeUrgentFieldFromAdapter();
        }

        onFieldsForAdapterPrepared();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_info_details, container, false);
    }

    @Override
    public void onDestroyView() {
        // Hides the keyboard while the activity is still reachable, before the view goes away.
        SoftKeyboardUtil.hideKeyboard(getActivity());
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initUi(view);
    }

    protected void initUi(View view) {
        //-- configure ticket adapter
        mFieldsRecycler = (RecyclerView) view.findViewById(R.id.details_recycler_view);

        initRecycleViewAndSetAdapter();

        // Show info title only in this details mode
        TextView infoTitle = (TextView) view.findViewById(R.id.info_title);
        // The info title is shown only in mode 3 and left as the layout sets it otherwise.
        if (mDetailsMode == 3) {
            infoTitle.setVisibility(View.VISIBLE);
        }

        //-- configure fab next button
        mFabNext = (FloatingActionButton) view.findViewById(R.id.fab_next);

        // Must follow initRecycleViewAndSetAdapter, because enableFields uses the recycler and its
        // divider decoration.
        handleTicketModes();

        // Apply branding colors to fab
        setUIAccordingToBranding();

        // Get Widget reference
        mDetailsInfoView = (DetailsInfoView) view.findViewById(R.id.details_info_view);

        initHeader();

        initDetailsInfo();

        initSharingOptionsContainer();

        initAdditionalDetailsContainer(view);

        // If the edit flag is already set when the view is built, edit mode is entered again.
        if (mIsInEditMode) {
            startSaveActionMode();
        }
    }

    protected void initDetailsInfo() {
        // Hook for subclasses
    }

    protected void initHeader() {
        // Hook for subclasses
    }

    private void setUIAccordingToBranding() {
        BrandingManager.getInstance().setColorsToView(mFabNext);
    }

    protected int getHeaderContainerId() {
        return R.id.details_header_container;
    }

    protected int getSharingOptionsContainerId() {
        return R.id.first_container;
    }

    protected int getAdditionalDetailsContainerId() {
        return R.id.second_container;
    }

    protected void initSharingOptionsContainer() {
        // Hook for subclasses
    }

    protected void initAdditionalDetailsContainer(View view) {
        // Hook for subclasses
    }

    protected void initRecycleViewAndSetAdapter() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);

        //-- set layout manager
        mFieldsRecycler.setNestedScrollingEnabled(false);
        mFieldsRecycler.setLayoutManager(layoutManager);
        // The decoration is only created here; enableFields(false) adds it.
        mDividerItemDecoration = new DividerItemDecoration(getContext(), layoutManager.getOrientation());
        mFieldsRecycler.setAdapter(mAdapter);
    }

    private void handleTicketModes() {
        // Mode 1 keeps the fab with editable fields, mode 3 hides it with editable fields, and
        // modes 2 and 4 hide it with read-only fields.
        switch (mDetailsMode) {
            case 1:
                enableFields(true);
                break;

            case 2:
                mFabNext.hide();
                enableFields(false);
                break;

            case 3:
                mFabNext.hide();
                enableFields(true);
                break;

            case 4:
                mFabNext.hide();
                enableFields(false);
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.edit) {
            onEditClicked();
            return true;
        }

        if (id == R.id.save) {
            onEditModeEnd(true);
            return true;
        }

        // Any other menu item, including the home arrow, is handled as a back press.
        onBackPressed();
        return true;
    }

    @Override
    public boolean onBackPressed() {
        // In edit mode, back cancels the edit instead of leaving the screen.
        if (mIsInEditMode) {
            onEditModeEnd(false);
            return true;
        }

        // Only mode 3 checks for unsaved field changes before leaving; other modes finish
        // directly.
        if (mDetailsMode == 3 && wereFieldsUpdated()) {

            // query user
            DialogFactory.createDiscardTicketChangesDialog(getActivity(), () -> {
                finishIfNeeded(getActivity());
            }).show();
        } else {
            // finish activity
            finishIfNeeded(getActivity());
        }

        return true;
    }

    protected abstract void onEditModeEnd(boolean saved);

    protected void returnBackToReviewMode() {
        Timber.d("returnBackToReviewMode");
        // The flag is cleared before the action bar is rebuilt, so the menu reflects review mode.
        mIsInEditMode = false;

        invalidateActionbar();
        invalidateFields();
        enableFields(false);
    }

    protected void invalidateFields() {
    }

    protected void finishIfNeeded(Activity activity) {
        if (activity instanceof AnnotationsViewContentRouterActivity) {
            activity.finish();
        } else {
            mFragmentEventListener.onActionBarBackPressed();
        }
    }

    protected void onEditClicked() {
        Log.d(LOG_TAG, "onEditClicked() ");

        startSaveActionMode();
    }

    protected void enableEdit() {
        enableFields(true);
    }

    protected void enableFields(boolean enable) {
        Log.d(LOG_TAG, "enableFields: " + enable);
        mAdapter.enableFields(enable);

        if (enable) {
            // Editable fields show no dividers, and read-only fields get them back.
            mFieldsRecycler.removeItemDecoration(mDividerItemDecoration);
        } else {
            mFieldsRecycler.addItemDecoration(mDividerItemDecoration);
        }
    }

    protected void startSaveActionMode() {
        mIsInEditMode = true;
        invalidateActionbar();

        enableEdit();
    }

    protected boolean useKnowledgeCustomFields() {
        return false;
    }

    protected boolean wereFieldsUpdated() {
        // Each adapter field is matched by id against the baseline. For example, if the adapter
        // holds fields 5 and 7 and the baseline holds only 5 with the same value, field 7 finds no
        // match and counts as unchanged, so the result is false.
        for (Field parsedField : mAdapter.getDataSet()) {
            BaseField oldField = null;
            for (Field field : mFieldsList) {
                if (parsedField.getId() == field.getId()) {
                    oldField = field;
                    break;
                }
            }

            if (wasFieldUpdated(parsedField, oldField)) {
                return true;
            }
        }

        return false;
    }

    private boolean wasFieldUpdated(Field parsedField, BaseField oldField) {
        // A null on either side counts as unchanged; otherwise the values are compared by
        // compareValueTo.
        return parsedField != null && oldField != null && !oldField.compareValueTo(parsedField);
    }

    /**
     * Parse arguments bundle of current fragment
     */
    abstract protected void parseArguments();

    //
    // Implementations
    //

    @Override
    protected int getActionBarIcon() {
        // Mode 1 keeps the base icon; every other mode shows a close icon.
        if (mDetailsMode == 1) {
            return super.getActionBarIcon();
        }

        return R.drawable.ic_close_white;
    }

    @Override
    public void onEditTextValueChanged(String value) {
    }

    @Override
    public void onAssetFieldClick(KnowledgeAsset knowledgeAssetToLaunch) {
        // Do nothing, implement in sub classes
    }

    /**
     * Get info holder for processed fields
     *
     * @return info holder
     */
    abstract protected CustomFieldsHolder getInfoHolder();

    /**
     * Delivered on the main thread, so the adapter can be refreshed directly; events arriving
     * before the adapter exists are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTranslationUpdated(TranslationUpdatedEvent event) {
        if (mAdapter != null) {
            mAdapter.updateFieldsTranslation();
            mAdapter.notifyDataSetChanged();
        }
    }

    private void registerBusIfNeeded() {
        EventBus bus = FBEventBus.getBus();
        // Checking first avoids EventBus throwing on a second register of the same subscriber.
        if (!bus.isRegistered(this)) {
            bus.register(this);
        }
    }

    private void unregisterBusIfNeeded() {
        EventBus bus = FBEventBus.getBus();
        if (bus.isRegistered(this)) {
            bus.unregister(this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        registerBusIfNeeded();
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterBusIfNeeded();
    }
}
