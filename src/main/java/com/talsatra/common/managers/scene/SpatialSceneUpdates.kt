/*
 * Scene updates for plain scene nodes: after the base class replays the pending node and QR
 * changes, the scene is told to refresh itself from its resulting nodes.
 */
package com.talsatra.common.managers.scene

import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeAssetArSceneEntityDB
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeAssetSceneNodeEntityDB

class SpatialSceneUpdates(sceneId: String) : BaseSceneUpdates<KnowledgeAssetSceneNodeEntityDB>(sceneId) {
    override fun applyToScene(scene: KnowledgeAssetArSceneEntityDB<KnowledgeAssetSceneNodeEntityDB>) {
        super.applyToScene(scene)
        // update the scene according to its nodes
        scene.updateSceneAccordingToNodes()
    }
}
