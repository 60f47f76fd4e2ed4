/*
 * Gson model of one authenticator entry, mapping snake_case JSON keys such as app_id and
 * return_uri onto nullable properties; PrepareResponse holds a list of these.
 */
package com.skt.tid.network.response

import androidx.annotation.Keep
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

@Keep
class Authenticators {
    @SerializedName("app_id")
    @Expose
    var appId: String? = null
    @SerializedName("application_type")
    @Expose
    var applicationType: String? = null
    @SerializedName("content_provider")
    @Expose
    var contentProvider: String? = null
    @SerializedName("icon")
    @Expose
    var icon: String? = null
    @SerializedName("return_uri")
    @Expose
    var returnUri: String? = null
    @SerializedName("service_name")
    @Expose
    var serviceName: String? = null
    @SerializedName("uri")
    @Expose
    var uri: String? = null
    @SerializedName("uri_type")
    @Expose
    var uriType: String? = null
    @SerializedName("version")
    @Expose
    var version: String? = null
}
