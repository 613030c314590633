/*
 * Route status snapshot, which starts as WAITING with no route, no error code and a fixed waiting
 * message.
 */
package com.dorvonor.carrier.domain

data class RouteRuntimeState(
    val state: RouteLoadState = RouteLoadState.WAITING,
    val route: RoadRoute? = null,
    val message: String = "첫 GPS가 서버에 동기화되면 실도로 경로를 계산합니다.",
    val errorCode: String? = null,
)
