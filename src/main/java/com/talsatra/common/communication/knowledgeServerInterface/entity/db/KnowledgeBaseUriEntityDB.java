/*
 * Adds a remote URI and a byte size to the custom-fields knowledge entity, and decides which URI a
 * viewer should open. When the offline download is complete and a local path can be built, the
 * local path wins; otherwise the remote URI is used. The local path joins the offline manager's
 * base directory, a per-type subdirectory, the item id and an extension taken from the URI. In the
 * parcel format, uri and size follow the superclass fields, so both directions call super first.
 */
package com.talsatra.common.communication.knowledgeServerInterface.entity.db;

import android.os.Parcel;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.talsatra.common.knowledge.offline.converters.EntityTypeToSubPathConverter;
import com.talsatra.common.knowledge.offline.manager.KnowledgeOfflineManager;
import com.talsatra.common.model.BaseField;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.util.List;

public class KnowledgeBaseUriEntityDB extends KnowledgeCustomFieldsEntityDB {

    public static final Creator<KnowledgeBaseUriEntityDB> CREATOR = new Creator<KnowledgeBaseUriEntityDB>() {
        @Override
        public KnowledgeBaseUriEntityDB createFromParcel(Parcel source) {
            return new KnowledgeBaseUriEntityDB(source);
        }

        @Override
        public KnowledgeBaseUriEntityDB[] newArray(int size) {
            return new KnowledgeBaseUriEntityDB[size];
        }
    };

    /**
     * Remote address of the item's content; it is also the first source for the file extension.
     */
    @SerializedName("uri")
    private String mUri;

    @SerializedName("size")
    private long mSize;

    public KnowledgeBaseUriEntityDB() {
    }

    public KnowledgeBaseUriEntityDB(Integer mItemId, String mName, String mType, String mThumbnail,
                                    List<BaseField> mCustomFields, String uri, long size) {
        super(mItemId, mName, mType, mThumbnail, mCustomFields);
        mUri = uri;
        mSize = size;
    }

    /**
     * super(in) must run first so that the parcel is positioned past the base fields before uri
     * and size are read.
     */
    protected KnowledgeBaseUriEntityDB(Parcel in) {
        super(in);
        mUri = in.readString();
        mSize = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mUri);
        dest.writeLong(mSize);
    }

    /**
     * getExtension calls this when mUri is null and then reads mUri again; here it does nothing,
     * so the extension stays empty.
     */
    protected void reloadUri() {
    }

    /**
     * The offline path replaces the remote one only if the download is COMPLETE and getLocalUri
     * produced a non-empty string.
     */
    public String getUriForView() {
        String uri = mUri;
        if (isAvailableOffline()) {
            String offlineUri = getLocalUri();
            if (!TextUtils.isEmpty(offlineUri)) {
                uri = offlineUri;
            }
        }

        return uri;
    }

    /**
     * Returns null if the offline manager has no base directory or the type has no subdirectory.
     * The subdirectory is concatenated directly with the id, so it must carry its own trailing
     * separator. Example: base "/kb", subdirectory "video/", id 42, extension "mp4" gives
     * "/kb/video/42.mp4"; an empty extension leaves "42." with a trailing dot.
     */
    public String getLocalUri() {
        String baseDirPath = KnowledgeOfflineManager.getInstance().getBaseDirPath();
        if (baseDirPath == null) {
            return null;
        }

        String typeSubDirPath = EntityTypeToSubPathConverter.convert(this);
        if (typeSubDirPath == null) {
            return null;
        }

        return baseDirPath + File.separator + typeSubDirPath + getItemId() + "." + getExtension();
    }

    public String getRemoteUri() {
        return mUri;
    }

    public void setUri(String uri) {
        this.mUri = uri;
    }

    public void setSize(long size) {
        this.mSize = size;
    }

    public long getSize() {
        return mSize;
    }

    public String getExtension() {
        String fileUrl = mUri;
        if (fileUrl == null) {
            reloadUri();
            fileUrl = mUri;
        }

        return extractExtensionFromString(fileUrl);
    }

    /**
     * Takes the text after the last dot and cuts it at the last "(" unless that bracket is its
     * first character, then trims. For example, "report.pdf (2)" gives "pdf (2)" and then "pdf".
     * Null, empty or dotless input gives "".
     */
    private String extractExtensionFromString(String fileUrl) {
        String extension = "";
        if (!TextUtils.isEmpty(fileUrl)) {
            int index = fileUrl.lastIndexOf(".");
            if (index >= 0) {
                extension = fileUrl.substring(index + 1);

                int bracketPosition = extension.lastIndexOf("(");
                if (bracketPosition > 0) {
                    extension = extension.substring(0, bracketPosition).trim();
                }
            }
        }

        return extension;
    }

    public String getExtensionFromName() {
        return extractExtensionFromString(getName());
    }

    /**
     * Tries the URI's extension first, then MimeTypeMap's URL-based guess on the name, and finally
     * the text after the last dot in the name.
     */
    public String obtainExtension() {
        String extension = getExtension();
        if (TextUtils.isEmpty(extension)) {
            extension = MimeTypeMap.getFileExtensionFromUrl(getName());
        }

        if (TextUtils.isEmpty(extension)) {
            extension = getExtensionFromName();
        }

        return extension;
    }

    @Override
    public String toString() {
        return "KnowledgeBaseUriEntityDB{" +
                "mUri='" + mUri + '\'' +
                ", mSize=" + mSize +
                "} " + super.toString();
    }
}
