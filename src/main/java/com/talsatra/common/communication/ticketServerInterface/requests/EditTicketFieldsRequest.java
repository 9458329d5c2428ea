/*
 * Request body that replaces field values on a parent entity, which is identified by parentId
 * together with a type string. EntityType supplies the two type strings defined here, TICKET and
 * KNOWLEDGE. The field is a plain String, though, so any value passes through unchecked, and the
 * setters allow the body to be changed before it is sent.
 */
package com.talsatra.common.communication.ticketServerInterface.requests;

import com.talsatra.common.communication.baseRequests.BaseRequest;
import com.talsatra.common.communication.ticketServerInterface.requests.entities.FieldValue;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class EditTicketFieldsRequest extends BaseRequest {

    @SerializedName("parentId")
    private int mEntityId;

    @SerializedName("type")
    private String mEntityType;

    @SerializedName("values")
    private List<FieldValue> mValues;

    /**
     * Declared as an annotation type only to hold string constants; it is not applied to the field
     * or the parameter, so nothing enforces them.
     */
    public @interface EntityType {
        String TICKET = "TICKET";
        String KNOWLEDGE = "KNOWLEDGE";
    }

    public EditTicketFieldsRequest(int entityId, String entityType, List<FieldValue> values) {
        this.mEntityId = entityId;
        this.mEntityType = entityType;
        this.mValues = values;
    }

    public int getEntityId() {
        return mEntityId;
    }

    public void setEntityId(int entityId) {
        this.mEntityId = entityId;
    }

    public String getEntityType() {
        return mEntityType;
    }

    public void setEntityType(String entityType) {
        this.mEntityType = entityType;
    }

    public List<FieldValue> getValues() {
        return mValues;
    }

    public void setValues(List<FieldValue> values) {
        this.mValues = values;
    }

}
