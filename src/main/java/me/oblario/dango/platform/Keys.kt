/*
 * Holds integer key codes for a handful of keys, a table from scan code to key name, and the rules
 * for naming keys and characters. Mouse buttons share the same integer space as negative codes:
 * mouse() turns a button number into a code, and name() turns any code back into text, handling
 * the mouse range itself and using the table for everything else.
 */
package me.oblario.dango.platform

/**
 * 키 코드 상수와 스캔코드 이름 맵.
 * 마우스 버튼은 -100..-1 범위의 음수 값으로 나타낸다.
 */
object Keys {

    /**
     * Each constant must equal the code the names table assigns to the same name. NONE (0) has no
     * table entry, so name(NONE) is null.
     */
    const val NONE: Int = 0
    const val ESCAPE: Int = 1
    const val BACK: Int = 14
    const val TAB: Int = 15
    const val RETURN: Int = 28
    const val A: Int = 30
    const val F: Int = 33
    const val L: Int = 38
    const val V: Int = 47
    const val M: Int = 50
    const val SPACE: Int = 57
    const val NUMPADENTER: Int = 156
    const val HOME: Int = 199
    const val UP: Int = 200
    const val PRIOR: Int = 201
    const val LEFT: Int = 203
    const val RIGHT: Int = 205
    const val END: Int = 207
    const val DOWN: Int = 208
    const val NEXT: Int = 209
    const val DELETE: Int = 211

    // 스캔코드 → 키 이름 맵. [name]이 이 이름을 돌려준다.
    private val names: Map<Int, String> = buildMap {
        // top is the next code to fill. Each put usually advances it by one, and an absolute
        // assignment skips unused codes. Example: ESCAPE 1, digits 2..11, MINUS 12, EQUALS 13,
        // BACK 14, TAB 15, QWERTYUIOP 16..25.
        var top = 1
        put(top, "ESCAPE"); top = 2
        for (ch in "1234567890") {put(top, "$ch"); top++}
        put(top, "MINUS"); top++
        put(top, "EQUALS"); top++
        put(top, "BACK"); top++
        put(top, "TAB"); top++
        for (ch in "QWERTYUIOP") {put(top, "$ch"); top++}
        put(top, "LBRACKET"); top++
        put(top, "RBRACKET"); top++
        put(top, "RETURN"); top++
        put(top, "LCONTROL"); top++
        for (ch in "ASDFGHJKL") {put(top, "$ch"); top++}
        put(top, "SEMICOLON"); top++
        put(top, "APOSTROPHE"); top++
        put(top, "GRAVE"); top++
        put(top, "LSHIFT"); top++
        put(top, "BACKSLASH"); top++
        for (ch in "ZXCVBNM") {put(top, "$ch"); top++}
        put(top, "COMMA"); top++
        put(top, "PERIOD"); top++
        put(top, "SLASH"); top++
        put(top, "RSHIFT"); top++
        put(top, "MULTIPLY"); top++
        put(top, "LMENU"); top++
        put(top, "SPACE"); top++
        put(top, "CAPITAL"); top++
        for (i in 1..10) {put(top, "F$i"); top++}
        put(top, "NUMLOCK"); top++
        put(top, "SCROLL"); top++
        put(top, "NUMPAD7"); top++
        put(top, "NUMPAD8"); top++
        put(top, "NUMPAD9"); top++
        put(top, "SUBTRACT"); top++
        put(top, "NUMPAD4"); top++
        put(top, "NUMPAD5"); top++
        put(top, "NUMPAD6"); top++
        put(top, "ADD"); top++
        put(top, "NUMPAD1"); top++
        put(top, "NUMPAD2"); top++
        put(top, "NUMPAD3"); top++
        put(top, "NUMPAD0"); top++
        put(top, "DECIMAL"); top = 87
        // Codes 84..86 and 89..99 stay unnamed. F11 is 87, F12 is 88, and F13..F18 take 100..105.
        put(top, "F11"); top++
        put(top, "F12"); top = 100
        for (i in 13..18) {put(top, "F$i"); top++}
        // The literal 112 ignores top, and top is then set to 113 for F19.
        put(112, "KANA"); top = 113
        put(top, "F19"); top = 121
        put(top, "CONVERT"); top = 123
        put(top, "NOCONVERT"); top = 125
        put(top, "YEN"); top = 141
        put(top, "NUMPADEQUALS"); top = 144
        put(top, "CIRCUMFLEX"); top++
        put(top, "AT"); top++
        put(top, "COLON"); top++
        put(top, "UNDERLINE"); top++
        put(top, "KANJI"); top++
        put(top, "STOP"); top++
        put(top, "AX"); top++
        put(top, "UNLABELED"); top = 156
        put(top, "NUMPADENTER"); top++
        put(top, "RCONTROL"); top = 167
        put(top, "SECTION"); top = 179
        put(top, "NUMPADCOMMA"); top = 181
        put(top, "DIVIDE"); top = 183
        put(top, "SYSRQ"); top++
        put(top, "RMENU"); top = 196
        put(top, "FUNCTION"); top++
        put(top, "PAUSE"); top = 199
        // HOME 199, UP 200 and PRIOR 201, then LEFT 203, RIGHT 205, and END through DELETE
        // 207..211.
        put(top, "HOME"); top++
        put(top, "UP"); top++
        put(top, "PRIOR"); top = 203
        put(top, "LEFT"); top = 205
        put(top, "RIGHT"); top = 207
        put(top, "END"); top++
        put(top, "DOWN"); top++
        put(top, "NEXT"); top++
        put(top, "INSERT"); top++
        put(top, "DELETE"); top = 218
        put(top, "CLEAR"); top++
        put(top, "LMETA"); top++
        put(top, "RMETA"); top++
        put(top, "APPS"); top++
        put(top, "POWER"); top++
        put(top, "SLEEP")
    }

    /**
     * 키 [key]의 이름 맵 표기 — 마우스 버튼은 `"Mouse N"`, 그 밖의 알 수 없는 키는 `null`.
     */
    fun name(key: Int): String? = if (key in -100 until 0) {
        "Mouse ${key + 101}"
    } else {
        // Codes of -101 or lower, 0 and any unlisted code return null. For example, mouse(0) gives
        // -100, and name(-100) gives "Mouse 1".
        names[key]
    }

    /** 마우스 버튼 번호를 키 코드로 바꾼다. */
    fun mouse(button: Int): Int = button - 100

    /**
     * Rejects characters below a space, the DEL character and the section sign.
     */
    fun isAllowedChar(c: Char): Boolean = c != '\u00a7' && c >= ' ' && c != '\u007f'
}
