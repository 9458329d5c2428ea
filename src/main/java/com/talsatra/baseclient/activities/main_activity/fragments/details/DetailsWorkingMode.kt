/*
 * Chooses which screen DetailsActivity builds, passed as a serializable intent extra.
 */
package com.talsatra.baseclient.activities.main_activity.fragments.details

enum class DetailsWorkingMode {
    KNOWLEDGE_FOLDER_DETAILS, KNOWLEDGE_ITEM_DETAILS, SHARE_KNOWLEDGE, QUICK_KNOWLEDGE, KNOWLEDGE_PROCEDURE, KNOWLEDGE_FOLDER
}
