/*
 * A parcelable id and name pair; writeToParcel and createFromParcel must keep the same field
 * order, int first then string.
 */
package com.talsatra.baseclient.dialogs.models

import android.os.Parcel
import android.os.Parcelable

data class MultipleSelectModel(val id: Int, val name: String) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(name)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<MultipleSelectModel> {
        override fun createFromParcel(parcel: Parcel): MultipleSelectModel {
            // Reads back in write order; the !! throws if the parcel held a null name.
            return MultipleSelectModel(parcel.readInt(), parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<MultipleSelectModel?> {
            return arrayOfNulls(size)
        }
    }
}
