package me.oblario.dango.ui

import me.oblario.dango.utils.Color

/**
 * A glass panel over the blurred backdrop. Callers describe it in one of two ways and leave the
 * other's parameters at their neutral defaults:
 * - liquid glass: [tintColor] scaled by [tintStrength], [ior] and [thickness] (refraction and the
 *   curved rim), [specularAngle]/[specularWidth]/[specularStrength] (the highlight), [viewDepth];
 * - frosted: [blurRadius], [tint], [saturation], [brightness], [specular], [edgeSoftness] (rim
 *   width), [edgeHighlight] times [rimLight].
 * The glass shader reads the values derived at the bottom. [fallback] fills the panel while no
 * backdrop has been captured yet.
 */
data class GlassStyle(
    val cornerRadius: Float = 0f,
    val tintColor: Color = Color.TRANSPARENT,
    val tintStrength: Float = 1f,
    val ior: Float = 1f,
    val thickness: Float = 0f,
    val specularAngle: Float = 0f,
    val specularWidth: Float = 0f,
    val specularStrength: Float = 0f,
    val viewDepth: Float = 1f,
    val blurRadius: Float = 0f,
    val tint: Color = tintColor.copy(a = tintColor.a * tintStrength),
    val saturation: Float = 1f,
    val brightness: Float = 1f,
    val specular: Float = 0f,
    val edgeSoftness: Float = 0f,
    val edgeHighlight: Float = 0f,
    val rimLight: Float = 1f,
    val shadow: ShadowStyle = ShadowStyle(),
    val fallback: Color = Color(0.08f, 0.08f, 0.1f, 0.85f),
) {
    val radius: Float get() = cornerRadius

    /** 0 samples the soft backdrop only, 1 the frosted one only; a blur radius of 12 or more is fully frosted. */
    val frost: Float get() = (blurRadius / 12f).coerceIn(0f, 1f)

    /** The brightest the glass lets the backdrop through. */
    val maxLuma: Float get() = brightness

    /** How far the rim bends the backdrop: 0 for flat glass. */
    val refraction: Float get() = (ior - 1f) * thickness

    /** Width of the curved rim in layout units. */
    val bevel: Float get() = edgeSoftness + thickness * cornerRadius

    /** How far the rim splits colours, growing with refraction and the view depth. */
    val dispersion: Float get() = refraction * viewDepth

    /** Strength of the specular highlight on the rim. */
    val highlight: Float get() = specularStrength + specular + edgeHighlight * rimLight
}
