/*
 * Models one spatial node of a knowledge scene. It is read from JSON through the Gson field names,
 * passed between components as a Parcelable, and turned into an annotation request for an image.
 * createNew builds a local node with owner data, timestamps, a random mobile identifier and a
 * sentinel item id, and generateTempIdForDb later swaps that sentinel for a value from a shared
 * counter seeded by the database. The parcel constructor must read fields in exactly the order
 * writeToParcel writes them, after the superclass's own data. OrderComparator sorts nodes by item
 * id, with non-negative ids first.
 */
package com.talsatra.common.communication.knowledgeServerInterface.entity.db

import android.graphics.Color
import android.graphics.PointF
import android.os.Parcel
import android.os.Parcelable
import com.talsatra.common.communication.knowledgeServerInterface.response.RealtimeTag
import com.talsatra.common.managers.FBStateManager
import com.talsatra.common.persistence.DataBaseManager
import com.talsatra.common.quickBlox.messages.image.AnnotationsInfo
import com.google.android.gms.common.util.CollectionUtils
import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.util.Comparator
import java.util.UUID

open class KnowledgeAssetSceneNodeEntityDB : KnowledgeCustomFieldsEntityDB, Serializable {

  @SerializedName(value = "color")
  var color: String? = null
  @SerializedName(value = "url")
  var uri: String? = null
  @SerializedName(value = "healthStatus")
  var healthStatus: String? = null
  @SerializedName(value = "healthLevel")
  var healthLevel: Int = 0
  @SerializedName(value = "assetParent")
  var assetParent: Int = 0
  @SerializedName(value = "mobileIdentifier")
  var mobileIdentifier: String? = null
  @SerializedName(value = "alert")
  var alert: Boolean = false
  @SerializedName(value = "commentsId")
  var commentsId: Long = 0

  /**
   * Position of the node on the annotated image; without it no annotation request model is built.
   */
  var positionOnImage: PointF? = null
  /**
   * Image size, positionOnImage and wasMoved are not parceled, so they are lost when the node
   * crosses a Parcel.
   */
  var imageWidth: Int = 0
  var imageHeight: Int = 0

  var isTemporary: Boolean = false

  @SerializedName(value = "tags")
  var tagIds: List<Int>? = null

  var realtimeTags: List<RealtimeTag>? = null

  /**
   * True when this node was moved. Not written to the parcel.
   */
  var wasMoved: Boolean = false

  val isHealthLow: Boolean
    get() = "LOW" == healthStatus

  val isHealthMedium: Boolean
    get() = "MEDIUM" == healthStatus

  val isHealthHigh: Boolean
    get() = "HIGH" == healthStatus

  val isHealthUnknown: Boolean
    get() = "UNKNOWN" == healthStatus

  /**
   * Throws if mobileIdentifier is still null, so only call it once createNew or deserialization
   * has set it.
   */
  val uuid: String
    get() = mobileIdentifier!!

  /**
   * True only between initCreatedNode and the first generateTempIdForDb call, while itemId still
   * holds the sentinel.
   */
  val isNew: Boolean
    get() = itemId != null && itemId == NEWLY_CREATED_TEMP_ID

  fun generateTempIdForDb() {
    itemId = generateTempId()
  }

  @JvmOverloads
  constructor() : super() {
    type = "SPATIAL_NODE"
  }

  /**
   * Protected and open so subclasses can reuse it through their own factories; the default color
   * matches the fallback used in toAnnotationRequestModel.
   */
  protected open fun initCreatedNode(sceneId: Int, assetId: Int, assetName: String) {
    val currentTime = System.currentTimeMillis()
    val userData = FBStateManager.getInstance().userData
    type = "SPATIAL_NODE"
    itemId = NEWLY_CREATED_TEMP_ID
    healthStatus = "HIGH"
    assetParent = assetId
    parentId = sceneId
    parentName = assetName
    created = currentTime
    updated = currentTime
    ownerId = userData.userId
    owner = userData.userName
    mobileIdentifier = UUID.randomUUID().toString()
    isTemporary = true
    color = "0493ff"
  }

  override fun writeToParcel(dest: Parcel, flags: Int) {
    super.writeToParcel(dest, flags)
    dest.writeString(color)
    dest.writeString(uri)
    dest.writeString(healthStatus)
    dest.writeInt(healthLevel)
    dest.writeInt(assetParent)
    dest.writeString(mobileIdentifier)
    // Booleans travel as bytes and are read back as "greater than zero".
    dest.writeByte((if (alert) 1 else 0).toByte())
    dest.writeLong(commentsId)
    dest.writeByte((if (isTemporary) 1 else 0).toByte())
    dest.writeList(tagIds)
    dest.writeList(realtimeTags)
  }

  protected constructor(`in`: Parcel) : super(`in`) {
    this.color = `in`.readString()
    this.uri = `in`.readString()
    this.healthStatus = `in`.readString()
    this.healthLevel = `in`.readInt()
    this.assetParent = `in`.readInt()
    this.mobileIdentifier = `in`.readString()
    this.alert = `in`.readByte() > 0
    this.commentsId = `in`.readLong()
    this.isTemporary = `in`.readByte() > 0
    // Each list is read into a fresh ArrayList, so after unparceling tagIds and realtimeTags are
    // never null.
    tagIds = ArrayList()
    `in`.readList(tagIds!!, Int::class.java.classLoader)
    realtimeTags = ArrayList()
    `in`.readList(realtimeTags!!, RealtimeTag::class.java.classLoader)
  }

  override fun describeContents(): Int {
    return 0
  }

  /**
   * Returns null without a position; otherwise the stored hex gets a "#" prefix, e.g. "ff0000"
   * becomes "#ff0000", and null or "" falls back to "#0493ff". A malformed hex makes
   * Color.parseColor throw.
   */
  fun toAnnotationRequestModel(): AnnotationsInfo.SpatialNodeRequestModel? {
    if (positionOnImage == null) {
      return null
    }

    return AnnotationsInfo.SpatialNodeRequestModel(positionOnImage!!, name,
        Color.parseColor("#" + (color?.takeIf {
          it.isNotEmpty()
        } ?: "0493ff")
        ), imageWidth, imageHeight
    )
  }

  fun getRealtimeTagsCount(): Int {
    return realtimeTags?.size ?: 0
  }

  fun getMainTag(): RealtimeTag? {
    return if (realtimeTags != null && realtimeTags!!.isNotEmpty()) {
      realtimeTags!![0]
    } else {
      null
    }
  }

  fun areTagsTheSame(tagsToCompare: List<Int>): Boolean {
    if (tagIds == tagsToCompare) {
      return true
    }
    // A null list and an empty list count as the same tags, e.g. tagIds null against emptyList()
    // gives true.
    if (CollectionUtils.isEmpty(tagIds) && CollectionUtils.isEmpty(tagsToCompare)) {
      return true
    }

    return if (getRealtimeTagsCount() != tagsToCompare.size) false else tagsToCompare == tagIds
  }

  companion object {

    /**
     * Sentinel item id that marks a node created locally and not yet given a temporary id.
     */
    const val NEWLY_CREATED_TEMP_ID = Integer.MIN_VALUE

    @JvmField
    val CREATOR: Parcelable.Creator<KnowledgeAssetSceneNodeEntityDB> = object : Parcelable.Creator<KnowledgeAssetSceneNodeEntityDB> {
      override fun createFromParcel(source: Parcel): KnowledgeAssetSceneNodeEntityDB {
        return KnowledgeAssetSceneNodeEntityDB(source)
      }

      override fun newArray(size: Int): Array<KnowledgeAssetSceneNodeEntityDB?> {
        return arrayOfNulls(size)
      }
    }

    /**
     * Shared by every node in the process; zero means the counter has not been seeded yet.
     */
    private var generatedNodeTempId: Int = 0

    /**
     * Hands out decreasing temporary ids, starting from one generated by the database.
     */
    private fun generateTempId(): Int {
      // Seeds from the database only when unseeded, then hands out the current value and
      // decrements it. For example, a seed of 500 yields 500, 499, 498; if the counter reaches
      // zero, or after resetTempId, the next call seeds it again.
      if (generatedNodeTempId == 0) {
        generatedNodeTempId = DataBaseManager.getInstance().knowledgeEntitiesDbManager!!.generateTempKnowledgeItemID()
      }
      return generatedNodeTempId--
    }

    /**
     * See [generateTempId].
     */
    fun resetTempId() {
      generatedNodeTempId = 0
    }

    fun createNew(sceneId: Int, assetId: Int, assetName: String): KnowledgeAssetSceneNodeEntityDB {
      val node = KnowledgeAssetSceneNodeEntityDB()
      node.initCreatedNode(sceneId, assetId, assetName)
      return node
    }

    class OrderComparator : Comparator<KnowledgeAssetSceneNodeEntityDB> {
      override fun compare(o1: KnowledgeAssetSceneNodeEntityDB, o2: KnowledgeAssetSceneNodeEntityDB): Int {
        // Non-negative ids sort ascending and come before negative ids. Negative ids sort with the
        // one nearest zero first, e.g. -2 before -5, since -5 - (-2) = -3. Both operands share a
        // sign, so the subtraction cannot overflow. A null itemId throws.
        return if (o1.itemId!! < 0) {
          if (o2.itemId!! < 0) {
            o2.itemId!! - o1.itemId!!
          } else {
            1
          }
        } else {
          if (o2.itemId!! < 0) {
            -1
          } else {
            o1.itemId!! - o2.itemId!!
          }
        }
      }
    }
  }
}
