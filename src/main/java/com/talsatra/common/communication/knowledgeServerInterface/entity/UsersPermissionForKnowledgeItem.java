/*
 * Gson-mapped holder for a single canEdit flag. When the key is missing, the field stays false, so
 * isCanEdit reports no edit permission.
 */
package com.talsatra.common.communication.knowledgeServerInterface.entity;

import com.google.gson.annotations.SerializedName;

public class UsersPermissionForKnowledgeItem {

    @SerializedName("canEdit")
    private boolean mCanEdit;

    public boolean isCanEdit() {
        return mCanEdit;
    }

    @Override
    public String toString() {
        return "UsersPermissionForKnowledgeItem{" +
                "mCanEdit=" + mCanEdit +
                '}';
    }
}
