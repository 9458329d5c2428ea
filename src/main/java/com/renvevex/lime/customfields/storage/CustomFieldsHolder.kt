package com.renvevex.lime.customfields.storage

import com.renvevex.lime.customfields.data.BaseCustomField

interface CustomFieldsHolder {
    /**
     * Fields are kept per workspace id; null lists pass both ways.
     */
    suspend fun setCustomFields(workspaceId: Int, fields: List<BaseCustomField>?)
    suspend fun getCustomFields(workspaceId: Int):List<BaseCustomField>?
    suspend fun clear()
}
