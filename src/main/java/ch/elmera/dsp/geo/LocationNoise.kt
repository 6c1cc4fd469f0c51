package ch.elmera.dsp.geo

import java.security.SecureRandom
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Device-local location noise: a deterministic offset drawn from
 * `(device secret, true cell, sigma)` and applied to an LV95 coordinate.
 */
object LocationNoise {
    /** Allowed noise scales in metres; [seed] rejects anything else. */
    val SIGMAS_M: List<Int> = listOf(25, 50, 100, 200)
    /** Default noise scale in metres. */
    const val DEFAULT_SIGMA_M = 50
    /** Length of the device secret in bytes. */
    const val SECRET_BYTES = 32

    // LV95 bounding box: 2480000 <= E < 2840000, 1070000 <= N < 1300000.
    const val E_MIN = 2480000
    /**
     * This bound is inclusive, one below the exclusive 2840000. That lets coerceIn use it
     * directly, while inBounds adds 1 back.
     */
    const val E_MAX = 2839999
    const val N_MIN = 1070000
    const val N_MAX = 1299999

    /** True when [sigmaM] is one of the allowed noise scales. */
    fun isSigma(sigmaM: Int): Boolean = sigmaM in SIGMAS_M

    /** A fresh device secret of [SECRET_BYTES] bytes from [random]. */
    fun newSecret(random: SecureRandom = SecureRandom()): ByteArray =
        ByteArray(SECRET_BYTES).also(random::nextBytes)

    /**
     * HMAC-SHA256(secret, "<cell>|<sigmaM>") over the true cell key.
     * Deterministic in all three inputs.
     */
    fun seed(secret: ByteArray, trueCell: String, sigmaM: Int): ByteArray {
        require(secret.size == SECRET_BYTES) { "noise secret must be $SECRET_BYTES bytes" }
        require(isSigma(sigmaM)) { "sigma must be one of $SIGMAS_M" }
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(secret, "HmacSHA256"))
        // Sigma is part of the message, so each noise scale gets an unrelated seed for the same
        // cell.
        return mac.doFinal("$trueCell|$sigmaM".toByteArray(Charsets.UTF_8))
    }

    /** A uniform value strictly inside (0, 1), built from the top 52 bits of 8 bytes at [offset]. */
    internal fun unitOpen(bytes: ByteArray, offset: Int): Double {
        var bits = 0L
        // The `and 0xff` masks sign extension, so negative bytes contribute their unsigned value.
        for (i in 0 until 8) bits = (bits shl 8) or (bytes[offset + i].toLong() and 0xff)
        // The top 52 bits give an integer k in [0, 2^52 - 1], and adding 0.5 keeps the result
        // strictly inside (0, 1). For example, k = 0 gives 2^-53, so ln(u1) below never sees zero.
        return ((bits ushr 12) + 0.5) / TWO_POW_52
    }

    /**
     * Two independent standard normals (z0, z1) via Box-Muller. u1 uses seed
     * bytes 0..7 and u2 bytes 8..15.
     */
    fun standardNormals(seed: ByteArray): Pair<Double, Double> {
        // An HMAC-SHA256 seed is always 32 bytes, so seeds from [seed] always pass this check.
        require(seed.size >= 16) { "seed needs at least 16 bytes" }
        val u1 = unitOpen(seed, 0)
        val u2 = unitOpen(seed, 8)
        val radius = sqrt(-2.0 * ln(u1))
        val theta = 2.0 * Math.PI * u2
        return radius * cos(theta) to radius * sin(theta)
    }

    /** The E/N offset in metres for [seed] at [sigmaM] ([standardNormals] scaled). */
    fun offsetFromSeed(seed: ByteArray, sigmaM: Int): Lv95.En {
        val (z0, z1) = standardNormals(seed)
        return Lv95.En(z0 * sigmaM, z1 * sigmaM)
    }

    /** The offset for one true cell: seed, then [offsetFromSeed]. */
    fun offset(secret: ByteArray, trueCell: String, sigmaM: Int): Lv95.En =
        offsetFromSeed(seed(secret, trueCell, sigmaM), sigmaM)

    /**
     * Shifts the point by the seeded offset of its true cell, rounds to whole
     * metres and clamps into the LV95 bounding box. [Point.clamped] flags that
     * the bounding box altered the point.
     * @throws IllegalArgumentException for non-finite coordinates or a [sigmaM] outside [SIGMAS_M].
     */
    fun shift(secret: ByteArray, e: Double, n: Double, sigmaM: Int): Point {
        require(e.isFinite() && n.isFinite()) { "point must be finite" }
        // The offset is keyed on the unshifted point's cell, so every point in one cell gets the
        // same offset at a given sigma.
        val offset = offset(secret, Lv95.lv95ToCell(e, n), sigmaM)
        val roundedE = (e + offset.e).roundToInt()
        val roundedN = (n + offset.n).roundToInt()
        // The clamp comes after rounding, so `clamped` compares whole-metre values.
        val shippedE = roundedE.coerceIn(E_MIN, E_MAX)
        val shippedN = roundedN.coerceIn(N_MIN, N_MAX)
        return Point(shippedE, shippedN, sigmaM, clamped = shippedE != roundedE || shippedN != roundedN)
    }

    /** True when [e]/[n] lie inside the LV95 bounding box. */
    fun inBounds(e: Int, n: Int): Boolean =
        e in E_MIN..<(E_MAX + 1) && n in N_MIN..<(N_MAX + 1)

    private const val TWO_POW_52 = 4503599627370496.0

    /** A shifted point: LV95 integers plus the noise scale and its cell key. */
    data class Point(val e: Int, val n: Int, val sigmaM: Int, val clamped: Boolean = false) {
        /**
         * This is derived from the shipped point, so it can differ from the true cell.
         */
        val cell: String get() = Lv95.lv95ToCell(e, n)
    }
}
