/*
 * Holds one recognized cut region (an optional number, text and a list of box integers) and writes
 * it to a Parcel and reads it back. The write order (null flag, num, text, box size, box values)
 * must match the read order in the Parcel constructor exactly, or later fields are read from the
 * wrong place.
 */
package com.xh.photoplus.bean

import android.os.Parcel
import android.os.Parcelable

data class RecognizeCutBean constructor(
    var num: Int?,
    var text: String?,
    var bbox: List<Int>
) : Parcelable {
    constructor(parcel: Parcel) : this(
        parcel.readInt().let { if (it == 0) null else parcel.readInt() },
        parcel.readString(),
        ArrayList<Int>().apply {
            repeat(parcel.readInt()) {
                add(parcel.readInt())
            }
        }
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(if (num == null) 0 else 1)
        num?.let { parcel.writeInt(it) }
        parcel.writeString(text)
        parcel.writeInt(bbox.size)
        bbox.forEach {
            parcel.writeInt(it)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<RecognizeCutBean> {
        override fun createFromParcel(parcel: Parcel): RecognizeCutBean {
            return RecognizeCutBean(parcel)
        }

        override fun newArray(size: Int): Array<RecognizeCutBean?> {
            return arrayOfNulls(size)
        }
    }


}
