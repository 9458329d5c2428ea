/*
 * Specialises KnowledgeItemDetailsFragment for procedure items, adding only its own log tag.
 */
package com.talsatra.baseclient.activities.main_activity.fragments.details;

public class KnowledgeProcedureItemDetailsFragment extends KnowledgeItemDetailsFragment {

    private static final String LOG_TAG = KnowledgeProcedureItemDetailsFragment.class.getSimpleName();

}
