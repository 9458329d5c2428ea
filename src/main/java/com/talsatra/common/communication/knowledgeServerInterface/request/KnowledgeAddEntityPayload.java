/*
 * Base request body for creating knowledge entities, carrying the fields all item kinds share:
 * thumbnail, parent id, description, name, field values, size and sharing settings, each bound to
 * a JSON key by SerializedName. Subclasses add their own typed fields and pick one of three
 * constructors. The five-argument one leaves size 0 and the sharing fields null, the six-argument
 * one adds size, and the ten-argument one sets everything. Lists are stored as the references
 * passed in, and the getters return those same references.
 */
package com.talsatra.common.communication.knowledgeServerInterface.request;

import com.talsatra.common.communication.ticketServerInterface.requests.entities.FieldValue;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class KnowledgeAddEntityPayload implements Serializable {
    @SerializedName("thumbnail")
    private String mThumbnail;

    /**
     * Boxed so a missing parent can be null; with Gson's defaults a null parent id is left out of
     * the JSON rather than sent as 0.
     */
    @SerializedName("parentId")
    private Integer mParentId;

    @SerializedName("description")
    private String mDescription;

    @SerializedName("name")
    private String mName;

    @SerializedName("values")
    private List<FieldValue> mFields;

    /**
     * Primitive, so it is always serialised; payloads built without a size send 0.
     */
    @SerializedName("size")
    private long mSize;

    /**
     * The four sharing fields are null unless the ten-argument constructor or a setter fills them,
     * and Gson's defaults then omit them.
     */
    @SerializedName("sharingMode")
    private String mSharingMode;

    @SerializedName("editingMode")
    private String mEditingMode;

    @SerializedName("groupsShared")
    private List<Long> mGroupsShared;

    @SerializedName("organizationsShared")
    private List<Long> mOrganizationsShared;

    public KnowledgeAddEntityPayload(String thumbnail, Integer parentId, String description, String name,List<FieldValue> fields) {
        mThumbnail = thumbnail;
        mParentId = parentId;
        mDescription = description;
        mName = name;
        mFields = fields;
    }

    public KnowledgeAddEntityPayload(String thumbnail, Integer parentId, String description, String name,List<FieldValue> fields, long size) {
        // Delegates the first five fields, then sets size; the sharing fields stay null.
        this(thumbnail, parentId, description, name, fields);
        mSize = size;
    }

    public KnowledgeAddEntityPayload(String thumbnail, Integer parentId, String description, String name, List<FieldValue> fields,
                                     long size, String sharingMode, String editingMode, List<Long> groupsShared, List<Long> organizationsShared) {
        // Assigns every field itself rather than chaining to the five-argument constructor, so a
        // change made there does not reach this path.
        mThumbnail = thumbnail;
        mParentId = parentId;
        mDescription = description;
        mName = name;
        mFields = fields;
        mSize = size;
        mSharingMode = sharingMode;
        mEditingMode = editingMode;
        mGroupsShared = groupsShared;
        mOrganizationsShared = organizationsShared;
    }

    public String getThumbnail() {
        return mThumbnail;
    }

    public void setThumbnail(String thumbnail) {
        mThumbnail = thumbnail;
    }

    public Integer getParentId() {
        return mParentId;
    }

    public void setParentId(Integer parentId) {
        mParentId = parentId;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public List<FieldValue> getFields() {
        return mFields;
    }

    public void setFields(List<FieldValue> fields) {
        mFields = fields;
    }

    public long getSize() {
        return mSize;
    }

    public void setSize(long size) {
        mSize = size;
    }

    public String getSharingMode() {
        return mSharingMode;
    }

    public void setSharingMode(String sharingMode) {
        mSharingMode = sharingMode;
    }

    public String getEditingMode() {
        return mEditingMode;
    }

    public void setEditingMode(String editingMode) {
        mEditingMode = editingMode;
    }

    public List<Long> getGroupsShared() {
        return mGroupsShared;
    }

    public void setGroupsShared(List<Long> groupsShared) {
        mGroupsShared = groupsShared;
    }

    public List<Long> getOrganizationsShared() {
        return mOrganizationsShared;
    }

    public void setOrganizationsShared(List<Long> organizationsShared) {
        mOrganizationsShared = organizationsShared;
    }

    @Override
    public String toString() {
        // Prints all ten fields, using each list's own toString for the field values and both id
        // lists.
        return "KnowledgeAddEntityPayload{" +
                "mThumbnail='" + mThumbnail + '\'' +
                ", mParentId=" + mParentId +
                ", mDescription='" + mDescription + '\'' +
                ", mName='" + mName + '\'' +
                ", mFields=" + mFields +
                ", mSize=" + mSize +
                ", mSharingMode='" + mSharingMode + '\'' +
                ", mEditingMode='" + mEditingMode + '\'' +
                ", mGroupsShared=" + mGroupsShared +
                ", mOrganizationsShared=" + mOrganizationsShared +
                '}';
    }
}
