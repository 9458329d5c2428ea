/*
 * Guest invite details that Android can pass between components as a Parcelable. The secondary
 * constructor rebuilds an instance from a Parcel, and CREATOR hands it to the platform.
 */
package com.renvevex.libballyhooj.client.models.requests

import android.os.Parcel
import android.os.Parcelable

data class WorkboxGuestInviteInfo(
    val name: String,
    val email: String,
    val phoneNumber: String,
    val message: String,
    val action: String = ""
) : Parcelable {
    /**
     * Reads the five strings in the exact order writeToParcel writes them. A null read becomes "",
     * so a restored instance never holds null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: ""
    ) {
    }

    /**
     * Falls back from name to email to phoneNumber. For example, name "" and email "a@b" gives
     * "a@b".
     */
    val displayName: String
        get() = name.ifEmpty { email.ifEmpty { phoneNumber } }

    /**
     * The write order must stay matched to the parcel constructor's read order.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(email)
        parcel.writeString(phoneNumber)
        parcel.writeString(message)
        parcel.writeString(action)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * As a companion named CREATOR it becomes the static field that Android looks up to unparcel
     * this class.
     */
    companion object CREATOR : Parcelable.Creator<WorkboxGuestInviteInfo> {
        override fun createFromParcel(parcel: Parcel): WorkboxGuestInviteInfo {
            return WorkboxGuestInviteInfo(parcel)
        }

        override fun newArray(size: Int): Array<WorkboxGuestInviteInfo?> {
            return arrayOfNulls(size)
        }
    }
}
