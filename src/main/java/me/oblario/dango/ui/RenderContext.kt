/*
 * Declares the surface UI code draws through: mouse queries, shape, text, image and glass drawing,
 * plus clip, opacity and transform stacks whose pushes pair with pops.
 */
package me.oblario.dango.ui

import me.oblario.dango.gfx.Texture

interface RenderContext {
    val mouseX: Int
    val mouseY: Int
    fun isMouseOver(bounds: LayoutBounds): Boolean

    fun drawShape(bounds: LayoutBounds, style: ShapeStyle = ShapeStyle())
    fun drawText(text: String, x: Float, y: Float, style: FontStyle)
    fun drawImage(bounds: LayoutBounds, image: Texture)
    fun drawGlass(bounds: LayoutBounds, style: GlassStyle = GlassStyle())

    fun pushClip(bounds: LayoutBounds)
    fun popClip()

    fun pushOpacity(value: Float)
    fun popOpacity()
    val opacity: Float

    /**
     * All three push helpers below are undone by this one pop.
     */
    fun popTransform()
    fun pushTranslate(x: Float, y: Float, z: Float)
    fun pushScale(x: Float, y: Float, z: Float)
    fun pushRotate(angle: Float, x: Float, y: Float, z: Float)
}
