/*
 * Gson model wrapping the authenticators list; it starts empty, so a response lacking the key
 * yields an empty list.
 */
package com.skt.tid.network.response

import androidx.annotation.Keep
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.util.ArrayList

@Keep
class PrepareResponse {
    @SerializedName("authenticators")
    @Expose
    var authenticators: List<Authenticators>? = ArrayList()
}
