/*
 * Holds the Context and builds the per-device cipher. The companion object owns the shared
 * database handle and lock that every reader and writer of _SSO.db uses. queryToken reads one
 * decrypted token row from a named table. clearLegacyTables empties the three token tables once
 * and then records the migrated flag in PreferenceUtil. Both methods lock this repository instance
 * first and the shared lock second, so they never take the two monitors in opposite orders.
 */
package com.skt.tid.oidc1.repository

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import com.skt.tid.oidc1.common.AES256Cipher
import com.skt.tid.oidc1.common.SortablePair
import com.skt.tid.utils.PreferenceUtil
import java.security.NoSuchAlgorithmException

/**
 * 사용자 토큰 보관 클래스
 */
internal class TokenRepository(val context: Context) {

    /**
     * The key comes from DeviceKeyUtil. Null is returned only for NoSuchAlgorithmException; any
     * other exception from the constructor reaches the caller.
     */
    fun createCipher() : AES256Cipher? {
        val cipher : AES256Cipher?

        try {
            cipher = AES256Cipher(DeviceKeyUtil.getDeviceKey(context))
        } catch (exception : NoSuchAlgorithmException) {
            Log.e("DatabaseHandler", exception.message.toString())
            return null
        }

        return cipher
    }

    @Synchronized
    fun clearLegacyTables() {
        // Once the flag is set, every later call returns here without touching the database.
        if (PreferenceUtil.getInstance().isMigrated()) return

        // Each delete has its own try block, so a failure on one table still lets the remaining
        // tables be cleared.
        val tableNames : List<String> = listOf("AccessTokenTank", "LocalTokenTank", "TokenTank")
        var count = 0

        synchronized(TokenRepository.lock) {
            try {
                TokenRepository.mDB = TokenDatabaseHelper(this, context).writableDatabase

                for(tableName : String in tableNames) {
                    try {
                        // A null where clause deletes every row and returns how many were removed.
                        // For example, deleting 2, 0 and 1 rows gives a count of 3.
                        count += TokenRepository.mDB.delete(tableName,null,null)
                    } catch (exception : Exception) {
                        Log.e("DatabaseHandler", exception.message.toString())
                    }
                }

                TokenRepository.mDB.close()
            } catch (exception : Exception) {
                Log.e("DatabaseHandler", exception.message.toString())
            }
        }

        // This value is used only in the log line below.
        val result = count > 0

        // The flag is set even when opening the database failed, so a failed clear is not retried
        // on later calls.
        PreferenceUtil.getInstance().setMigrated()

        Log.d("DatabaseHandler", "deleteAccessToken():$result")
    }





    /**
     * 레거시 토큰 DB 공용 핸들과 DB 접근 동기화용 객체
     */
    internal companion object {
        /**
         * Reading this before the first assignment throws. Each accessor assigns it under the lock
         * right before use, so it is only meaningful while the lock is held.
         */
        lateinit var mDB : SQLiteDatabase

        val lock = Object()

        /**
         * 지정한 테이블에서 사용자 토큰정보를 조회하여 반환
         */
        fun queryToken(repository: TokenRepository, userId : String, tableName : String) : SortablePair? {
            // This is the same monitor that @Synchronized clearLegacyTables holds, so a query and
            // a clear on the same repository never interleave.
            synchronized(repository) {
                val cipher : AES256Cipher? = repository.createCipher()
                var result: SortablePair? = null

                if (null != cipher) {
                    synchronized(lock) {
                        try {
                            mDB =
                                TokenDatabaseHelper(
                                    repository,
                                    repository.context
                                ).writableDatabase

                            try {
                                val strings: Array<String> =
                                    arrayOf(
                                        "userID",
                                        "sessionID",
                                        "token",
                                        "realYn",
                                        "ssoMdnId",
                                        "mdnVerifiedYn",
                                        "emailVerifiedYn",
                                        "createDate"
                                    )

                                // Rows are ordered by createDate with no limit, and moveToFirst
                                // takes the earliest one. The UNIQUE userID column already allows
                                // at most one match.
                                val cursor: Cursor = mDB.query(
                                    tableName,
                                    strings,
                                    "userID=?",
                                    arrayOf(
                                        cipher.encrypt(userId.trim { it <= ' ' })
                                    ),
                                    null,
                                    null,
                                    "createDate"
                                )

                                if (cursor.moveToFirst()) {
                                    val sortablePair =
                                        SortablePair()
                                    cipher.decrypt(
                                        cursor.getString(cursor.getColumnIndex("userID"))
                                    )
                                    cipher.decrypt(
                                        cursor.getString(cursor.getColumnIndex("sessionID"))
                                    )

                                    // label receives the decrypted token, and sortKey receives
                                    // createDate as it is stored.
                                    sortablePair.label = cipher.decrypt(
                                        cursor.getString(cursor.getColumnIndex("token"))
                                    )
                                    cursor.getString(cursor.getColumnIndex("realYn"))
                                    cipher.decrypt(
                                        cursor.getString(cursor.getColumnIndex("ssoMdnId"))
                                    )

                                    cursor.getString(cursor.getColumnIndex("mdnVerifiedYn"))
                                    cursor.getString(cursor.getColumnIndex("emailVerifiedYn"))
                                    sortablePair.sortKey = cursor.getString(
                                        cursor.getColumnIndex("createDate")
                                    )
                                    result =
                                        sortablePair
                                }
                                cursor.close()
                            } catch (exception: Exception) {
                                Log.e("DatabaseHandler", exception.message.toString())
                            }

                            // This is reached even when the query throws, because the inner catch
                            // handles that case first.
                            mDB.close()
                        } catch (exception: Exception) {
                            Log.e("DatabaseHandler", exception.message.toString())
                        }
                    }
                }

                // Null means the cipher could not be built, no row matched, or an exception was
                // logged.
                return result
            }
        }
    }


}
