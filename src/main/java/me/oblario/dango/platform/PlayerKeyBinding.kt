package me.oblario.dango.platform

import me.oblario.dango.module.values.IntValue

/** 플레이어 액션에 설정된 키바인딩 */
class PlayerKeyBinding(val action: PlayerAction, val value: IntValue)
