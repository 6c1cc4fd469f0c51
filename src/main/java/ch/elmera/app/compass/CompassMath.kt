package ch.elmera.app.compass

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

/**
 * Pure heading math kept free of any Android types so it can be unit-tested on the JVM. Angles are
 * in degrees, 0..360, measured clockwise from north; vectors are device axes (X right, Y up the
 * screen, Z out of the screen) expressed in the Earth frame (Y N, Z up) after the rotation matrix.
 */
object CompassMath {

    /** Which device axis points into the world that defines "azimuth". */
    enum class Hold { FLAT, UPRIGHT }

    /** +Y options by display rotation (Surface.ROTATION_*): 0, 90, 180, 270°. */
    fun screenUp(displayRotation: Int): DoubleArray = when (displayRotation and 3) {
        // "and 3" folds any value into 0..3; at ROTATION_90 the top of the screen is the device's
        // +X axis.
        0 -> doubleArrayOf(0.0, 1.0, 0.0)
        1 -> doubleArrayOf(1.0, 0.0, 0.0)
        2 -> doubleArrayOf(0.0, -1.0, 0.0)
        else -> doubleArrayOf(-1.0, 0.0, 0.0)
    }

    /** Out of the back of the device (-Z: the rear lens looks out the back, away from the screen). */
    val BACK = doubleArrayOf(0.0, 0.0, -1.0)

    /** Carry a device→world rotation ([r], a row-major 3x3) onto a device axis [v]. */
    fun toWorld(r: FloatArray, v: DoubleArray): DoubleArray {
        // Throws IllegalArgumentException for a matrix shorter than nine entries.
        require(r.size >= 9)
        // Row i of r dotted with v; the identity matrix with v = (0, 1, 0) gives (0, 1, 0),
        // azimuth 0°.
        return DoubleArray(3) { i ->
            r[i * 3] * v[0] + r[i * 3 + 1] * v[1] + r[i * 3 + 2] * v[2]
        }
    }

    /** How much a unit vector [w] lies in the horizontal plane (0 = vertical, 1 = horizontal). */
    fun horizontal(w: DoubleArray): Double = hypot(w[0], w[1])

    /** Compass bearing of a world vector [w]; null when it points (near) straight up or down. */
    fun azimuth(w: DoubleArray): Double? = if (horizontal(w) < 1e-6) null else normalize(
        Math.toDegrees(atan2(w[0], w[1])),
    )

    /**
     * Switching needs the other axis 25% more horizontal: from FLAT with up = 0.7, back must
     * exceed 0.875.
     */
    const val HYSTERESIS = 1.25

    /** Decide orientation from the device's current lean, with hysteresis so it doesn't chatter. */
    fun hold(r: FloatArray, displayRotation: Int, previous: Hold?): Hold {
        val up = horizontal(toWorld(r, screenUp(displayRotation)))
        val back = horizontal(toWorld(r, BACK))
        return when (previous) {
            // First decision has no hysteresis; a tie goes to FLAT.
            null -> if (back > up) Hold.UPRIGHT else Hold.FLAT
            Hold.FLAT -> if (back > up * HYSTERESIS) Hold.UPRIGHT else Hold.FLAT
            Hold.UPRIGHT -> if (up > back * HYSTERESIS) Hold.FLAT else Hold.UPRIGHT
        }
    }

    /** Heading from the chosen [hold], aiming the matching axis; null if that axis is vertical. */
    fun bearing(r: FloatArray, displayRotation: Int, hold: Hold): Double? {
        val axis = if (hold == Hold.UPRIGHT) BACK else screenUp(displayRotation)
        return azimuth(toWorld(r, axis))
    }

    /**
     * Exponential, angle-safe smoothing: low-pass on the unit vector, then re-take the bearing, so the
     * average of 359° and 1° is 0°/360° and not 180°. [previous] null seeds with [next].
     */
    fun smooth(previous: Double?, next: Double, alpha: Double): Double {
        if (previous == null) return normalize(next)
        val pr = Math.toRadians(previous)
        val rr = Math.toRadians(next)
        // Example: previous 350°, next 10°, alpha 0.2 gives x ≈ -0.104, y ≈ 0.985, about 354°.
        val x = sin(pr) * (1 - alpha) + sin(rr) * alpha
        val y = cos(pr) * (1 - alpha) + cos(rr) * alpha
        // Only reachable when the weights are equal (alpha 0.5) and the angles are 180° apart.
        if (hypot(x, y) < 1e-9) return normalize(next) // exactly opposed — keep the fresher reading
        return normalize(Math.toDegrees(atan2(x, y)))
    }

    /**
     * Kotlin's % keeps the dividend's sign, so -6 becomes 354 and 720 becomes 0.
     */
    fun normalize(deg: Double): Double = ((deg % 360.0) + 360.0) % 360.0
}
