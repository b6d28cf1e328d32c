/*
 * Estimates the acoustics of the space around the player by casting 48 rays from the eye over a
 * sphere, stepping each through the voxel grid and bouncing it up to 4 times. tick gates the work
 * to every fourth active call, runs measure and blends each new result halfway into the previous
 * one before publishing it in room. measure draws start directions from direction, walks each ray
 * with trace against platform.soundAbsorption, scatters it with reflect, and records debug line
 * segments through segment. The counter, the smoothed value and the published room and rays are
 * object-level state shared by all calls.
 */
package me.oblario.dango.music

import me.oblario.dango.platform.Platform
import java.util.Random
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin

/**
 * 房间声学分析。每 [INTERVAL] tick 从眼睛位置朝球面均布的 [RAYS] 条射线做 DDA 体素步进并多次反射，
 * 统计封闭度、平均自由程、吸声率与左/右偏，平滑后出 [Room]。
 */
object RoomAcoustics {

    private const val RAYS = 48
    private const val BOUNCES = 4
    /**
     * The first leg of a ray looks 32 blocks out; later legs share whatever is left of the
     * 64-block total path.
     */
    private const val FIRST_RANGE = 32.0
    private const val PATH_RANGE = 64.0
    /** 声速（m/s）。 */
    private const val SPEED_OF_SOUND = 343f
    /** 地形本身的基础吸声损耗。 */
    private const val BASE_LOSS = 0.06f
    private const val INTERVAL = 4
    /** 黄金角（弧度）。 */
    private const val GOLDEN_ANGLE = 2.399963229728653
    private val random = Random()
    private var tickCounter = 0
    /**
     * Holds the last blended result used as the base for the next mix; it is cleared together with
     * room whenever tracking stops or no player is present.
     */
    private var smoothed: Room? = null

    /**
     * Volatile so readers on other threads see the newest assignment from tick.
     */
    @Volatile var room: Room? = null
        private set

    @Volatile var debugRays: Boolean = false
    /**
     * Seven floats per segment: start x, y, z, end x, y, z and the bounce index, with -1 marking a
     * leg that escaped.
     */
    @Volatile var rays: FloatArray = FloatArray(0)
        private set

    /** [enclosure] 0 开放 … 1 封闭；[decaySeconds] 约 60dB 的等效混响衰减时间；[absorption] 平均吸声率。 */
    class Room(
        val enclosure: Float,
        val decaySeconds: Float,
        val earlyDelayMs: Float,
        val absorption: Float,
        val pan: Float,
    )

    fun tick(platform: Platform, active: Boolean) {
        if (!active) {
            room = null
            smoothed = null
            rays = FloatArray(0)
            return
        }
        /**
         * The counter advances on every active call and is not reset when tracking stops, so the
         * first measurement after resuming may wait up to three calls.
         */
        val count = tickCounter++
        if (count % INTERVAL != 0) return
        val pose = platform.player ?: run { room = null; smoothed = null; return }
        /**
         * A failure inside measure leaves the last room in place instead of clearing it.
         */
        val measured = try {
            measure(platform, pose.eyeX, pose.eyeY, pose.eyeZ, pose.yaw)
        } catch (e: Exception) {
            null
        } ?: return
        val previous = smoothed
        /**
         * Each field moves halfway toward the new measurement, e.g. a previous enclosure of 0.2
         * and a measured 0.8 give 0.5.
         */
        val next = if (previous == null) measured else Room(
            mix(previous.enclosure, measured.enclosure),
            mix(previous.decaySeconds, measured.decaySeconds),
            mix(previous.earlyDelayMs, measured.earlyDelayMs),
            mix(previous.absorption, measured.absorption),
            mix(previous.pan, measured.pan),
        )
        smoothed = next
        room = next
    }

    private fun mix(a: Float, b: Float) = a + (b - a) * 0.5f

    private fun measure(platform: Platform, ex: Double, ey: Double, ez: Double, eyawDeg: Float): Room {
        val yaw = Math.toRadians(eyawDeg.toDouble())
        // A horizontal unit vector from the yaw; a ray direction with a positive projection onto
        // it counts toward right-side energy.
        val rx = -cos(yaw); val rz = -sin(yaw)
        // A fresh random phase rotates the spiral each measurement, so successive passes sample
        // different directions.
        val phase = random.nextDouble() * 2.0 * PI
        var escaped = 0f
        var first = 0
        var firstDistance = 0.0
        var absorption = 0.0
        var hits = 0
        var leftEnergy = 0.0
        var rightEnergy = 0.0
        val dir = DoubleArray(3)
        val result = Hit()
        val debug = if (debugRays) ArrayList<Float>(RAYS * (BOUNCES + 1) * 7) else null
        for (ray in 0 until RAYS) {
            direction(ray, phase, dir)
            var x = ex; var y = ey; var z = ez; var remaining = PATH_RANGE
            for (bounce in 0..BOUNCES) {
                val range = if (bounce == 0) FIRST_RANGE else remaining
                if (range <= 0.0 || !trace(platform, x, y, z, dir, range, result)) {
                    if (range > 0.0) segment(debug, dir, x, y, z, range, -1)
                    // A ray that escapes on its first leg counts as fully open; one escaping after
                    // a bounce counts only 0.125, and one whose path budget is used up counts
                    // nothing.
                    if (bounce == 0) escaped++ else if (range > 0.0) escaped += 0.125f
                    break
                }
                if (bounce == 0) {
                    first++; firstDistance += result.distance
                    // 首次命中按距离加权累计左右能量，近处的墙权重更大。
                    val weight = 1.0 / (1.0 + result.distance)
                    val side = dir[0] * rx + dir[2] * rz
                    if (side > 0.0) rightEnergy += side * weight else leftEnergy -= side * weight
                }
                segment(debug, dir, x, y, z, result.distance, bounce)
                absorption += result.absorption.toDouble(); hits++
                remaining -= result.distance
                // Stopping 0.001 short of the hit keeps the new origin on the open side of the
                // face, so floor() in trace picks the cell the ray was travelling through.
                x += dir[0] * (result.distance - 0.001)
                y += dir[1] * (result.distance - 0.001)
                z += dir[2] * (result.distance - 0.001)
                // 反射不做纯镜面，带少量随机扩散。
                reflect(dir, result.axis)
            }
        }
        if (debug != null) rays = debug.toFloatArray()
        // escaped adds at most 1 per ray, so the fraction stays within 0..1 before clamping.
        val open = (escaped / RAYS).coerceIn(0f, 1f)
        val enclosure = 1f - open
        val meanFirst = if (first > 0) (firstDistance / first).toFloat() else FIRST_RANGE.toFloat()
        val meanAbsorption = if (hits > 0) (absorption / hits).toFloat() else 0f
        // A fully closed room with mean absorption 0.10 loses 0.16 per bounce; a fully open one
        // clamps to 0.99.
        val loss = (enclosure * (meanAbsorption + BASE_LOSS) + open).coerceIn(0.01f, 0.99f)
        // Eyring-style decay with meanFirst / 4 standing in for volume over surface: meanFirst 4
        // and loss 0.16 give 0.161 / -ln(0.84) ≈ 0.92 s.
        val decay = (0.161f * meanFirst / 4f / (-kotlin.math.ln(1f - loss))).coerceIn(0.10f, 3.50f)
        // Round trip to the mean first wall: 4 blocks gives 8 / 343 * 1000 ≈ 23 ms.
        val delay = (meanFirst * 2f / SPEED_OF_SOUND * 1000f).coerceIn(2f, 80f)
        // Ranges from -1 when only the left side reflects to 1 when only the right side does.
        val pan = if (leftEnergy + rightEnergy > 1e-6) ((rightEnergy - leftEnergy) / (rightEnergy + leftEnergy)).toFloat() else 0f
        return Room(enclosure, decay, delay, meanAbsorption, pan)
    }

    private fun direction(ray: Int, phase: Double, out: DoubleArray) {
        // 用黄金角螺旋把射线均匀铺在整个球面上。
        val y = 1.0 - 2.0 * (ray + 0.5) / RAYS
        val radius = Math.sqrt(1.0 - y * y)
        val angle = ray * GOLDEN_ANGLE + phase
        out[0] = cos(angle) * radius; out[1] = y; out[2] = sin(angle) * radius
    }

    private fun reflect(dir: DoubleArray, axis: Int) {
        dir[axis] = -dir[axis]
        // 随机扰动后保持沿反射轴的分量方向不变，再归一化。
        val spread = 0.30
        val nx = dir[0] + (random.nextDouble() * 2.0 - 1.0) * spread
        val ny = dir[1] + (random.nextDouble() * 2.0 - 1.0) * spread
        val nz = dir[2] + (random.nextDouble() * 2.0 - 1.0) * spread
        val fixed = doubleArrayOf(nx, ny, nz)
        // Undoes any jitter that would flip the reflected axis back into the wall.
        if (fixed[axis] * dir[axis] < 0.0) fixed[axis] = -fixed[axis]
        val length = Math.sqrt(fixed[0] * fixed[0] + fixed[1] * fixed[1] + fixed[2] * fixed[2])
        dir[0] = fixed[0] / length; dir[1] = fixed[1] / length; dir[2] = fixed[2] / length
    }

    /**
     * Grid stepping: tx, ty, tz are the distance along the ray per cell on each axis, dx, dy, dz
     * the distance to the next boundary on each; each pass crosses the nearest boundary and tests
     * the entered cell, where a negative absorption means open space. The crossed axis is returned
     * as the face normal for reflect.
     */
    private fun trace(platform: Platform, ox: Double, oy: Double, oz: Double, dir: DoubleArray, range: Double, out: Hit): Boolean {
        var x = floor(ox).toInt(); var y = floor(oy).toInt(); var z = floor(oz).toInt()
        val sx = if (dir[0] > 0) 1 else -1; val sy = if (dir[1] > 0) 1 else -1; val sz = if (dir[2] > 0) 1 else -1
        val tx = if (dir[0] == 0.0) Double.MAX_VALUE else abs(1.0 / dir[0])
        val ty = if (dir[1] == 0.0) Double.MAX_VALUE else abs(1.0 / dir[1])
        val tz = if (dir[2] == 0.0) Double.MAX_VALUE else abs(1.0 / dir[2])
        var dx = if (dir[0] == 0.0) Double.MAX_VALUE else (if (sx > 0) x + 1 - ox else ox - x) * tx
        var dy = if (dir[1] == 0.0) Double.MAX_VALUE else (if (sy > 0) y + 1 - oy else oy - y) * ty
        var dz = if (dir[2] == 0.0) Double.MAX_VALUE else (if (sz > 0) z + 1 - oz else oz - z) * tz
        var distance = 0.0; var axis = 0
        while (true) {
            if (dx < dy && dx < dz) { distance = dx; axis = 0; x += sx; dx += tx }
            else if (dy < dz) { distance = dy; axis = 1; y += sy; dy += ty }
            else { distance = dz; axis = 2; z += sz; dz += tz }
            if (distance > range) return false
            val absorption = platform.soundAbsorption(x, y, z)
            if (absorption >= 0f) { out.distance = distance; out.axis = axis; out.absorption = absorption; return true }
        }
    }

    private fun segment(debug: ArrayList<Float>?, dir: DoubleArray, x: Double, y: Double, z: Double, length: Double, bounce: Int) {
        if (debug == null) return
        debug.add(x.toFloat()); debug.add(y.toFloat()); debug.add(z.toFloat())
        debug.add((x + dir[0] * length).toFloat()); debug.add((y + dir[1] * length).toFloat()); debug.add((z + dir[2] * length).toFloat())
        debug.add(bounce.toFloat())
    }

    /**
     * One instance is reused for every trace within a measurement.
     */
    private class Hit { var distance = 0.0; var axis = 0; var absorption = 0f }
}
