/*
 * Holds an image shared into the app: the constructor resizes the received content Uri with
 * BitmapUtil, stores the resulting file path as a string for Gson, and getImageUri turns that path
 * back into a Uri.
 */
package com.talsatra.baseclient.utils.sharing;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.talsatra.common.BaseTalsaTraApplication;
import com.talsatra.common.utils.s3uploader.BitmapUtil;
import com.talsatra.common.utils.s3uploader.FileUtils;
import com.google.gson.annotations.SerializedName;

public class SharedImage extends SharedMedia {
    @SerializedName("image_uri")
    private final String mImageUri;

    protected SharedImage(Uri sharedUri) {
        super(SharedMediaType.Image);

        Context context = BaseTalsaTraApplication.getContext();
        String sharedImageFile = FileUtils.getPath(context, BitmapUtil.resizeImageFileToDefault(context, sharedUri, null));
        mImageUri = sharedImageFile;
    }

    public Uri getImageUri() {
        // An empty or null stored path yields null rather than a parsed Uri.
        return TextUtils.isEmpty(mImageUri) ? null : Uri.parse(mImageUri);
    }

    @Override
    public boolean isEmpty() {
        return TextUtils.isEmpty(mImageUri);
    }
}
