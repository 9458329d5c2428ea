/*
 * Folder entity holding per-type item counts, two delta times and a size, with a getter and setter
 * for each. All of them round-trip through a Parcel after the superclass data. Gson fills the
 * counters and delta times from the JSON keys named in the annotations. mSize has no such
 * annotation and is reached through the KnowledgeSizeable getSize and setSize pair. A folder
 * reports that it cannot be shared.
 */
package com.talsatra.common.communication.knowledgeServerInterface.entity.db;

import android.os.Parcel;
import android.os.Parcelable;

import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeSizeable;
import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class KnowledgeFolderEntityDB extends KnowledgeBaseEntityDB implements KnowledgeSizeable {

    /**
     * The counters are primitive ints, so each starts at 0 and stays 0 when its key is absent from
     * the JSON.
     */
    @SerializedName("folders_count")
    private int mFolderCount;

    @SerializedName("videos_count")
    private int mVideoCount;

    @SerializedName("snippets_count")
    private int mSnippetCount;

    @SerializedName("documents_count")
    private int mDocumentCount;

    @SerializedName("datapulse_count")
    private int mDatapulseCount;

    @SerializedName("audios_count")
    private int mAudioCount;

    @SerializedName("images_count")
    private int mImageCount;

    /**
     * Both delta times are longs held as received; nothing in this class reads or compares them.
     */
    @SerializedName("delta_time")
    private long mDeltaTime;

    @SerializedName("delta_time_for_containers")
    private long mDeltaTimeForContainers;

    @SerializedName("procedures_count")
    private int mProcedureCount;

    /**
     * Size has no SerializedName, unlike the fields above, but it is parcelled and printed by
     * toString like them.
     */
    private long mSize;

    public int getFolderCount() {
        return mFolderCount;
    }

    public void setFolderCount(int folderCount) {
        mFolderCount = folderCount;
    }

    public int getVideoCount() {
        return mVideoCount;
    }

    public void setVideoCount(int videoCount) {
        mVideoCount = videoCount;
    }

    public int getSnippetCount() {
        return mSnippetCount;
    }

    public void setSnippetCount(int snippetCount) {
        mSnippetCount = snippetCount;
    }

    public int getDocumentCount() {
        return mDocumentCount;
    }

    public void setDocumentCount(int documentCount) {
        mDocumentCount = documentCount;
    }

    public int getDatapulseCount() {
        return mDatapulseCount;
    }

    public void setDatapulseCount(int datapulseCount) {
        mDatapulseCount = datapulseCount;
    }

    public long getDeltaTime() {
        return mDeltaTime;
    }

    public void setDeltaTime(long deltaTime) {
        mDeltaTime = deltaTime;
    }

    public long getDeltaTimeForContainers() {
        return mDeltaTimeForContainers;
    }

    public void setDeltaTimeForContainers(long deltaTimeForContainers) {
        mDeltaTimeForContainers = deltaTimeForContainers;
    }

    public int getAudioCount() {
        return mAudioCount;
    }

    public void setAudioCount(int audioCount) {
        mAudioCount = audioCount;
    }

    public int getImageCount() {
        return mImageCount;
    }

    public void setImageCount(int imageCount) {
        mImageCount = imageCount;
    }

    public int getProcedureCount() {
        return mProcedureCount;
    }

    public void setProcedureCount(int procedureCount) {
        this.mProcedureCount = procedureCount;
    }

    @Override
    public long getSize() {
        return mSize;
    }

    @Override
    public void setSize(long size) {
        this.mSize = size;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is a contract with the Parcel constructor: seven int counters from folders to
        // images, the two delta longs, the procedure count, then size. Moving or adding a field on
        // one side only shifts every later read.
        super.writeToParcel(dest, flags);
        dest.writeInt(this.mFolderCount);
        dest.writeInt(this.mVideoCount);
        dest.writeInt(this.mSnippetCount);
        dest.writeInt(this.mDocumentCount);
        dest.writeInt(this.mDatapulseCount);
        dest.writeInt(this.mAudioCount);
        dest.writeInt(this.mImageCount);
        dest.writeLong(this.mDeltaTime);
        dest.writeLong(this.mDeltaTimeForContainers);
        dest.writeInt(this.mProcedureCount);
        dest.writeLong(this.mSize);
    }

    public KnowledgeFolderEntityDB() {
        super();
    }

    /**
     * Reads the values in the same sequence writeToParcel wrote them. Primitives need no null
     * marker, so each read is unconditional.
     */
    protected KnowledgeFolderEntityDB(Parcel in) {
        super(in);
        this.mFolderCount = in.readInt();
        this.mVideoCount = in.readInt();
        this.mSnippetCount = in.readInt();
        this.mDocumentCount = in.readInt();
        this.mDatapulseCount = in.readInt();
        this.mAudioCount = in.readInt();
        this.mImageCount = in.readInt();
        this.mDeltaTime = in.readLong();
        this.mDeltaTimeForContainers = in.readLong();
        this.mProcedureCount = in.readInt();
        this.mSize = in.readLong();
    }

    /**
     * Android uses this static CREATOR to rebuild a folder from a Parcel, and newArray to size
     * arrays of folders.
     */
    public static final Parcelable.Creator<KnowledgeFolderEntityDB> CREATOR = new Parcelable.Creator<KnowledgeFolderEntityDB>() {
        @Override
        public KnowledgeFolderEntityDB createFromParcel(Parcel source) {
            return new KnowledgeFolderEntityDB(source);
        }

        @Override
        public KnowledgeFolderEntityDB[] newArray(int size) {
            return new KnowledgeFolderEntityDB[size];
        }
    };

    /**
     * Lists every field of this class, including size, but not the superclass fields.
     */
    @Override
    public String toString() {
        return "KnowledgeFolderEntityDB{" +
                "mFolderCount=" + mFolderCount +
                ", mVideoCount=" + mVideoCount +
                ", mSnippetCount=" + mSnippetCount +
                ", mDocumentCount=" + mDocumentCount +
                ", mDatapulseCount=" + mDatapulseCount +
                ", mAudioCount=" + mAudioCount +
                ", mImageCount=" + mImageCount +
                ", mDeltaTime=" + mDeltaTime +
                ", mDeltaTimeForContainers=" + mDeltaTimeForContainers +
                ", mProcedureCount=" + mProcedureCount +
                ", mSize =" + mSize +
                "}";
    }

    /**
     * Always answers false for a folder, whatever the superclass would return.
     */
    @Override
    public boolean isCanBeShared() {
        return false;
    }
}
