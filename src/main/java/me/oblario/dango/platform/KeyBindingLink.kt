package me.oblario.dango.platform

/**
 * 설정의 키 값을 네이티브 옵션과 동기화한다.
 *
 * 두 전이 모두 지원한다 — 설정에서 바꾼 [setting.value]와 네이티브 쪽에서
 * 바꾼 값. 어느 한쪽이 바뀌면 다른 쪽도 맞춰진다.
 */
class KeyBindingLink(
    private val setting: PlayerKeyBinding,
    private val readNative: () -> Int,
    private val writeNative: (Int) -> Unit,
    savedNative: Int?,
) {
    private var previous: Int

    init {
        if (savedNative != null) {
            // 저장된 네이티브 값 우선
            setting.value.value = savedNative
        }
        // Runs after the saved native value is taken, so a saved mouse button 0 or 1 also becomes
        // NONE before it is written out.
        setting.value.value = allowedPlayerKey(setting.value.value)
        previous = setting.value.value
        // 현재 값을 네이티브 쪽에 써 둔다.
        writeNative(previous)
    }

    /**
     * [setting.value]와 네이티브 옵션 사이를 방향에 맞게 한번 맞춘다.
     *
     * @return 어느 한쪽이 이번에 바뀌었으면 true.
     */
    fun sync(): Boolean {
        val configured = allowedPlayerKey(setting.value.value)
        if (configured != setting.value.value) setting.value.value = configured

        val native = readNative()
        return when {
            // Checked first, so when both sides changed since the last sync, the setting wins and
            // the native edit is overwritten.
            configured != previous -> {
                writeNative(configured)
                previous = configured
                true
            }
            native != previous -> {
                // 네이티브 값을 따르되, 허용되지 않는 마우스 키는 NONE으로 바꾼다.
                setting.value.value = allowedPlayerKey(native)
                previous = setting.value.value
                // NONE으로 정정했다면 네이티브 값도 다시 덮어쓴다.
                if (previous != native) writeNative(previous)
                true
            }
            else -> false
        }
    }
}
