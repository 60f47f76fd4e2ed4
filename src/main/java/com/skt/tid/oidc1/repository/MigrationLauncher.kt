/*
 * Runs clearLegacyTables in the caller's scope and returns its Job so callers can join or cancel
 * it.
 */
package com.skt.tid.oidc1.repository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * SQL Lite 데이터 간소 마이그레이션 유틸
 */
internal class MigrationLauncher(private val repository : TokenRepository) {

    fun launchMigration(scope: CoroutineScope): Job {
        return scope.launch {
            repository.clearLegacyTables()
        }
    }
}
