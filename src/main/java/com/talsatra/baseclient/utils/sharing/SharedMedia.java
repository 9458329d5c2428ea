/*
 * Base type for content received through a share intent; extractSharedMediaFromIntent reads the
 * intent's MIME type and builds a SharedText or SharedImage, each tagged with its SharedMediaType.
 */
package com.talsatra.baseclient.utils.sharing;

import android.content.Intent;
import android.net.Uri;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class SharedMedia implements Serializable {

    public enum SharedMediaType {
        Image,
        Text
    }

    @SerializedName("shared_media_type")
    protected SharedMediaType mSharedMediaType;

    protected SharedMedia(SharedMediaType sharedMediaType) {
        super();
        mSharedMediaType = sharedMediaType;
    }

    public SharedMediaType getSharedMediaType() {
        return mSharedMediaType;
    }

    public static SharedMedia extractSharedMediaFromIntent(Intent receivedIntent) {
        SharedMedia sharedMedia = null;
        String type = receivedIntent.getType();

        // If Sent as Text or Image and send as URL or Title then will be resolved as text
        if ("text/plain".equals(type)){
            String sharedText = receivedIntent.getStringExtra(Intent.EXTRA_TEXT);
            sharedMedia = new SharedText(sharedText);
        }
        else if(type != null && type.startsWith("image/")){
            Uri sharedImageUri = receivedIntent.getParcelableExtra(Intent.EXTRA_STREAM);
            sharedMedia = new SharedImage(sharedImageUri);
        }

        return sharedMedia;
    }


    /**
     * Subclasses override this to report missing content.
     */
    public boolean isEmpty() {
        return false;
    }
}
