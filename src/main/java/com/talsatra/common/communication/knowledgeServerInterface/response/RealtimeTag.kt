/*
 * Holds one realtime tag reading, read from JSON through Gson, passed between Android components
 * as a Parcel, and updated in place from newer readings. When the constructor runs, it drops a
 * value whose update time is more than five minutes old and resets the state to UNKNOWN.
 * consumeValue merges a newer reading: descriptive fields change only when the new one is
 * non-empty, but time, value and state are always copied. Equality, hashing and IdsOrderComparator
 * all depend only on itemId. writeToParcel and Creator must use the same field order.
 */
package com.talsatra.common.communication.knowledgeServerInterface.response

import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeAssetSceneNodeEntityDB
import com.talsatra.common.utils.ResourcesManager
import com.talsatra.fieldbitcommon.R
import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.util.Comparator
import java.util.concurrent.TimeUnit

data class RealtimeTag(
    @SerializedName("id") val itemId: Int,
    @SerializedName("externalId") val externalId: String?,
    @SerializedName("topic") val topic: String?,
    @SerializedName("type") var type: String?,
    @SerializedName("name") var name: String?,
    @SerializedName("description") var description: String?,
    @SerializedName("attributes") var attributes: String?,
    @SerializedName("update_time") var messageTime: Long?,
    @SerializedName("origin_timestamp") var tagTime: String?,
    @SerializedName("value") var value: String?,
    @SerializedName("units") var units: String?,
    @SerializedName("state") private var stateField: State?,
    var parentNode: KnowledgeAssetSceneNodeEntityDB? = null
) : Parcelable, Serializable {

    /**
     * Never null: a missing state reads as UNKNOWN.
     */
    val state: State
        get() = stateField ?: State.UNKNOWN

    init {
        // A value older than the expiration time is discarded
        val expirationTime = System.currentTimeMillis() - (messageTime ?: 0L) > REALTIME_VALUE_EXPIRATION_TIME

        // A tag that already has a null value keeps its received state.
        if (value != null && expirationTime){
            cleanValue()
        }
    }

    /**
     * Example: value "12", units "bar" gives "12 bar"; a null or empty value gives "N/A" whatever
     * the units.
     */
    val valueString: String
        get() = if (value.isNullOrEmpty()) NO_VALUE_TEXT else if (units.isNullOrEmpty()) value!! else value + " " + units

    /**
     * Uses name first, then externalId, then an empty string.
     */
    val displayTagName: String
        get() = if (name == null) (if (externalId == null) "" else externalId)!! else name!!

    fun consumeValue(tagValue: RealtimeTag) {
        if (!TextUtils.isEmpty(tagValue.type)) {
            type = tagValue.type
        }
        if (!TextUtils.isEmpty(tagValue.name)) {
            name = tagValue.name
        }
        if (!TextUtils.isEmpty(tagValue.description)) {
            description = tagValue.description
        }
        if (!TextUtils.isEmpty(tagValue.attributes)) {
            attributes = tagValue.attributes
        }
        // These are copied without an emptiness check, so a newer reading with a null value or
        // time erases the old one.
        messageTime = tagValue.messageTime
        tagTime = tagValue.tagTime
        value = tagValue.value
        if (!TextUtils.isEmpty(tagValue.units)) {
            units = tagValue.units
        }
        // Copied raw, so a null state stays null here and the state getter reports UNKNOWN.
        stateField = tagValue.stateField
    }

    private fun cleanValue() {
        value = null
        stateField = State.UNKNOWN
    }

    /**
     * Checks the raw field, so a null state is not critical.
     */
    val isCritical: Boolean
        get() = stateField == State.CRITICAL

    /**
     * value rises with severity from 0 to 4. Text and color are looked up once, when the enum
     * class is first initialized. WARNING and ERROR share one icon.
     */
    enum class State(val text: String, val color: Int, val value: Int, val icon: Int) {
        OK(
            ResourcesManager.getString(R.string.realtime_status_ok),
            ResourcesManager.getColor(R.color.realtime_status_ok), 0, R.drawable.ic_spatial_node_ok
        ),
        UNKNOWN(
            ResourcesManager.getString(R.string.realtime_status_unknown),
            ResourcesManager.getColor(R.color.realtime_status_unknown), 1, R.drawable.ic_spatial_node_unknown
        ),
        WARNING(
            ResourcesManager.getString(R.string.realtime_status_warning),
            ResourcesManager.getColor(R.color.realtime_status_warning), 2, R.drawable.ic_spatial_node_error_warning
        ),
        ERROR(
            ResourcesManager.getString(R.string.realtime_status_error),
            ResourcesManager.getColor(R.color.realtime_status_error), 3, R.drawable.ic_spatial_node_error_warning
        ),
        CRITICAL(
            ResourcesManager.getString(R.string.realtime_status_critical),
            ResourcesManager.getColor(R.color.realtime_status_critical), 4, R.drawable.ic_spatial_node_critical
        );

        companion object {
            /**
             * Depends on declaration order: the last constant, CRITICAL, is the worst.
             */
            val worst: State
                get() {
                    val states = values()
                    return states[states.size - 1]
                }
        }
    }

    /**
     * Two readings of the same tag with different values are equal, which matches hashCode
     * returning itemId.
     */
    override fun equals(other: Any?): Boolean {

        if (this === other) {
            return true
        }
        if (other !is RealtimeTag) {
            return false
        }
        return this.itemId == other.itemId
    }

    override fun hashCode(): Int {
        return itemId
    }

    override fun toString(): String {
        return this.displayTagName
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Each nullable Long or State is written after an int flag, 0 for null and 1 for present. The
     * state is stored by its constant name.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(this.itemId)
        parcel.writeString(this.externalId)
        parcel.writeString(this.topic)
        parcel.writeString(this.type)
        parcel.writeString(this.name)
        parcel.writeString(this.description)
        parcel.writeString(this.attributes)
        if (this.messageTime == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeLong(
                this.messageTime!!
            )
        }
        parcel.writeString(this.tagTime)
        parcel.writeString(this.value)
        parcel.writeString(this.units)
        if (stateField == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeString(stateField!!.name)
        }
        parcel.writeParcelable(
            this.parentNode,
            flags
        )
    }

    class Creator : Parcelable.Creator<RealtimeTag> {
        /**
         * Going through the constructor runs init, so a tag whose update time has aged past five
         * minutes by the time it is read loses its value.
         */
        override fun createFromParcel(parcel: Parcel): RealtimeTag {
            return RealtimeTag(
                parcel.readInt(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt() == 0) null else parcel.readLong(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt() == 0) null else State.valueOf(parcel.readString()!!),
                parcel.readParcelable(RealtimeTag::class.java.classLoader)
            )
        }

        override fun newArray(size: Int): Array<RealtimeTag?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * An id missing from idsOrder gets index -1 and sorts before every listed id. Example: with
     * order [7, 3], ids 3, 7, 9 sort as 9, 7, 3.
     */
    class IdsOrderComparator(private val idsOrder: List<Int>) : Comparator<RealtimeTag> {
        override fun compare(o1: RealtimeTag, o2: RealtimeTag): Int {
            return idsOrder.indexOf(o1.itemId).compareTo(idsOrder.indexOf(o2.itemId))
        }
    }

    companion object {
        /**
         * 300000 ms.
         */
        private val REALTIME_VALUE_EXPIRATION_TIME = TimeUnit.MINUTES.toMillis(5)
        private val REALTIME_MESSAGE_TIME_MAX_DISPLAY_TIME = TimeUnit.DAYS.toMillis(1)
        private const val NO_VALUE_TEXT = "N/A"

        @JvmField
        val CREATOR: Parcelable.Creator<RealtimeTag> = Creator()
    }
}
