/*
 * Carries eight integer counts of a folder's contents by kind (folders, videos, snippets,
 * documents, datapulses, audio, images and procedures), which Gson fills from camelCase count
 * keys. The Parcel constructor and writeToParcel move them as eight consecutive ints in one fixed
 * order, and CREATOR rebuilds instances from a Parcel. A count missing from the JSON stays at the
 * int default of zero.
 */
package com.talsatra.common.communication.knowledgeServerInterface.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * A plain value holder with no validation: counts are not checked for negative values or against
 * each other.
 */
public class KnowledgeFolderEntitiesCount implements Parcelable {
    /**
     * Each count maps to one JSON key; a key missing from the response leaves its field at 0, so 0
     * can mean either none or not sent.
     */
    @SerializedName("folderCount")
    private int mFolderCount;

    @SerializedName("videoCount")
    private int mVideoCount;

    @SerializedName("snippetCount")
    private int mSnippetCount;

    @SerializedName("documentCount")
    private int mDocumentCount;

    @SerializedName("datapulseCount")
    private int mDatapulseCount;

    @SerializedName("audioCount")
    private int mAudioCount;

    @SerializedName("imageCount")
    private int mImageCount;

    @SerializedName("procedureCount")
    private int mProcedureCount;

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
        mProcedureCount = procedureCount;
    }

    @Override
    public String toString() {
        return "KnowledgeFolderEntitiesCount{" +
                "mFolderCount=" + mFolderCount +
                ", mVideoCount=" + mVideoCount +
                ", mSnippetCount=" + mSnippetCount +
                ", mDocumentCount=" + mDocumentCount +
                ", mDatapulseCount=" + mDatapulseCount +
                ", mAudioCount=" + mAudioCount +
                ", mImageCount=" + mImageCount +
                ", mProcedureCount=" + mProcedureCount +
                '}';
    }

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the eight counts as ints in declaration order; the Parcel constructor reads them back
     * by position, so a new count must be added at the same place in both methods.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.mFolderCount);
        dest.writeInt(this.mVideoCount);
        dest.writeInt(this.mSnippetCount);
        dest.writeInt(this.mDocumentCount);
        dest.writeInt(this.mDatapulseCount);
        dest.writeInt(this.mAudioCount);
        dest.writeInt(this.mImageCount);
        dest.writeInt(this.mProcedureCount);
    }

    public KnowledgeFolderEntitiesCount() {
    }

    /**
     * Reads by position, in exactly the order writeToParcel uses; swapping two lines would
     * silently put, for example, the video count into the folder field.
     */
    protected KnowledgeFolderEntitiesCount(Parcel in) {
        this.mFolderCount = in.readInt();
        this.mVideoCount = in.readInt();
        this.mSnippetCount = in.readInt();
        this.mDocumentCount = in.readInt();
        this.mDatapulseCount = in.readInt();
        this.mAudioCount = in.readInt();
        this.mImageCount = in.readInt();
        this.mProcedureCount = in.readInt();
    }

    /**
     * Lets Android rebuild the object from a Parcel, as KnowledgeFolder does when it reads its
     * count field.
     */
    public static final Parcelable.Creator<KnowledgeFolderEntitiesCount> CREATOR =
            new Parcelable.Creator<KnowledgeFolderEntitiesCount>() {
                @Override
                public KnowledgeFolderEntitiesCount createFromParcel(Parcel source) {
                    return new KnowledgeFolderEntitiesCount(source);
                }

                @Override
                public KnowledgeFolderEntitiesCount[] newArray(int size) {
                    return new KnowledgeFolderEntitiesCount[size];
                }
            };
}
