/*
 * Gson body that confirms a polling transaction, serialized as transaction_id plus a status that
 * is fixed at "READY". Because status never varies, equality and the hash in effect depend only on
 * the transaction id.
 */
package com.skt.tid.view.vo

import com.google.gson.annotations.SerializedName

internal class PollingConfirm(@SerializedName("transaction_id") private val transactionId: String) {

    @SerializedName("status") private val status = "READY"

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PollingConfirm) return false

        if (transactionId != other.transactionId) return false
        if (status != other.status) return false

        return true
    }

    override fun hashCode(): Int {
        var result = transactionId.hashCode()
        result = 31 * result + status.hashCode()
        return result
    }

    override fun toString(): String {
        return "PollingConfirm(transactionId=$transactionId, status=$status)"
    }
}
