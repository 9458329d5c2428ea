/*
 * Contract for an entity that exposes its creator, creation time and holder id, and a list of
 * BaseField entries that callers can read and replace.
 */
package com.talsatra.common.communication.interfaces.entity;

import com.talsatra.common.model.BaseField;

import java.util.List;

public interface CustomFieldsHolder {

    String getCreatedBy();
    long getCreatedOn();
    int getHolderId();
    List<BaseField> getFields();
    void setFields(List<BaseField> fields);
}
