/*
 * Deletes the stored token row with id 1000 under the table lock shared with the read and save
 * classes; coroutineScope waits for the launched child, so invoke returns after the delete.
 */
package com.skt.tid.model

import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

internal class DeleteTokenLauncher(
    private val storage: TokenStorage
) {

    suspend operator fun invoke(): Job {
        return coroutineScope {
            launch {
                synchronized("token_tank") {
                    val matchId = "1000"
                    val db = storage.dbHelper.writableDatabase
                    db.delete("token_tank", "id=?", arrayOf(matchId))
                    db.close()
                }
            }
        }
    }
}
