/*
 * Collects one scene's pending node edits and QR code change, and persists the whole pending set
 * through PersistenceManager after each change. Callers feed it through onNodeUpdated,
 * onNodeDeleted and the qrCode setter. They then either replay it onto an in-memory scene with
 * applyToScene or write it to the database with save, which ends by clearing it. Both paths derive
 * a migration status from whether any change touched the scene's AR placement, unless the existing
 * status is already ANDROID_TO_IOS.
 */
package com.talsatra.common.managers.scene

import android.text.TextUtils
import com.talsatra.common.communication.knowledgeServerInterface.entity.QRCodeEntity
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeAssetArSceneEntityDB
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeAssetSceneNodeEntityDB
import com.talsatra.common.managers.PersistenceManager
import com.talsatra.common.persistence.DataBaseManager
import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.util.Collections

open class BaseSceneUpdates<T : KnowledgeAssetSceneNodeEntityDB>(@field:SerializedName("sceneId") val sceneId: String) : Serializable {
    /**
     * Membership follows T's equals and hashCode, and adding a node equal to one already held
     * leaves the stored instance in place.
     */
    @SerializedName("updated_nodes")
    val nodes: HashSet<T> = HashSet()

    @SerializedName("scene_qr_code")
    var qrCode: String? = null
        set(qrCode) {
            field = qrCode
            // Every assignment persists the whole object, including the null written by clear.
            PersistenceManager.getInstance().setTempSceneUpdate(this)
        }

    fun onNodeDeleted(node: T) {
        // The current time is stamped on the node before it joins the pending set, and the set is
        // persisted right after.
        node.setDeleted(System.currentTimeMillis())
        nodes.add(node)
        PersistenceManager.getInstance().setTempSceneUpdate(this)
    }

    fun onNodeUpdated(node: T) {
        nodes.add(node)
        PersistenceManager.getInstance().setTempSceneUpdate(this)
    }

    fun isEmpty(): Boolean {
        // An empty-string QR counts as empty here, while applyToScene, save and wasARChanged test
        // only for null.
        return nodes.isEmpty() && TextUtils.isEmpty(qrCode)
    }

    fun clear() {
        nodes.clear()
        qrCode = null
        PersistenceManager.getInstance().setTempSceneUpdate(this)
    }

    fun wasNodesUpdated(): Boolean {
        return !nodes.isEmpty()
    }

    open fun applyToScene(scene: KnowledgeAssetArSceneEntityDB<T>) {
        if (scene.migrationNeeded != "ANDROID_TO_IOS") {
            scene.migrationNeeded = migrationStatus
        }
        // Deleted nodes are removed, new nodes are appended, and any other node replaces its equal
        // in the scene's list.
        for (node in nodes) {
            // update the node accordingly
            if (node.isDeleted) {
                // if a node was deleted - delete it from the scene
                if (scene.getNodes() != null) {
                    scene.getNodes().remove(node)
                }
            } else if (node.isNew) {
                // if a node is new - add it to the scene
                if (scene.getNodes() != null) {
                    scene.getNodes().add(node)
                }
            } else {
                // if it just was updated - update the scene nodes collection with this new data
                val index = scene.getNodes().indexOf(node)
                // indexOf relies on equals, so an update for a node absent from the scene is
                // silently dropped.
                if (index >= 0) {
                    scene.getNodes()[index] = node
                }
            }
        }
        if (qrCode != null) {
            scene.setQRCode(QRCodeEntity(qrCode))
        }
    }

    /**
     * The migration status is written first, because clear at the end empties the data
     * migrationStatus is computed from.
     */
    fun save(existingMigrationStatus: String?) {
        if (existingMigrationStatus == "ANDROID_TO_IOS") {
            DataBaseManager.getInstance().knowledgeEntitiesDbManager.updateSceneMigration(sceneId, "ANDROID_TO_IOS")
        } else {
            DataBaseManager.getInstance().knowledgeEntitiesDbManager.updateSceneMigration(sceneId, migrationStatus)
        }
        // Ascending createdOn order means new nodes reach generateTempIdForDb in creation order;
        // nodes created at 100 and 50 are handled 50 first.
        val sortedNodes = nodes.sortedBy { it.createdOn }
        for (node in sortedNodes) {
            // update the node accordingly
            if (node.isDeleted) {
                // if the node is deleted - remove it from the DB
                DataBaseManager.getInstance().knowledgeEntitiesDbManager.deleteKnowledgeEntitiesSync(Collections.singletonList(node))
            } else {
                if (node.isNew) {
                    node.generateTempIdForDb()
                }
                DataBaseManager.getInstance().knowledgeEntitiesDbManager.insertAssetNodeEntityDBSync(node)
            }
        }

        //reset the new tempIds for the nodes
        KnowledgeAssetSceneNodeEntityDB.resetTempId()

        // if we have a new QR for this scene - update the db accordingly
        if (qrCode != null) {
            DataBaseManager.getInstance().knowledgeEntitiesDbManager.updateSceneQrCode(sceneId, qrCode!!)
        }

        // clear the scene updates accordingly
        clear()
    }

    /**
     * This is recomputed on every read. An update to an existing, unmoved node with no QR gives
     * NONE, while any non-null QR gives ANDROID_TO_IOS.
     */
    private val migrationStatus: String
        private get() = if (wasARChanged()) "ANDROID_TO_IOS" else "NONE"

    private fun wasARChanged(): Boolean {
        if (qrCode != null) {
            return true
        }
        for (node in nodes) {
            if (node.wasMoved || node.isNew || node.isDeleted) {
                return true
            }
        }
        return false
    }
}
