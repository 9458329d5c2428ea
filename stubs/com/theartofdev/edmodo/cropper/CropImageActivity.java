/* Stand-in for com.theartofdev.edmodo:android-image-cropper, which no registry here serves: shows the
 * source image in a CropImageView, and on its "Crop" button saves the cropped (and resized) image to a
 * cache file and returns its Uri and crop rectangle. It has no resources: its views are built in code. */
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends AppCompatActivity {

    private CropImageView mCropImageView;
    private Bundle mOptions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(0);
        mCropImageView = findCropImageView(getWindow().getDecorView());
        mOptions = getIntent().getBundleExtra(CropImage.EXTRA_OPTIONS);
        if (mOptions == null) {
            mOptions = new Bundle();
        }
        if (mCropImageView == null) {
            returnResult(null, null, new IllegalStateException("no CropImageView in the layout"));
            return;
        }
        Uri source = getIntent().getParcelableExtra(CropImage.EXTRA_SOURCE);
        Bitmap bitmap = null;
        if (source != null) {
            try (InputStream in = getContentResolver().openInputStream(source)) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (IOException | SecurityException e) {
                returnResult(null, null, e);
                return;
            }
        }
        if (bitmap == null) {
            returnResult(null, null, new IOException("cannot decode " + source));
            return;
        }
        // Only the aspect ratio, padding ratio and guidelines reach the view. The rotation,
        // flipping, max zoom and crop shape options in the Bundle are never read, where the
        // library's activity applies them.
        mCropImageView.setOptions(mOptions.getInt(CropImage.OPTION_ASPECT_X), mOptions.getInt(CropImage.OPTION_ASPECT_Y),
                mOptions.getFloat(CropImage.OPTION_PADDING_RATIO, 0.1f),
                mOptions.getSerializable(CropImage.OPTION_GUIDELINES) == CropImageView.Guidelines.ON);
        mCropImageView.setImageBitmap(bitmap);
        // A button over the image, not a menu item: the app's themes have no action bar.
        Button crop = new Button(this);
        crop.setText("Crop");
        crop.setOnClickListener(v -> cropAndReturn());
        addContentView(crop, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));
    }

    /**
     * Layout id 0 stands for this stand-in's own layout: one CropImageView.
     */
    @Override
    public void setContentView(int layoutResID) {
        if (layoutResID == 0) {
            setContentView(new CropImageView(this));
        } else {
            super.setContentView(layoutResID);
        }
    }

    /**
     * The crop, the scaling and the JPEG write run on the main thread when the button is pressed,
     * where the library crops in a background task.
     */
    void cropAndReturn() {
        Rect rect = mCropImageView.getCropRect();
        Bitmap cropped = Bitmap.createBitmap(mCropImageView.getBitmap(), rect.left, rect.top, rect.width(), rect.height());
        int width = mOptions.getInt(CropImage.OPTION_REQUESTED_WIDTH);
        int height = mOptions.getInt(CropImage.OPTION_REQUESTED_HEIGHT);
        // Only RESIZE_EXACT changes the size, where the library also honours its other size
        // options, such as fitting inside the requested size.
        if (width > 0 && height > 0
                && mOptions.getSerializable(CropImage.OPTION_REQUEST_SIZE) == CropImageView.RequestSizeOptions.RESIZE_EXACT) {
            cropped = Bitmap.createScaledBitmap(cropped, width, height, true);
        }
        try {
            File file = File.createTempFile("cropped", ".jpg", getCacheDir());
            try (OutputStream out = new FileOutputStream(file)) {
                cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            returnResult(Uri.fromFile(file), rect, null);
        } catch (IOException e) {
            returnResult(null, rect, e);
        }
    }

    private void returnResult(Uri uri, Rect rect, Exception error) {
        Intent data = new Intent();
        data.putExtra(CropImage.EXTRA_SOURCE, (Uri) getIntent().getParcelableExtra(CropImage.EXTRA_SOURCE));
        data.putExtra(CropImage.EXTRA_RESULT_URI, uri);
        data.putExtra(CropImage.EXTRA_RESULT_RECT, rect);
        data.putExtra(CropImage.EXTRA_RESULT_ERROR, error);
        setResult(error == null ? Activity.RESULT_OK : CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, data);
        finish();
    }

    private static CropImageView findCropImageView(View view) {
        if (view instanceof CropImageView) {
            return (CropImageView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                CropImageView found = findCropImageView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
