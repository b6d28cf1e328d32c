/*
 * Builds two hash maps once, when the object is first used, pairing each LWJGL2 keycode with a
 * GLFW key, and answers lookups in either direction. Every pair goes through map(), so both tables
 * are filled together. Codes with no pair fall back to GLFW_KEY_UNKNOWN going to GLFW and to 0
 * coming back.
 */
package me.oblario.dango.modern

import org.lwjgl.glfw.GLFW

/**
 * Bidirectional table between LWJGL2 keycodes (the mod's key ids) and GLFW key codes.
 */
object KeyMap {
    private val toGlfw = HashMap<Int, Int>()
    private val fromGlfw = HashMap<Int, Int>()

    init {
        // LWJGL2 numbers the digit row 2 to 11 with zero last, so 11 maps to GLFW_KEY_0.
        map(1, GLFW.GLFW_KEY_ESCAPE); map(2, GLFW.GLFW_KEY_1); map(3, GLFW.GLFW_KEY_2)
        map(4, GLFW.GLFW_KEY_3); map(5, GLFW.GLFW_KEY_4); map(6, GLFW.GLFW_KEY_5)
        map(7, GLFW.GLFW_KEY_6); map(8, GLFW.GLFW_KEY_7); map(9, GLFW.GLFW_KEY_8)
        map(10, GLFW.GLFW_KEY_9); map(11, GLFW.GLFW_KEY_0); map(12, GLFW.GLFW_KEY_MINUS)
        map(13, GLFW.GLFW_KEY_EQUAL); map(14, GLFW.GLFW_KEY_BACKSPACE); map(15, GLFW.GLFW_KEY_TAB)
        "QWERTYUIOP".forEachIndexed { i, c -> map(16 + i, GLFW.GLFW_KEY_A + (c - 'A')) }
        // The letter row before this adds each letter's offset to GLFW_KEY_A, since GLFW letter
        // codes run in alphabet order: Q at index 0 gives 16 and P at index 9 gives 25, so this
        // line continues at 26.
        map(26, GLFW.GLFW_KEY_LEFT_BRACKET); map(27, GLFW.GLFW_KEY_RIGHT_BRACKET); map(28, GLFW.GLFW_KEY_ENTER)
        map(29, GLFW.GLFW_KEY_LEFT_CONTROL)
        "ASDFGHJKL".forEachIndexed { i, c -> map(30 + i, GLFW.GLFW_KEY_A + (c - 'A')) }
        map(39, GLFW.GLFW_KEY_SEMICOLON); map(40, GLFW.GLFW_KEY_APOSTROPHE); map(41, GLFW.GLFW_KEY_GRAVE_ACCENT)
        map(42, GLFW.GLFW_KEY_LEFT_SHIFT); map(43, GLFW.GLFW_KEY_BACKSLASH)
        "ZXCVBNM".forEachIndexed { i, c -> map(44 + i, GLFW.GLFW_KEY_A + (c - 'A')) }
        map(51, GLFW.GLFW_KEY_COMMA); map(52, GLFW.GLFW_KEY_PERIOD); map(53, GLFW.GLFW_KEY_SLASH)
        map(54, GLFW.GLFW_KEY_RIGHT_SHIFT); map(55, GLFW.GLFW_KEY_KP_MULTIPLY); map(56, GLFW.GLFW_KEY_LEFT_ALT)
        map(57, GLFW.GLFW_KEY_SPACE); map(58, GLFW.GLFW_KEY_CAPS_LOCK)
        // F1 to F10 are consecutive on both sides, so i = 9 pairs 68 with GLFW_KEY_F10.
        for (i in 0 until 10) map(59 + i, GLFW.GLFW_KEY_F1 + i)
        map(69, GLFW.GLFW_KEY_NUM_LOCK); map(70, GLFW.GLFW_KEY_SCROLL_LOCK)
        map(71, GLFW.GLFW_KEY_KP_7); map(72, GLFW.GLFW_KEY_KP_8); map(73, GLFW.GLFW_KEY_KP_9)
        map(74, GLFW.GLFW_KEY_KP_SUBTRACT); map(75, GLFW.GLFW_KEY_KP_4); map(76, GLFW.GLFW_KEY_KP_5)
        map(77, GLFW.GLFW_KEY_KP_6); map(78, GLFW.GLFW_KEY_KP_ADD); map(79, GLFW.GLFW_KEY_KP_1)
        map(80, GLFW.GLFW_KEY_KP_2); map(81, GLFW.GLFW_KEY_KP_3); map(82, GLFW.GLFW_KEY_KP_0)
        // Codes 84 to 86 get no entry, and F11 and F12 sit at 87 and 88 rather than continuing the
        // F1 to F10 run.
        map(83, GLFW.GLFW_KEY_KP_DECIMAL); map(87, GLFW.GLFW_KEY_F11); map(88, GLFW.GLFW_KEY_F12)
        for (i in 0 until 6) map(100 + i, GLFW.GLFW_KEY_F13 + i) // F13-F18
        map(113, GLFW.GLFW_KEY_F19); map(141, GLFW.GLFW_KEY_KP_EQUAL); map(156, GLFW.GLFW_KEY_KP_ENTER)
        map(157, GLFW.GLFW_KEY_RIGHT_CONTROL); map(181, GLFW.GLFW_KEY_KP_DIVIDE)
        map(183, GLFW.GLFW_KEY_PRINT_SCREEN); map(184, GLFW.GLFW_KEY_RIGHT_ALT); map(197, GLFW.GLFW_KEY_PAUSE)
        map(199, GLFW.GLFW_KEY_HOME); map(200, GLFW.GLFW_KEY_UP); map(201, GLFW.GLFW_KEY_PAGE_UP)
        map(203, GLFW.GLFW_KEY_LEFT); map(205, GLFW.GLFW_KEY_RIGHT); map(207, GLFW.GLFW_KEY_END)
        map(208, GLFW.GLFW_KEY_DOWN); map(209, GLFW.GLFW_KEY_PAGE_DOWN); map(210, GLFW.GLFW_KEY_INSERT)
        map(211, GLFW.GLFW_KEY_DELETE); map(219, GLFW.GLFW_KEY_LEFT_SUPER); map(220, GLFW.GLFW_KEY_RIGHT_SUPER)
        map(221, GLFW.GLFW_KEY_MENU); // LWJGL2 `KEY_APPS` = the menu/context key
    }

    /**
     * Writes both directions at once; if two LWJGL2 codes shared one GLFW key, the later call
     * would win in fromGlfw.
     */
    private fun map(lwjgl2: Int, glfw: Int) {
        toGlfw[lwjgl2] = glfw
        fromGlfw[glfw] = lwjgl2
    }

    /** LWJGL2 keycode → GLFW key; unmapped → [GLFW.GLFW_KEY_UNKNOWN] (-1). */
    fun toGlfw(key: Int): Int = toGlfw[key] ?: GLFW.GLFW_KEY_UNKNOWN

    /** GLFW key → LWJGL2 keycode; unmapped → 0. */
    fun fromGlfw(glfw: Int): Int = fromGlfw[glfw] ?: 0
}
