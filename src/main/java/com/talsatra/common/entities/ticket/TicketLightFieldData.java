/*
 * Ties one LightField to the id and type of the ticket or snippet it belongs to. Shortcut getters
 * forward the field's id, type and value.
 */
package com.talsatra.common.entities.ticket;

import com.talsatra.common.model.LightField;

/**
 * Light field, of a ticket or snippet.
 */
public class TicketLightFieldData {

    private int mTicketOrSnippetId;
    private String mTicketOrSnippetType;

    private LightField mLightField;

    /**
     * Stores the arguments as given, with no null checks.
     */
    public TicketLightFieldData(int ticketOrSnippetId, String ticketOrSnippetType, LightField lightField) {
        mTicketOrSnippetId = ticketOrSnippetId;
        mTicketOrSnippetType = ticketOrSnippetType;
        mLightField = lightField;
    }

    public int getTicketOrSnippetId() {
        return mTicketOrSnippetId;
    }

    public void setTicketOrSnippetId(int mTicketOrSnippetId) {
        this.mTicketOrSnippetId = mTicketOrSnippetId;
    }

    public String getTicketOrSnippetType() {
        return mTicketOrSnippetType;
    }

    public void setTicketOrSnippetType(String ticketOrSnippetType) {
        this.mTicketOrSnippetType = ticketOrSnippetType;
    }

    public LightField getLightField() {
        return mLightField;
    }

    public void setLightField(LightField lightField) {
        this.mLightField = lightField;
    }

    /**
     * Delegates to the held LightField, so this getter and the two below throw
     * NullPointerException if that field was constructed or set as null.
     */
    public long getFieldId() {
        return mLightField.getId();
    }

    public String getFieldType() {
        return mLightField.getType();
    }

    public Object getFieldValue() {
        return mLightField.getValue();
    }
}
