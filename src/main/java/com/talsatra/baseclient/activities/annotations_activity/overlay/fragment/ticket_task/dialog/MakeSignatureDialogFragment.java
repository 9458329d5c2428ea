/*
 * Shows a signature pad and, on save, writes the signature as a PNG on a white background to the
 * output URI. If no output URI was given, it writes to a temp file instead, and then passes the
 * URI to the listener. If a reusable signature from an earlier session is stored in the app's
 * files directory, the pad starts with it. Ticking the checkbox stores the transparent pad bitmap
 * as that reusable signature. mSavedSignatureWasChanged decides whether save uses the pad's
 * strokes or reloads the stored file. setSignatureTakenListener must be called before the user
 * saves, because the save path calls the listener without a null check.
 */
package com.talsatra.baseclient.activities.annotations_activity.overlay.fragment.ticket_task.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.fragment.app.DialogFragment;

import com.talsatra.baseclient.R;
import com.talsatra.common.BaseTalsaTraApplication;
import com.talsatra.common.managers.PersistenceManager;
import com.talsatra.common.utils.FileUtils;
import com.talsatra.common.utils.ImageManager;
import com.talsatra.common.utils.Log;
import com.talsatra.common.utils.Toaster;
import com.talsatra.common.utils.ViewUtils;
import com.talsatra.common.utils.s3uploader.BitmapUtil;
import com.github.gcacace.signaturepad.views.SignaturePad;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.File;
import java.util.UUID;

public class MakeSignatureDialogFragment extends DialogFragment {

    private static final String LOG_TAG = "MakeSignatureDialogFr";

    // output saved to this uri
    private Uri mOutputUri;
    private static final String ARG_OUTPUT_URI = "output_uri";

    /**
     * This stays false until the user starts a stroke. The sign listener is attached only after
     * the prefilled bitmap is set, so loading the stored signature does not set this flag.
     */
    private boolean mSavedSignatureWasChanged;

    private SignaturePad mSignaturePad;
    private AppCompatCheckBox mSaveFurtherUsageBox;
    private View clearButton;
    private AlertDialog alertDialog;

    private OnSignatureTakenListener mSignatureTakenListener;

    // delay for setting listener after we set the previous signature to stop onSigned callbacks
    private static final int SET_LISTENER_DELAY = 400;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mOutputUri = getArguments().getParcelable(ARG_OUTPUT_URI);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        @SuppressLint("InflateParams") View v = getLayoutInflater().inflate(R.layout.dialog_make_signature, null, false);

        initUI(v);

        alertDialog = new MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.add_sign)
                .setPositiveButton(R.string.common_button_save, (dialog, which) -> onSaveButtonClicked())
                .setNegativeButton(R.string.cancel, (dialog, which) -> {
                    dismiss();
                })
                .setView(v)
                .create();

        // The buttons exist only once the dialog is shown. A prefilled signature starts them
        // enabled, and an empty pad starts them disabled.
        alertDialog.setOnShowListener(dialog -> // needed to update "enabled" state of the clear and positive button after creation
                ViewUtils.setViewsEnabled(!mSignaturePad.isEmpty(),
                        clearButton,
                        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)));

        return alertDialog;
    }

    public void initUI(View v) {
        clearButton = v.findViewById(R.id.clear);
        mSignaturePad = v.findViewById(R.id.signature);
        mSaveFurtherUsageBox = v.findViewById(R.id.save_further_usage);

        // Once the sign listener is attached, clearing also triggers onClear, which disables this
        // button and the save button.
        clearButton.setOnClickListener(view -> mSignaturePad.clear());

        // get signature that we already saved since we want to show it
        Bitmap previousSignature = getSavedSignatureFromPreviousSession();

        if (previousSignature == null) {
            // With nothing stored, there is no prefill callback to avoid, so the listener is
            // attached right away.
            setSignListener();

            return;
        }

        mSignaturePad.setSignatureBitmap(previousSignature);

        // we would just get "onSigned" on next draw, so we need to set the listener later
        BaseTalsaTraApplication.getMainAppHandler().postDelayed(this::setSignListener, SET_LISTENER_DELAY);
    }

    private void setSignListener() {
        mSignaturePad.setOnSignedListener(new SignaturePad.OnSignedListener() {
            @Override
            public void onStartSigning() {
                // Any new stroke, including one on top of a prefilled signature, enables the
                // buttons and marks the signature as changed. Save then uses the pad content
                // instead of the stored file.
                ViewUtils.setViewsEnabled(true, clearButton, alertDialog.getButton(AlertDialog.BUTTON_POSITIVE));

                mSavedSignatureWasChanged = true;
            }

            @Override
            public void onSigned() {
            }

            @Override
            public void onClear() {
                ViewUtils.setViewsEnabled(false, clearButton, alertDialog.getButton(AlertDialog.BUTTON_POSITIVE));
            }
        });
    }

    private void onSaveButtonClicked() {
        // With an empty pad, nothing is written and the listener is not called.
        if (mSignaturePad.isEmpty()) {
            Toaster.show(R.string.please_sign);

            return;
        }

        if (mSavedSignatureWasChanged) { // could have changed
            // make this signature as further usage signature
            if (mSaveFurtherUsageBox.isChecked()) {
                // The reusable copy is written before the output file and stores the transparent
                // bitmap, not the white-backed one.
                saveSignatureForFurtherUsage();
            }

            saveSignature(getSignatureBitmap());
        } else { // wasn't changed
            // The signature is unchanged, so the stored file is decoded again. If that returns
            // null, the pad's own transparent bitmap is used. Both cases then get a white
            // background.
            Bitmap savedSignatureFromPreviousSession = getSavedSignatureFromPreviousSession();

            Bitmap signatureBitmap = savedSignatureFromPreviousSession == null ? getTransparentBitmap() : savedSignatureFromPreviousSession;

            saveSignature(combineWithWhiteBackground(signatureBitmap));
        }

        // mOutputUri may have just been replaced by a temp file URI in saveSignature. The listener
        // receives that final location.
        mSignatureTakenListener.onSignatureObtained(mOutputUri);

        dismiss();
    }

    private void saveSignature(Bitmap bitmap) {
        // if OUTPUT_FILE_URI is empty -> create new and return this
        if (mOutputUri == null || mOutputUri.getPath() == null) {
            // The temp file's URI replaces mOutputUri, so the later listener call reports where
            // the bitmap went.
            mOutputUri = BitmapUtil.writeBitmapToTempFile(bitmap);
        } else {
            File outputFile = new File(mOutputUri.getPath());

            // The cached entry for this path is dropped so that views showing the image load the
            // overwritten file, not a stale copy.
            ImageManager.removeItemFromCache(Uri.fromFile(outputFile).toString());

            // transform to image
            BitmapUtil.writeBitmapToFile(bitmap, outputFile, Bitmap.CompressFormat.PNG);
        }
    }

    // return saved signature from previous session or null if nothing was saved or error occurred
    private Bitmap getSavedSignatureFromPreviousSession() {
        try {
            String fileName = PersistenceManager.getInstance().getSignatureFileName();

            if (fileName == null || fileName.isEmpty()) {
                return null;
            }

            File savedSignFile = new File(BaseTalsaTraApplication.getContext().getFilesDir(), fileName);

            if (savedSignFile.exists()) {
                // The stored width and height are copied into the options only when both are
                // positive. A 0 in either leaves the options at their defaults.
                BitmapFactory.Options options = new BitmapFactory.Options();

                int signatureFileMaxWidth = PersistenceManager.getInstance().getSignatureFileWidth();
                int signatureFileMaxHeight = PersistenceManager.getInstance().getSignatureFileHeight();

                // if we have values
                if (signatureFileMaxWidth > 0 && signatureFileMaxHeight > 0) {
                    options.outHeight = signatureFileMaxHeight;
                    options.outWidth = signatureFileMaxWidth;
                }

                // decodeFile returns null for an unreadable file, and callers treat that the same
                // as no stored signature.
                return BitmapFactory.decodeFile(savedSignFile.getAbsolutePath(), options);
            }
        } catch (Exception exc) {
            // Any failure is only logged, and the method falls through to return null.
            Log.e(LOG_TAG, exc.getMessage());
        }

        return null;
    }

    private void saveSignatureForFurtherUsage() {
        try {
            Bitmap signatureBitmap = getTransparentBitmap();

            String fileName = PersistenceManager.getInstance().getSignatureFileName();

            // The first save picks a random UUID name and records the bitmap size. Later saves
            // reuse that name and keep the size recorded the first time.
            if (fileName == null || fileName.isEmpty()) {
                fileName = UUID.randomUUID().toString() + ".PNG";

                PersistenceManager.getInstance().setSignatureFileName(fileName);
                PersistenceManager.getInstance().setSignatureFileWidth(signatureBitmap.getWidth());
                PersistenceManager.getInstance().setSignatureFileHeight(signatureBitmap.getHeight());
            }

            File targetFile = new File(BaseTalsaTraApplication.getContext().getFilesDir(), fileName);

            if (targetFile.exists()) {
                // Any existing file is deleted before the new bitmap is written under the same
                // name.
                FileUtils.deleteFile(targetFile);
            }

            BitmapUtil.writeBitmapToFile(signatureBitmap, targetFile, Bitmap.CompressFormat.PNG);
        } catch (Exception exc) {
            Log.e(LOG_TAG, exc.getMessage());
        }
    }

    private Bitmap getSignatureBitmap() {
        return combineWithWhiteBackground(getTransparentBitmap());
    }

    private Bitmap combineWithWhiteBackground(Bitmap transparentBitmap) {
        try {
            // The new bitmap has the same size and config as the input. It is filled white and the
            // signature is drawn at 0,0, so transparent pixels end up white.
            Bitmap bmOverlay = Bitmap.createBitmap(transparentBitmap.getWidth(), transparentBitmap.getHeight(), transparentBitmap.getConfig());

            Canvas canvas = new Canvas(bmOverlay);

            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(transparentBitmap, 0, 0, null);

            return bmOverlay;
        } catch (Exception exc) {
            Log.e(LOG_TAG, exc.getMessage());
        }

        // If building the white-backed copy fails, the transparent input is returned unchanged.
        return transparentBitmap;
    }

    private Bitmap getTransparentBitmap() {
        return mSignaturePad.getTransparentSignatureBitmap(true);
    }

    public void setSignatureTakenListener(OnSignatureTakenListener signatureTakenListener) {
        mSignatureTakenListener = signatureTakenListener;
    }

    public interface OnSignatureTakenListener {
        void onSignatureObtained(Uri signatureUri);
    }

    /**
     * outputUri may be null. In that case saving writes to a temp file instead.
     */
    public static MakeSignatureDialogFragment newInstance(Uri outputUri) {
        MakeSignatureDialogFragment fragment = new MakeSignatureDialogFragment();

        Bundle args = new Bundle();

        args.putParcelable(ARG_OUTPUT_URI, outputUri);

        fragment.setArguments(args);

        return fragment;
    }
}
