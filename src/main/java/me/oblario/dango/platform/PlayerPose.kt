package me.oblario.dango.platform

/**
 * 플레이어 눈 위치(월드 좌표)와 시선 방향(도, 양의 pitch 는 아래를 본다).
 */
data class PlayerPose(
    val eyeX: Double,
    val eyeY: Double,
    val eyeZ: Double,
    val yaw: Float,
    val pitch: Float,
)
