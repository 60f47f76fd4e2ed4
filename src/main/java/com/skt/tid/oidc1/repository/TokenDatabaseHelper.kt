/*
 * Opens _SSO.db at a fixed schema version. Callers create a fresh helper for every access and then
 * call writableDatabase. onCreate builds four tables: TokenTank and LocalTokenTank have identical
 * columns, plus Packages and AccessTokenTank. onUpgrade leaves the schema alone and only updates a
 * preference.
 */
package com.skt.tid.oidc1.repository

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log

/**
 * 레거시 토큰 저장용 SQLite DB(_SSO.db) 헬퍼
 */
internal class TokenDatabaseHelper(val tokenRepository: TokenRepository, context: Context) :
    SQLiteOpenHelper(
        context, "_SSO.db", null,
        20190630
    ) {


    /**
     * This runs only when the database file does not exist yet. Because userID is UNIQUE, each
     * table holds at most one row per encrypted user ID.
     */
    override fun onCreate(db: SQLiteDatabase) {
        Log.d("DatabaseHandler", "_SSO_MIG_, DB Create" )
        db.execSQL("CREATE TABLE TokenTank (_ID INTEGER PRIMARY KEY AUTOINCREMENT, userID VARCHAR(200) NOT NULL UNIQUE, sessionID VARCHAR(100) NOT NULL, token VARCHAR(300) NOT NULL, realYn VARCHAR(5) NOT NULL, encryptedType INTEGER DEFAULT 0, createDate INTEGER, ssoMdnId VARCHAR(20), mdnVerifiedYn VARCHAR(1), emailVerifiedYn VARCHAR(1));")
        db.execSQL("CREATE TABLE LocalTokenTank (_ID INTEGER PRIMARY KEY AUTOINCREMENT, userID VARCHAR(200) NOT NULL UNIQUE, sessionID VARCHAR(100) NOT NULL, token VARCHAR(300) NOT NULL, realYn VARCHAR(5) NOT NULL, encryptedType INTEGER DEFAULT 0, createDate INTEGER, ssoMdnId VARCHAR(20), mdnVerifiedYn VARCHAR(1), emailVerifiedYn VARCHAR(1));")
        db.execSQL("CREATE TABLE Packages (_ID INTEGER PRIMARY KEY AUTOINCREMENT, version VARCHAR(20), encryptedType INTEGER DEFAULT 0, name VARCHAR(100) NOT NULL UNIQUE);")
        // 액세스토큰 저장용
        db.execSQL("CREATE TABLE AccessTokenTank (_ID INTEGER PRIMARY KEY AUTOINCREMENT, userID VARCHAR(200) NOT NULL UNIQUE, accessToken VARCHAR(300) NOT NULL, createDate INTEGER );")
    }

    /**
     * This runs when the stored version is lower than the one passed to the constructor. Existing
     * tables and rows are kept. A failure in the preference step is logged, not thrown, so the
     * database still opens.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        Log.d("DatabaseHandler", "_SSO_MIG_, DB Upgrade, old=$oldVersion, new=$newVersion" )
        try {
            val ssoPrefernece = SsoPreference(tokenRepository.context)
            ssoPrefernece.markFirstTime()
        } catch (exception: Exception) {
            Log.w("DatabaseHandler", exception.message.toString())
        }
    }
}
