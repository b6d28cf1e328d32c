package me.oblario.dango.modern

import java.lang.reflect.Field
import java.lang.reflect.Modifier

/** Spins a menu panorama by reflectively advancing its single float angle field. */
public object MenuPanoramaRotation {
    private val fields = HashMap<Class<*>, Field>()

    /** Advances the viewer angle and returns its negated new value for this frame. */
    @Throws(IllegalAccessException::class)
    public fun advance(panorama: Any, deltaTicks: Float, speed: Double): Float {
        val field = fields.getOrPut(panorama.javaClass) {
            // single() throws unless the class has exactly one non-static float field. The result
            // is cached per class.
            panorama.javaClass.declaredFields.single {
                it.type == Float::class.javaPrimitiveType && !Modifier.isStatic(it.modifiers)
            }.apply { isAccessible = true }
        }
        // Example: angle 359, deltaTicks 1, speed 20 gives 359 + 2 = 361, which wraps to 1.
        val spin = (field.getFloat(panorama) + deltaTicks * speed.toFloat() * 0.1f) % 360f
        field.setFloat(panorama, spin)
        return -spin
    }
}
