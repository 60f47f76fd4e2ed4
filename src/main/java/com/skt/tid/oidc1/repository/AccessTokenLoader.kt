/*
 * Reads one user's access token from the AccessTokenTank table of the legacy SQLite database and
 * runs the read inside the caller's coroutine scope. The user ID is trimmed and encrypted with the
 * device cipher so it can be matched against the stored userID column, and the stored token is
 * decrypted. The shared TokenRepository.mDB handle is opened, queried and closed while holding
 * TokenRepository.lock. The result is a TokenInfo that carries only the token and createDate, or
 * null.
 */
package com.skt.tid.oidc1.repository

import android.database.Cursor
import android.util.Log
import com.skt.tid.network.response.TokenInfo
import com.skt.tid.oidc1.common.AES256Cipher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/**
 * AccessToken 로드
 */
internal class AccessTokenLoader(
    private val repository : TokenRepository,
    private val userId : String
) {
    /**
     * async is awaited at once, so the caller suspends until the read finishes. Most failures are
     * caught inside readAccessToken and come back as null.
     */
    suspend fun loadAccessToken(scope: CoroutineScope) = scope.async { readAccessToken() }.await()

    private fun readAccessToken(): TokenInfo? {
        // The cipher is built before the lock is taken. If it is null, the database is still
        // opened and closed, but no query runs and the result stays null.
        val cipher : AES256Cipher? = repository.createCipher()
        // TokenRepository uses the same lock, so only one thread at a time reassigns and uses the
        // shared mDB handle.
        synchronized(TokenRepository.lock) {
            try {
                // Getting writableDatabase may create or upgrade the file through
                // TokenDatabaseHelper. If that fails, the method returns null before any query.
                TokenRepository.mDB = TokenDatabaseHelper(repository, repository.context).writableDatabase
            } catch (exception : Exception) {
                Log.e("DatabaseHandler", exception.message.toString())
                return null
            }

            var result : TokenInfo? = null

            try {
                if (null != cipher) {
                    // A row is found only if encrypting the trimmed ID gives exactly the stored
                    // userID text. The limit "1" caps the result at one row.
                    val cursor: Cursor = TokenRepository.mDB.query(
                        "AccessTokenTank",
                        arrayOf(
                            "accessToken",
                            "createDate"
                        ),
                        "userID=?",
                        arrayOf(
                            cipher.encrypt(userId.trim { it <= ' ' })
                        ),
                        null,
                        null,
                        null,
                        "1"
                    )

                    // When no row matches, result stays null.
                    if (cursor.moveToFirst()) {
                        val accessToken = cipher.decrypt(
                            cursor.getString(cursor.getColumnIndex("accessToken"))
                        )
                        val createDate = cursor.getString(cursor.getColumnIndex("createDate"))
                        result = TokenInfo(accessToken, null, null,null, null, null, createDate)
                    }

                    cursor.close()
                }
            } catch (exception : Exception) {
                Log.e("DatabaseHandler", exception.message.toString())
            }

            // The close runs whether or not the query succeeded, and it runs while the lock is
            // still held.
            try {
                TokenRepository.mDB.close()
            } catch (exception : Exception) {
                Log.e("DatabaseHandler", exception.message.toString())
            }

            return result
        }

    }




}
