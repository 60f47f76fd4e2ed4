/*
 * Android's Parcelable.Creator for LoginRequestData, exposed as its CREATOR field; it hands
 * reading to the Parcel constructor.
 */
package com.skt.tid.network.request

import android.os.Parcel
import android.os.Parcelable

class LoginRequestDataCreator : Parcelable.Creator<LoginRequestData> {
    override fun createFromParcel(parce: Parcel): LoginRequestData {
        return LoginRequestData(parce)
    }

    override fun newArray(size: Int): Array<LoginRequestData?> {
        return arrayOfNulls(size)
    }
}
