/*
 * Shows a bottom sheet with up to four upload choices: camera, gallery, document and knowledge.
 * Each row is shown or hidden by a flag passed through newInstance. The flags travel in the
 * fragment arguments, are read into fields in onCreate and are applied to the rows in
 * onViewInflated. A tap on a visible row calls the matching method on the parent fragment when
 * that fragment implements OnDataUploadSelectedListener, and then dismisses the sheet.
 */
package com.talsatra.baseclient.activities.main_activity.fragments.main_ticket_screen;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.talsatra.baseclient.R;
import com.talsatra.baseclient.knowledge.view.fragement.dialog.BaseBottomSheetDialogFragment;

public class DataUploadBottomSheet extends BaseBottomSheetDialogFragment {

    private static final String TAG = "DataUploadBottomSheet";

    private static final String ARG_WITH_CAMERA    = "Camera";
    private static final String ARG_WITH_GALLERY   = "Gallery";
    private static final String ARG_WITH_DOC       = "Document";
    private static final String ARG_WITH_KNOWLEDGE = "Knowledge";

    private boolean mWithCamera;
    private boolean mWithGallery;
    private boolean mWithDoc;
    private boolean mWithKnowledge;

    /**
     * Implemented by the parent fragment hosting this sheet; each tap calls just the one method
     * that matches the tapped row.
     */
    public interface OnDataUploadSelectedListener {
        void onUploadWithCamera();

        void onUploadWithGallery();

        void onUploadWithDocument();

        void onUploadWithKnowledge();
    }

    /**
     * Three-flag form for callers without the knowledge option; it always hides that row.
     */
    public static DataUploadBottomSheet newInstance(boolean withCamera, boolean withGallery, boolean withDoc) {
        return DataUploadBottomSheet.newInstance(withCamera, withGallery, withDoc, false);
    }

    /**
     * All four flags are written here, so a sheet built this way never relies on the false
     * defaults read in onCreate.
     */
    public static DataUploadBottomSheet newInstance(boolean withCamera, boolean withGallery, boolean withDoc, boolean withKnowledge) {

        DataUploadBottomSheet sheet = new DataUploadBottomSheet();
        Bundle args = new Bundle();
        args.putBoolean(ARG_WITH_CAMERA, withCamera);
        args.putBoolean(ARG_WITH_GALLERY, withGallery);
        args.putBoolean(ARG_WITH_DOC, withDoc);
        args.putBoolean(ARG_WITH_KNOWLEDGE, withKnowledge);
        sheet.setArguments(args);
        return sheet;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Without arguments, every flag keeps its false default and every row is hidden.
        if (args != null) {
            mWithCamera = args.getBoolean(ARG_WITH_CAMERA, false);
            mWithGallery = args.getBoolean(ARG_WITH_GALLERY, false);
            mWithDoc = args.getBoolean(ARG_WITH_DOC, false);
            mWithKnowledge = args.getBoolean(ARG_WITH_KNOWLEDGE, false);
        }
    }

    @Override
    protected void onViewInflated(View inflatedView) {

        // Rows are hidden with GONE rather than INVISIBLE, so the remaining choices close up
        // without leaving empty gaps.
        LinearLayout galleryButton = (LinearLayout) inflatedView.findViewById(R.id.upload_with_gallery);
        galleryButton.setVisibility(mWithGallery ? View.VISIBLE : View.GONE);
        galleryButton.setOnClickListener(view -> {
            // The parent is looked up at click time; if it does not implement the listener, the
            // tap only closes the sheet.
            Fragment parent = getParentFragment();
            if (parent instanceof OnDataUploadSelectedListener) {
                ((OnDataUploadSelectedListener) parent).onUploadWithGallery();
            }
            dismiss();
        });

        LinearLayout choseDocument = (LinearLayout) inflatedView.findViewById(R.id.upload_with_document);
        choseDocument.setVisibility(mWithDoc ? View.VISIBLE : View.GONE);
        choseDocument.setOnClickListener(view -> {
            Fragment parent = getParentFragment();
            if (parent instanceof OnDataUploadSelectedListener) {
                ((OnDataUploadSelectedListener) parent).onUploadWithDocument();
            }
            dismiss();
        });

        LinearLayout cameraButton = (LinearLayout) inflatedView.findViewById(R.id.upload_with_camera);
        cameraButton.setVisibility(mWithCamera ? View.VISIBLE : View.GONE);
        cameraButton.setOnClickListener(view -> {
            Fragment parent = getParentFragment();
            if (parent instanceof OnDataUploadSelectedListener) {
                ((OnDataUploadSelectedListener) parent).onUploadWithCamera();
            }
            dismiss();
        });

        LinearLayout knowledgeButton = (LinearLayout) inflatedView.findViewById(R.id.upload_with_knowledge);
        knowledgeButton.setVisibility(mWithKnowledge ? View.VISIBLE : View.GONE);
        knowledgeButton.setOnClickListener(view -> {
            Fragment parent = getParentFragment();
            if (parent instanceof OnDataUploadSelectedListener) {
                ((OnDataUploadSelectedListener) parent).onUploadWithKnowledge();
            }
            dismiss();
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_upload_data;
    }
}
