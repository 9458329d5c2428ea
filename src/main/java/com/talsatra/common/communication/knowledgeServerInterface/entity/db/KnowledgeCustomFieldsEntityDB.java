/*
 * Adds a list of custom fields to a knowledge base entity and maps the entity's owner, creation
 * time and item id onto the CustomFieldsHolder accessors. The list travels through an Android
 * Parcel after the superclass data. isAllMandatoryFieldsAreFilled walks either a field list
 * supplied by the caller or one built from this entity, and reports whether every field required
 * in the given phase has a value.
 */
package com.talsatra.common.communication.knowledgeServerInterface.entity.db;

import android.os.Parcel;

import com.talsatra.common.communication.interfaces.entity.CustomFieldsHolder;
import com.talsatra.common.model.BaseField;
import com.talsatra.common.model.Field;
import com.talsatra.common.utils.JavaUtils;
import com.talsatra.common.utils.TicketUtils;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class KnowledgeCustomFieldsEntityDB extends KnowledgeBaseEntityDB implements CustomFieldsHolder {

    /**
     * Gson fills this from the custom_fields key. It may stay null, and the Parcel code keeps null
     * distinct from an empty list.
     */
    @SerializedName("custom_fields")
    private List<BaseField> mFields;

    public KnowledgeCustomFieldsEntityDB() {
    }

    public KnowledgeCustomFieldsEntityDB(Integer id, String owner, String name, String description, List<BaseField> fields) {
        super(id, owner, name, description);
        mFields = fields;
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
        return getCreated();
    }

    @Override
    public int getHolderId() {
        return getItemId();
    }

    /**
     * Must read in exactly the order writeToParcel writes: superclass data first, then a presence
     * byte, then the list only when that byte is 0x01.
     */
    protected KnowledgeCustomFieldsEntityDB(Parcel in) {
        super(in);
        if (in.readByte() == 0x01) {
            mFields = new ArrayList<>();
            in.readList(mFields, BaseField.class.getClassLoader());
        } else {
            mFields = null;
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        if (mFields == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(mFields);
        }
    }

    /**
     * Проверяет все ли поля, обязательные для заполнения, заполнены на данный момент.
     *
     * @param phase -  фаза заполнения тикета. Нужна чтоб понимать для чего идет проверки
     * @param filledFields - поля для проверки; если null, берутся поля самой сущности
     * @return true - все обязательные поля заполнены.
     * false, если хотя бы одно поле не заполнено
     */
    public boolean isAllMandatoryFieldsAreFilled(int phase, List<Field> filledFields) {
        // A null argument means this entity's own fields are checked. An empty list passes,
        // because the loop never runs and true is returned.
        List<Field> customFields = filledFields;
        if (customFields == null) {
            customFields = TicketUtils.getCustomFields(this, true);
        }

        for (Field customField : customFields) {
            String mandatoryByXMPP = customField.getMandatory();
            boolean isFieldValueMissing = TicketUtils.isFieldValueMissing(customField);
            // Phases 1 and 2 reject only a missing value on a MANDATORY_ON_CREATION field, and
            // phase 3 also rejects a missing value on a MANDATORY_ON_CLOSE field. Any other phase
            // value rejects nothing. Example: an empty MANDATORY_ON_CLOSE field passes in phase 2
            // but makes phase 3 return false.
            switch (phase) {
                case 1:
                case 2:
                    if (JavaUtils.equals(mandatoryByXMPP, "MANDATORY_ON_CREATION") && isFieldValueMissing) {
                        return false;
                    }
                    break;
                case 3:
                    if ((mandatoryByXMPP.equals("MANDATORY_ON_CREATION") || mandatoryByXMPP.equals("MANDATORY_ON_CLOSE")) && isFieldValueMissing) {
                        return false;
                    }
                    break;
            }

        }
        return true;
    }
}
