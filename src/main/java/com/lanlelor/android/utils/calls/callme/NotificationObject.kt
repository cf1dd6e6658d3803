package com.lanlelor.android.utils.calls.callme

import android.os.Parcel
import android.os.Parcelable
import com.parse.ParseObject

/**
 * Parcelable so it can travel inside Intents; the field order in writeToParcel must match the read
 * order in the parcel constructor.
 */
data class NotificationObject(
    val voiceOnly: Boolean, val professional: ParseObject, val callNotificationType: CallNotificationType, val text: String
) : Parcelable {
    /**
     * A missing professional fails with a null-pointer error; a missing text becomes an empty
     * string.
     */
    constructor(parcel: Parcel) : this(
        parcel.readByte() != 0.toByte(),
        parcel.readParcelable(ParseObject::class.java.classLoader)!!,
        parcel.readSerializable() as CallNotificationType,
        parcel.readString() ?: ""
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeByte(if (voiceOnly) 1 else 0)
        parcel.writeParcelable(professional, flags)
        parcel.writeSerializable(callNotificationType)
        parcel.writeString(text)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<NotificationObject> {
        override fun createFromParcel(parcel: Parcel): NotificationObject {
            return NotificationObject(parcel)
        }

        override fun newArray(size: Int): Array<NotificationObject?> {
            return arrayOfNulls(size)
        }
    }
}
