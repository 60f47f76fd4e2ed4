/*
 * Bundles the context with one database helper used by token operations.
 */
package com.skt.tid.model

import android.content.Context

internal class TokenStorage(val context: Context) {

    val dbHelper = TokenDatabaseHelper(context)

}
