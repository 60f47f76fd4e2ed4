package com.skt.tid.oidc1.repository

import com.skt.tid.oidc1.common.SortablePair
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/**
 * 로컬과 사용자 이력에서 사용자 토큰데이터를 확인하여 유효 객체를 반환하는 클래스
 */
internal class TokenLoader(
    private val repository : TokenRepository,
    private val userId : String
) {
    /**
     * 코루틴 스코프 내에서 사용자 토큰정보를 조회하여 반환
     * @return SortablePair? 사용자 토큰정보
     */
    suspend fun loadToken(scope: CoroutineScope) = scope.async { loadToken() }.await()

    /**
     * LocalTokenTank 에서 먼저 조회하고, 없으면 TokenTank 에서 조회한 토큰정보 반환
     * @return SortablePair?
     */
    private fun loadToken() : SortablePair? {
        // LocalTokenTank wins. TokenTank is read only when the local lookup returns null, which
        // also happens on a cipher or query failure.
        var token = TokenRepository.queryToken(
            repository,
            userId,
            "LocalTokenTank"
        ) ?: TokenRepository.queryToken(
            repository,
            userId,
            "TokenTank"
        )

        return token
    }


}
