/*
 * Computes an unnormalised forward radix-2 FFT in place, using twiddle tables built once per size.
 * transform first reorders both arrays into bit-reversed order, then runs butterfly stages with
 * doubling block length. powerSpectrum zero-pads into scratch arrays of length n supplied by the
 * caller, transforms them and writes n/2 + 1 squared magnitudes.
 */
package ch.elmera.dsp.head

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/** Radix-2-FFT fester Länge [n] (Zweierpotenz), vorwärts, unnormiert, in place. */
class Fft(val n: Int) {
    private val cosT = DoubleArray(n / 2) { cos(2 * PI * it / n) }
    private val sinT = DoubleArray(n / 2) { -sin(2 * PI * it / n) }

    init {
        // n and (n − 1) is zero only for powers of two, e.g. 8 and 7 = 0 but 6 and 5 = 4.
        require(n > 0 && n and (n - 1) == 0) { "n must be a power of two: $n" }
    }

    fun transform(re: DoubleArray, im: DoubleArray) {
        var j = 0
        for (i in 1 until n) {
            var bit = n shr 1
            // Adds one to j in reversed bit order: with n = 8 and i = 3, j = 2 (010) becomes 6
            // (110).
            while (j and bit != 0) { j = j xor bit; bit = bit shr 1 }
            j = j or bit
            if (i < j) {
                var t = re[i]; re[i] = re[j]; re[j] = t
                t = im[i]; im[i] = im[j]; im[j] = t
            }
        }
        var len = 2
        while (len <= n) {
            val step = n / len
            for (s in 0 until n step len) {
                for (k in 0 until len / 2) {
                    val wr = cosT[k * step]; val wi = sinT[k * step]
                    val a = s + k; val b = a + len / 2
                    val xr = re[b] * wr - im[b] * wi
                    val xi = re[b] * wi + im[b] * wr
                    // b is written first because both updates need the old re[a] and im[a].
                    re[b] = re[a] - xr; im[b] = im[a] - xi
                    re[a] += xr; im[a] += xi
                }
            }
            len = len shl 1
        }
    }

    /** |X_k|² für k in 0..n/2 der ersten [count] Werte von [x], mit Nullen aufgefüllt. */
    fun powerSpectrum(x: DoubleArray, count: Int, xr: DoubleArray, xi: DoubleArray, ps: DoubleArray) {
        for (i in 0 until n) {
            xr[i] = if (i < count) x[i] else 0.0
            xi[i] = 0.0
        }
        transform(xr, xi)
        for (k in 0..n / 2) ps[k] = xr[k] * xr[k] + xi[k] * xi[k]
    }
}
