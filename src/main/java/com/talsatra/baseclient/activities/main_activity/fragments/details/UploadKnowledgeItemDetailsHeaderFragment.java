/*
 * Draws the header of the knowledge upload screen: the item's name, folder, size and a preview
 * chosen by its type. onCreate reads the item and the local URI from the arguments, onViewCreated
 * looks up the views, and onResume rebinds everything on each resume. Image items show their
 * thumbnail, with annotations when there are any. Audio and video items show their length read
 * from the local file, and video also gets a preview and a play overlay. The name can be edited in
 * a dialog, and the parent fragment gets it through populateKnowledgeItem.
 */
package com.talsatra.baseclient.activities.main_activity.fragments.details;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.talsatra.baseclient.R;
import com.talsatra.baseclient.dialogs.DialogFactory;
import com.talsatra.baseclient.knowledge.adapter.KnowledgeEntitiesAdapter;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeImage;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeItem;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeVideo;
import com.talsatra.common.utils.ImageManager;
import com.talsatra.common.utils.TimeUtils;
import com.talsatra.common.utils.Toaster;
import com.talsatra.common.utils.preview.PreviewHelper;
import com.talsatra.common.utils.video.VideoManagerHelper;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.text.DecimalFormat;
import java.util.concurrent.TimeUnit;

public class UploadKnowledgeItemDetailsHeaderFragment extends Fragment {

    private static final String LOG_TAG = "UploadDetailsHeader";

    private static final String ARGUMENT_KNOWLEDGE_ITEM = "ARGUMENT_KNOWLEDGE_ITEM";
    private static final String ARGUMENT_LOCAL_URI = "ARGUMENT_LOCAL_URI";

    private TextView mItemNameTv;
    private TextView mItemSizeTv;
    private TextView mFolderNameTv;
    private ImageView mItemPreview;
    private ImageView mVideoItemThumbnailOverlay;
    private ImageView mItemPreviewPlaceHolder;
    private View mMediaLengthContainerView;
    private TextView mItemLenTv;
    private ImageView mImageAnnotationIv;
    private ImageView mEditIcon;

    /**
     * Edited in place by this fragment: its name, size, thumbnail, and an id of 0 when it has
     * none.
     */
    private KnowledgeItem mKnowledgeItem;
    /**
     * Local file URI of the media; a null or empty value turns off the size lookup, the image
     * preview and the media length.
     */
    private String mLocalUri;

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.item_upload_knowledge_header, container, false);
    }

    /**
     * A static helper that only shares its name with Fragment.setArguments; newInstance passes its
     * result to the real setArguments.
     */
    private static void setArguments(Bundle args, KnowledgeItem knowledgeItem, String localUri) {
        args.putParcelable(ARGUMENT_KNOWLEDGE_ITEM, knowledgeItem);
        args.putString(ARGUMENT_LOCAL_URI, localUri);
    }

    /**
     * Expects arguments to be set, as newInstance always does.
     */
    private void parseArguments() {
        Bundle arguments = getArguments();
        mKnowledgeItem = arguments.getParcelable(ARGUMENT_KNOWLEDGE_ITEM);
        mLocalUri = arguments.getString(ARGUMENT_LOCAL_URI);
    }

    public static UploadKnowledgeItemDetailsHeaderFragment newInstance(KnowledgeItem knowledgeItem, String localUri) {
        Bundle args = new Bundle();
        setArguments(args, knowledgeItem, localUri);
        UploadKnowledgeItemDetailsHeaderFragment fragment = new UploadKnowledgeItemDetailsHeaderFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mItemNameTv = (TextView) view.findViewById(R.id.folder_more_info_title_tv);
        mItemSizeTv = (TextView) view.findViewById(R.id.folder_more_info_size);
        mFolderNameTv = (TextView) view.findViewById(R.id.folder_more_info_folder_name);
        mItemPreview = (ImageView) view.findViewById(R.id.knowledge_item_preview_iv);
        mVideoItemThumbnailOverlay = (ImageView) view.findViewById(R.id.knowledge_video_play_icon_iv);
        mItemPreviewPlaceHolder = (ImageView) view.findViewById(R.id.knowledge_item_placeholder);
        mMediaLengthContainerView = view.findViewById(R.id.knowledge_media_length_container);
        mItemLenTv = (TextView) view.findViewById(R.id.knowledge_view_item_len);
        mImageAnnotationIv = (ImageView) view.findViewById(R.id.knowledge_item_annotation_iv);
        mEditIcon = (ImageView) view.findViewById(R.id.folder_more_info_edit_icon);
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Parsing in onCreate makes the item and URI ready before onResume binds them.
        parseArguments();
    }

    @Override
    public void onResume() {
        super.onResume();
        onBindData();
    }


    private void onBindData() {
        if (isAdded() || isRemoving() || mKnowledgeItem != null) {
            mItemNameTv.setText(mKnowledgeItem.getName());
            mFolderNameTv.setText(mKnowledgeItem.getParentName());
            mItemNameTv.setOnClickListener(v -> showEditNameDialog());
            mEditIcon.setOnClickListener(v -> showEditNameDialog());
            // The size is filled from the file before it is formatted, so an item stored with size
            // 0 can still show its real size.
            checkIfSizeWasSet();
            mItemSizeTv.setText(readableFileSize(mKnowledgeItem.getSize()));

            mItemPreviewPlaceHolder.setImageResource(KnowledgeEntitiesAdapter.getPlaceHolderItem(mKnowledgeItem));
            // Each bind first resets the preview to the placeholder state, so the type-specific
            // steps start from the same state on every resume.
            mItemPreview.setImageResource(android.R.color.transparent);
            mItemPreview.setVisibility(View.INVISIBLE);
            mVideoItemThumbnailOverlay.setVisibility(View.INVISIBLE);
            mItemPreviewPlaceHolder.setVisibility(View.VISIBLE);
            mImageAnnotationIv.setVisibility(View.INVISIBLE);
            mItemLenTv.setVisibility(View.INVISIBLE);
            mMediaLengthContainerView.setBackground(null);

            // Item types other than the three below keep only the placeholder.
            switch (mKnowledgeItem.getType()) {
                case "AUDIO":
                    processMediaItem();
                    break;
                case "IMAGE":
                    processImageItem();
                    break;
                case "VIDEO":
                    processVideoItem();
            }
        }

    }

    /**
     * Needs a non-empty local URI. The annotation branch relies on the item being a
     * KnowledgeImage, or the cast throws.
     */
    private void processImageItem() {
        if ((mLocalUri == null) || mLocalUri.isEmpty()) {
            return;
        }

        if (mKnowledgeItem.getThumbnail() == null) {
            // An item without a thumbnail gets the adjusted local URI as its thumbnail, and that
            // value stays on the item.
            mKnowledgeItem.setThumbnail(ImageManager.adjustLocalFileUriIfNeeded(mLocalUri));
        }

        if (((KnowledgeImage) mKnowledgeItem).getAnnotationData().getAnnotationsInfo() != null) {
            // An item with no id gets 0 before its annotations are displayed.
            if (mKnowledgeItem.getId() == null) {
                mKnowledgeItem.setId(0);
            }
            PreviewHelper.displayImageAndAnnotations((KnowledgeImage) mKnowledgeItem, mKnowledgeItem.getThumbnail(), mItemPreview, mImageAnnotationIv,
                    false, mItemPreviewPlaceHolder);
            mItemPreview.setVisibility(View.VISIBLE);
            mImageAnnotationIv.setVisibility(View.VISIBLE);
        } else {
            mImageAnnotationIv.setVisibility(View.INVISIBLE);
            // The placeholder is swapped for the preview only after the image has finished
            // loading.
            ImageManager.displayImage(mKnowledgeItem.getThumbnail(), mItemPreview, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    mItemPreviewPlaceHolder.setVisibility(View.GONE);
                    mItemPreview.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    private void processVideoItem() {
        // Video first gets the length label from processMediaItem, then the preview and the play
        // overlay.
        processMediaItem();
        PreviewHelper.displayVideoPreview(getVideoThumbUrl(), mLocalUri, mItemPreview, mItemPreviewPlaceHolder, null);
        mVideoItemThumbnailOverlay.setVisibility(View.VISIBLE);
    }


    private void processMediaItem() {
        if ((mLocalUri == null) || mLocalUri.isEmpty()) {
            return;
        }
        // Used for audio as well as video; the duration is read from the local file.
        Uri videoUri = Uri.parse(mLocalUri);
        double videoDuration = VideoManagerHelper.retrieveVideoDuration(getActivity(), videoUri);
        String videoTimeString;
        // The duration is in milliseconds and compared with one hour (3,600,000 ms). For example,
        // 90,000 ms uses the minutes-seconds format, while 4,000,000 ms uses
        // hours-minutes-seconds.
        if (videoDuration >= TimeUnit.HOURS.toMillis(1)) {
            videoTimeString = TimeUtils.getHMSFromDuration((long) videoDuration);
        } else {
            videoTimeString = TimeUtils.getMSFromDuration((long) videoDuration);
        }
        String videoTimeTitle = getString(R.string.knowledge_video_length, videoTimeString);
        // A duration of 0 or less hides the label and clears the strip background.
        if (videoDuration > 0) {
            mItemLenTv.setText(videoTimeTitle);
            mItemLenTv.setVisibility(View.VISIBLE);
            mMediaLengthContainerView.setBackgroundColor(getResources().getColor(R.color.strip_bg_color));
        } else {
            mItemLenTv.setVisibility(View.INVISIBLE);
            mMediaLengthContainerView.setBackground(null);
        }
    }

    /**
     * A local thumbnail wins; otherwise the item must be a KnowledgeVideo for its remote thumbnail
     * to be used.
     */
    private String getVideoThumbUrl() {
        String thumbnail = mKnowledgeItem.getThumbnail();
        if (thumbnail != null) {
            return thumbnail;
        }
        return ((KnowledgeVideo) mKnowledgeItem).getRemoteThumbnail();
    }

    private void showEditNameDialog() {
        Dialog alertDialog = DialogFactory.getEditDialog(getActivity(),
                getString(R.string.details_info_name_dialog_title),
                getString(R.string.details_info_name_dialog_hint),
                mKnowledgeItem.getName(),
                BaseKnowledgeDetailsHeaderFragment.KNOWLEDGE_ITEM_NAME_LENGTH_LIMIT,
                newName -> {
                    // An empty or null name shows a toast and keeps the old name.
                    if (newName == null || newName.isEmpty()) {
                        Toaster.showShort(R.string.details_info_empty_name_mesasge);
                        return;
                    }

                    // Line breaks are removed, so "My\r\nfile" becomes "Myfile" before it is
                    // stored and shown.
                    newName = newName.replace("\n", "").replace("\r", "");
                    mKnowledgeItem.setName(newName);

                    mItemNameTv.setText(newName);
                },
                (dialog, which) -> dialog.dismiss());
        alertDialog.show();
    }

    /**
     * Uses powers of 1024 and one optional decimal. For example, 500 gives 0 groups and "500B";
     * 1536 gives 1 group and 1.5, so "1.5K"; 3,000,000 gives 2 groups and 2.86, so "2.9M".
     */
    private String readableFileSize(long size) {
        if (size <= 0) {
            return "0";
        }
        final String[] units = new String[]{"B", "K", "M", "G", "T"};
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + units[digitGroups];
    }

    /**
     * Only an item with size 0 and an existing local file is changed; the size comes from the
     * URI's path.
     */
    private void checkIfSizeWasSet() {
        if (mKnowledgeItem.getSize() == 0) {
            if (mLocalUri != null) {
                File file = new File(Uri.parse(mLocalUri).getPath());
                if (file.exists()) {
                    mKnowledgeItem.setSize(file.length());
                }
            }
        }
    }

    /**
     * Only the name is copied into the given item.
     */
    public void populateKnowledgeItem(KnowledgeItem knowledgeItem) {
        knowledgeItem.setName(mKnowledgeItem.getName());
    }

}
