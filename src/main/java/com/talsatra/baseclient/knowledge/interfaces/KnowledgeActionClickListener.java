/*
 * Callbacks from a knowledge list item, typed on the entity subclass T so implementations receive
 * the concrete type; most carry a boxed Integer recommendation index, which, unlike an int, may be
 * null.
 */
package com.talsatra.baseclient.knowledge.interfaces;

import android.view.View;

import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeBaseEntityDB;

public interface KnowledgeActionClickListener<T extends KnowledgeBaseEntityDB>
{
    public void onItemClick(T knowledgeEntityDB, Integer recommendationIndex);
    public void onItemMenuClick(T knowledgeEntityDB, View view, Integer recommendationIndex);
    public void onItemForwardClick(T knowledgeEntityDB);
    public void onItemFavoritesClick(T knowledgeEntityDB, boolean isSelected, Integer recommendationIndex);
    public void onItemLikeClick(T knowledgeEntityDB, boolean isSelected, Integer recommendationIndex);
    /**
     * These two take the base entity type rather than T, so an implementation cannot rely on
     * receiving its narrower type here.
     */
    public void onProcedureStartClick(KnowledgeBaseEntityDB knowledgeBaseEntityDB);
    public void onItemOfflineClick(KnowledgeBaseEntityDB knowledgeBaseEntityDB, Integer offlineState);
    public void onItemMoreInfoClick(T knowledgeEntityDB, Integer state, Integer recommendationIndex);
}
