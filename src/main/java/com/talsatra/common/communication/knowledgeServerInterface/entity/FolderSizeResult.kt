/*
 * Data holder that wraps one folder size value as a Long.
 */
package com.talsatra.common.communication.knowledgeServerInterface.entity

data class FolderSizeResult(val folderSize: Long)
