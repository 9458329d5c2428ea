/*
 * Extends the knowledge base entity with a list of custom fields from the "fields" JSON key, and
 * maps the CustomFieldsHolder contract onto inherited data: owner as creator, created time, and id
 * as holder id. Its parcel layout is the parent's layout followed by a presence byte and, when
 * set, the field list.
 */
package com.talsatra.common.communication.knowledgeServerInterface.entity;

import android.os.Parcel;

import com.talsatra.common.communication.interfaces.entity.CustomFieldsHolder;
import com.talsatra.common.model.BaseField;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Knowledge base item that carries a list of custom fields
 */

public class KnowledgeCustomFieldsHolderItem extends KnowledgeBaseEntity implements CustomFieldsHolder {

    @SerializedName("fields")
    private List<BaseField> mFields;

    public KnowledgeCustomFieldsHolderItem() {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // The flag byte lets a null list be told apart from an empty one when it is read back.
        if (mFields == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeList(mFields);
        }
    }

    @Override
    public List<BaseField> getFields() {
        return mFields;
    }

    @Override
    public void setFields(List<BaseField> fields) {
        mFields = fields;
    }

    @Override
    public String getCreatedBy() {
        return getOwner();
    }

    @Override
    public long getCreatedOn() {
        // Unboxes the Long from getCreated, so the created time must be set before this is called.
        return getCreated();
    }

    @Override
    public int getHolderId() {
        return getId();
    }

    protected KnowledgeCustomFieldsHolderItem(Parcel in) {
        super(in);
        // Read only after super(in), because writeToParcel appends this flag and list after every
        // parent field.
        if (in.readByte() == 0x01) {
            mFields = new ArrayList<BaseField>();
            in.readList(this.mFields, BaseField.class.getClassLoader());
        } else {
            mFields = null;
        }
    }
}
