/*
 * No-op implementation of every callback in KnowledgeActionClickListener, fixed to the base entity
 * type, so a caller can subclass it and override only the clicks it handles.
 */
package com.talsatra.baseclient.knowledge.interfaces;

import android.view.View;

import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeBaseEntityDB;

public class SimpleKnowledgeActionClickListener implements KnowledgeActionClickListener<KnowledgeBaseEntityDB>
{

    /**
     * Every body in this class is empty, so a click that no subclass overrides is silently dropped
     * rather than failing.
     */
    @Override
    public void onItemClick(KnowledgeBaseEntityDB knowledgeEntityDB, Integer recommendationIndex) {

    }

    @Override
    public void onItemMenuClick(KnowledgeBaseEntityDB knowledgeEntityDB, View view, Integer recommendationIndex) {

    }

    @Override
    public void onItemForwardClick(KnowledgeBaseEntityDB knowledgeEntityDB) {

    }

    @Override
    public void onItemFavoritesClick(KnowledgeBaseEntityDB knowledgeEntityDB, boolean isSelected, Integer recommendationIndex) {

    }

    @Override
    public void onItemLikeClick(KnowledgeBaseEntityDB knowledgeEntityDB, boolean isSelected, Integer recommendationIndex) {

    }

    @Override
    public void onProcedureStartClick(KnowledgeBaseEntityDB knowledgeBaseEntityDB) {

    }

    /**
     * offlineState is boxed and may arrive null; this empty body never reads it.
     */
    @Override
    public void onItemOfflineClick(KnowledgeBaseEntityDB knowledgeBaseEntityDB, Integer offlineState) {
    }

    /**
     * Left empty like the rest; override it when the more-info state needs handling.
     */
    @Override
    public void onItemMoreInfoClick(KnowledgeBaseEntityDB knowledgeEntityDB, Integer state, Integer recommendationIndex) {

    }
}
