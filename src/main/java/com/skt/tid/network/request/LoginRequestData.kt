/*
 * Carries the data for one login request and moves it between Android components as a Parcel, with
 * LoginRequestDataCreator rebuilding it. The fields are written in writeToParcel and read back in
 * the Parcel constructor, and the two orders must match exactly.
 */
package com.skt.tid.network.request

import android.os.Parcel
import android.os.Parcelable
import java.io.Serializable
import java.util.UUID

class LoginRequestData(
    var redirectUri: String?,
    val useUserAgentForIVI: Boolean = false
) : Parcelable, Serializable {
    /**
     * Each new instance gets its own random state and nonce; the Parcel constructor then
     * overwrites both with the values that were sent.
     */
    var state: String = UUID.randomUUID().toString()
    var nonce: String = UUID.randomUUID().toString()
    var authCode: String? = null
    var codeVerifier: String? = null

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(redirectUri)
        parcel.writeByte(if (useUserAgentForIVI) 1 else 0)
        parcel.writeString(state)
        parcel.writeString(nonce)
        parcel.writeString(authCode)
        parcel.writeString(codeVerifier)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR = LoginRequestDataCreator()
    }

    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readByte() != 0.toByte()) {
        state = parcel.readString().toString()
        nonce = parcel.readString().toString()
        authCode = parcel.readString()
        codeVerifier = parcel.readString()
    }
}
