package com.talsatra.common.communication.knowledgeServerInterface.entity;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Wrapper Object used to map a scene upload response.
 * It contains an instance of KnowledgeAssetArScene and a list of KnowledgeArSceneNodes
 */

public class SceneUploadResponseWrapper {

    @SerializedName("scene")
    private KnowledgeAssetArScene mScene;

    @SerializedName("nodes")
    private List<KnowledgeArSceneNode> mNodes;

    public KnowledgeAssetArScene getScene() {
        return mScene;
    }

    /**
     * Call this after Gson deserialization. Nodes must be attached to the scene before parent
     * links are resolved. Does nothing when the scene is absent.
     */
    public void updateSceneNodes(){
        if (mScene != null) {
            mScene.setNodes(mNodes);
            mScene.updateNodesAccordingToParent();
        }
    }
}
