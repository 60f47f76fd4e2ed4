/*
 * Carries the transaction and client ids that Gson serializes as transaction_id and client_id for
 * cancelling a polling transaction. Equality and the hash both use the two ids, so instances with
 * the same pair are interchangeable as map or set keys.
 */
package com.skt.tid.view.vo

import com.google.gson.annotations.SerializedName

internal class PollingCancel(
    @SerializedName("transaction_id") private val transactionId: String,
    @SerializedName("client_id") private val clientId: String
) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PollingCancel) return false

        if (transactionId != other.transactionId) return false
        if (clientId != other.clientId) return false

        return true
    }

    override fun hashCode(): Int {
        var result = transactionId.hashCode()
        result = 31 * result + clientId.hashCode()
        return result
    }

    override fun toString(): String {
        return "PollingCancel(transactionId=$transactionId, clientId=$clientId)"
    }
}
