/*
 * Holds the menu's fixed size, font file names, a translucent colour palette and three glass
 * styles, plus helpers that measure and draw UI text and draw a rotated chevron. Text width comes
 * from the graphics backend through DangoClient.gfx, while drawing goes through the RenderContext
 * the caller passes in. drawChevron pushes its transforms and pops every one of them, so the
 * caller's transform stack is left as it was.
 */
package me.oblario.dango.ui

import me.oblario.dango.DangoClient
import me.oblario.dango.utils.Color

/**
 * 界面主题：菜单尺寸、字体、色彩、玻璃样式，以及常用的文本 / chevron 绘制工具。
 */
object Theme {
    const val MENU_WIDTH = 880f
    const val MENU_HEIGHT = 560f

    // —— 字体 ——
    const val FONT_REGULAR = "Inter-Regular-cut.ttf"
    const val FONT_MEDIUM = "Inter-Medium-cut.ttf"
    const val FONT_SEMIBOLD = "Inter-SemiBold-cut.ttf"
    const val FONT_DISPLAY = "InterDisplay-Bold-cut.ttf"

    /** 字体的 cap-height 比例，用于把文字垂直居中。 */
    private const val CAP_HEIGHT = 0.727f

    // —— 色彩 ——
    val TEXT_PRIMARY = Color(1f, 1f, 1f, 0.96f)
    val TEXT_SECONDARY = Color(0.92f, 0.92f, 0.96f, 0.62f)
    val TEXT_TERTIARY = Color(0.92f, 0.92f, 0.96f, 0.38f)
    /**
     * Only these two colours are parsed from hex strings; the rest are RGBA floats in the 0–1
     * range.
     */
    val ACCENT = Color.fromHex("#0A84FF")
    val GREEN = Color.fromHex("#30D158")
    val SWITCH_OFF = Color(0.47f, 0.47f, 0.5f, 0.36f)
    val TRACK = Color(0.47f, 0.47f, 0.5f, 0.3f)
    val CARD = Color(1f, 1f, 1f, 0.055f)
    /**
     * Hover changes only the alpha, from 0.055 to 0.085, so a hovered card looks slightly brighter
     * over the same backdrop.
     */
    val CARD_HOVER = Color(1f, 1f, 1f, 0.085f)
    val HAIRLINE = Color(1f, 1f, 1f, 0.08f)
    val SEPARATOR = Color(1f, 1f, 1f, 0.07f)
    val ICON_DISABLED = Color(0.38f, 0.38f, 0.42f, 1f)

    // —— 玻璃样式 ——
    val GLASS_WINDOW = GlassStyle(
        cornerRadius = 30f,
        tintColor = Color(0.10f, 0.10f, 0.13f, 0.18f),
        tintStrength = 0.3f,
        ior = 1.45f,
        thickness = 0.85f,
        specularAngle = 22f,
        specularWidth = 26f,
        specularStrength = 0.3f,
        viewDepth = 1f,
        shadow = ShadowStyle(Color(0f, 0f, 0f, 0.30f), 36f, Vec2(0f, -10f)),
    )

    // 侧栏玻璃。
    val GLASS_SIDEBAR = GlassStyle(
        cornerRadius = 22f,
        tintColor = Color(1f, 1f, 1f, 0.05f),
        tintStrength = 0.36f,
        ior = 1.4f,
        thickness = 0.55f,
        specularAngle = 16f,
        specularWidth = 18f,
        specularStrength = 0.25f,
        viewDepth = 0.9f,
        shadow = ShadowStyle(Color(0f, 0f, 0f, 0.18f), 18f, Vec2(0f, -4f)),
    )

    // 选中项玻璃（无阴影）。
    val GLASS_SELECTION = GlassStyle(
        cornerRadius = 12f,
        tintColor = Color(1f, 1f, 1f, 0.13f),
        tintStrength = 0.48f,
        ior = 1.5f,
        thickness = 0.2f,
        specularAngle = 10f,
        specularWidth = 12f,
        specularStrength = 0.35f,
        viewDepth = 1.1f,
    )

    // 计算 UI 文本的像素宽度（交给图形后端）。
    fun textWidth(text: String, size: Float, fontPath: String): Float =
        DangoClient.gfx.uiTextWidth(text, size, fontPath)

    /**
     * 在 (x, centerY) 处垂直居中绘制文本。
     * [x] 左缘；[centerY] 行中心（baseline 按 cap-height 校正）；[size] 像素字号；[fontPath] 字体。
     */
    fun drawText(context: RenderContext, text: String, x: Float, centerY: Float, size: Float, fontPath: String, color: Color) {
        // CAP_HEIGHT times size is the height of a capital, and the baseline is moved half of it
        // from the centre. For example, size 20 gives an offset of 20 × 0.727 / 2 = 7.27, so
        // capitals span centerY ± 7.27.
        val baseline = centerY + size * CAP_HEIGHT / 2f
        context.drawText(text, x, baseline, FontStyle(fontPath, color, size))
    }

    /**
     * 在 (cx, cy) 画一个由两段圆角矩形组成的 V 字形（chevron），[size] 控制尺寸，[angle] 为旋转角度（度）。
     * 两段矩形在尖点处重叠。
     */
    fun drawChevron(context: RenderContext, cx: Float, cy: Float, size: Float, angle: Float, color: Color) {
        // t is the bar thickness and half is the bar length. For example, size 10 gives t = 2.2
        // and half = 6.2. The corner radius of t/2 rounds off the bar ends.
        val t = size * 0.22f
        val half = size * 0.62f
        context.pushTranslate(cx, cy, 0f)
        context.pushRotate(angle, 0f, 0f, 1f)
        context.pushTranslate(half * 0.35f, 0f, 0f)   // 把尖点移到旋转中心附近
        // The arms are turned by −45° and +45° around the same point, which leaves 90° between
        // them. Each arm's rotate is popped inside the loop before the next arm is drawn.
        for (side in intArrayOf(-1, 1)) {
            context.pushRotate(45f * side, 0f, 0f, 1f)
            context.drawShape(
                LayoutBounds(-half + t / 2f, -t / 2f, half, t),
                ShapeStyle(color, radius = t / 2f),
            )
            context.popTransform()
        }
        // These three pops match the two translates and the rotate pushed before the loop.
        context.popTransform()
        context.popTransform()
        context.popTransform()
    }
}
