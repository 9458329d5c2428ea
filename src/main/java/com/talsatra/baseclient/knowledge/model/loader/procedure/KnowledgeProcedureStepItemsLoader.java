/*
 * Returns the items of one procedure step, sorted by order index, taken from the step object
 * passed in rather than queried.
 */
package com.talsatra.baseclient.knowledge.model.loader.procedure;

import android.content.Context;

import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeBaseEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeProcedureStepEntityDB;
import com.talsatra.common.loader.BaseLoader;

import java.util.List;

public class KnowledgeProcedureStepItemsLoader extends BaseLoader<KnowledgeBaseEntityDB> {

    private KnowledgeProcedureStepEntityDB mStep;

    public KnowledgeProcedureStepItemsLoader(Context context, KnowledgeProcedureStepEntityDB step) {
        super(context);
        mStep = step;
    }

    @Override
    public List<KnowledgeBaseEntityDB> loadInBackground() {
        // No database work happens here; a null step throws a NullPointerException.
        return mStep.getStepItemsSortedByOrderIndex();
    }
}
