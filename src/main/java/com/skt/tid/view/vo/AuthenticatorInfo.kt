/*
 * Holds an authenticator's fields copied from a network response, plus two values the response
 * does not carry: whether the app is installed and the provider login state. Callers fill in those
 * two after construction, so they start as false and a fresh ProviderLoginState.
 */
package com.skt.tid.view.vo

import com.skt.tid.network.response.Authenticators

internal class AuthenticatorInfo(authenticator: Authenticators?) {

    var returnUri: String? = null
    var version: String? = null
    var icon: String? = null
    var applicationType: String? = null
    var uriType: String? = null
    var serviceName: String? = null
    var uri: String? = null
    var appId: String? = null
    var contentProvider: String? = null

    var isAppInstalled: Boolean = false
    var providerLoginState = ProviderLoginState()

    /**
     * A null authenticator leaves every copied field null. The this@ labels are needed because
     * inside apply the receiver has properties with the same names.
     */
    init {
        authenticator?.apply {
            this@AuthenticatorInfo.returnUri = returnUri
            this@AuthenticatorInfo.version = version
            this@AuthenticatorInfo.icon = icon
            this@AuthenticatorInfo.applicationType = applicationType
            this@AuthenticatorInfo.uriType = uriType
            this@AuthenticatorInfo.serviceName = serviceName
            this@AuthenticatorInfo.uri = uri
            this@AuthenticatorInfo.appId = appId
            this@AuthenticatorInfo.contentProvider = contentProvider
        }
    }


    override fun toString(): String =
        "AuthenticatorInfo(" +
                "returnUri=$returnUri, version=$version, icon=$icon, applicationType=$applicationType, " +
                "uriType=$uriType, serviceName=$serviceName, uri=$uri, appId=$appId, contentProvider=$contentProvider, " +
                "isAppInstalled=$isAppInstalled, providerLoginState=$providerLoginState)"
}
