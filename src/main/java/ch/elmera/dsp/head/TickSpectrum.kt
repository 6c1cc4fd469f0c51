package ch.elmera.dsp.head

import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.log10

/**
 * One [NFFT]-point Hann-windowed FFT per tick, yielding third-octave band powers
 * ([tob]), the spectral [centroidHz], [hfPower]/[midPower]/[lfPower]/[totalPower],
 * spectral [flatness], and a [tonalProminenceDb] against a per-bin running median.
 *
 * One instance reuses its buffers, so [analyze] must not be called from two threads
 * at once.
 */
class TickSpectrum {
    private val fft = Fft(NFFT)
    private val re = DoubleArray(NFFT)
    private val im = DoubleArray(NFFT)

    /** One-sided power spectrum of the last [analyze] (DC and Nyquist bins not doubled). */
    val power = DoubleArray(BINS)

    // Tonal-prominence scratch (used by [prominence] only).
    private val dB = DoubleArray(TONAL_BINS)
    private val med = DoubleArray(TONAL_BINS)
    private val win = DoubleArray(MEDIAN_SIZE)

    /** Third-octave band power sums, parallel to [TOB]. Filled by [analyze]. */
    val tob = DoubleArray(TOB.size)
    val centroidHz get() = centroid
    val flatness get() = flat
    val hfPower get() = hf
    val midPower get() = mid
    /** Power sum over [LF]. */
    val lfPower get() = lf
    /** Power sum over [TOT]. */
    val totalPower get() = tot
    val tonalProminenceDb get() = prom

    private var centroid = 0.0; private var flat = 0.0; private var hf = 0.0; private var mid = 0.0; private var lf = 0.0; private var tot = 0.0; private var prom = 0.0

    /**
     * Analyzes [NFFT] samples of [frame] starting at [offset]; results go to [power],
     * [tob], [centroidHz], [flatness], [hfPower]/[midPower]/[lfPower]/[totalPower] and
     * [tonalProminenceDb].
     */
    fun analyze(frame: DoubleArray, offset: Int = 0) {
        for (i in 0 until NFFT) {
            // Needs offset + NFFT ≤ frame.size.
            re[i] = frame[offset + i] * HANN[i]
            im[i] = 0.0
        }
        fft.transform(re, im)
        for (i in 0 until BINS) {
            // Each bin except DC and Nyquist is doubled to fold in its negative-frequency mirror.
            val p = (re[i] * re[i] + im[i] * im[i]) * WSCALE
            power[i] = if (i == 0 || i == BINS - 1) p else 2.0 * p
        }
        for (k in TOB.indices) tob[k] = sum(TOB_RANGES[k])
        var num = 0.0; var den = 0.0; var logSum = 0.0
        for (i in SPEC[0] until SPEC[1]) {
            val p = power[i]
            // The 1e-30 floor keeps ln finite for empty bins.
            den += p; num += FREQS[i] * p; logSum += ln(maxOf(p, 1e-30))
        }
        // The floor makes a silent frame give a centroid of 0, not NaN.
        centroid = num / maxOf(den, 1e-30)
        val n = SPEC[1] - SPEC[0]
        // Ratio of geometric to arithmetic mean. A silent frame gives exp(ln 1e-30) / 1e-30 = 1.
        flat = exp(logSum / n) / maxOf(den / n, 1e-30)
        hf = sum(HF); mid = sum(MID); lf = sum(LF); tot = sum(TOT)
        // [power] is already density-scaled, hence scale 1.0, read from the start of [TONAL].
        prom = prominence(power, TONAL[0], 1.0)
    }

    private fun sum(r: IntArray): Double { var s = 0.0; for (i in r[0] until r[1]) s += power[i]; return s }

    /**
     * Peak prominence (dB) of a bin over the [MEDIAN_SIZE]-bin running median of the
     * dB spectrum, searched within [TONAL_INNER]. [spec] holds the power bins, read
     * from index [from] on and multiplied by [scale]. The peak's frequency is kept in
     * [lastProminenceHz].
     */
    fun prominence(spec: DoubleArray, from: Int, scale: Double): Double {
        // [spec] must hold from + TONAL_BINS entries; floored bins read as -300 dB.
        for (i in 0 until TONAL_BINS) dB[i] = 10 * log10(maxOf(spec[from + i] * scale, 1e-30))
        for (i in 0 until TONAL_BINS) {
            // The window index is clamped, so edge bins repeat; the median is win[7] of 15.
            for (k in 0 until MEDIAN_SIZE) win[k] = dB[(i - MEDIAN_SIZE / 2 + k).coerceIn(0, TONAL_BINS - 1)]
            win.sort()
            med[i] = win[MEDIAN_SIZE / 2]
        }
        var best = Double.NEGATIVE_INFINITY
        // If every difference is NaN, this returns -infinity with the first inner bin's frequency.
        var bi = TONAL_INNER[0]
        for (i in TONAL_INNER[0] until TONAL_INNER[1]) {
            val v = dB[i] - med[i]
            if (v > best) { best = v; bi = i }
        }
        // bi is an offset within [TONAL]; adding TONAL[0] turns it into a [FREQS] index.
        lastProminenceHz = FREQS[TONAL[0] + bi]
        return best
    }

    /** Frequency (Hz) of the peak found by the most recent [prominence] call; NaN before any call. */
    var lastProminenceHz = Double.NaN
        private set

    companion object {
        const val FS = 16_000
        const val NFFT = 4096
        val BINS = NFFT / 2 + 1
        /**
         * Bin spacing 16000 / 4096 = 3.90625 Hz; 2049 bins, the last at 8000 Hz.
         */
        val FREQS = DoubleArray(BINS) { it * (FS.toDouble() / NFFT) }

        const val TICK = 2000
        /** Window size of the running median in [prominence]. */
        const val MEDIAN_SIZE = 15
        /**
         * 50 Hz falls between bins, so L = 13; 7500 Hz lands exactly on bin 1920, which is
         * excluded: [13, 1920), 1907 bins.
         */
        val SPEC = range(50.0, 7500.0)   // centroid / flatness band
        val HF = range(1000.0, 4000.0)
        val MID = range(250.0, 1000.0)
        val LF = range(20.0, 200.0)
        val TOT = range(20.0, 7500.0)
        /**
         * [11, 205), so TONAL_BINS = 194.
         */
        val TONAL = range(40.0, 800.0)   // tonal-prominence search band

        val TONAL_BINS = TONAL[1] - TONAL[0]
        /** Bins of [TONAL] from 80 to 600 Hz, as offsets from TONAL[0]. */
        val TONAL_INNER: IntArray = run {
            // The upper edge is inclusive (≤ 600), unlike [range]. This gives bins [21, 154), so
            // offsets [10, 143).
            var l = TONAL[0]; while (l < TONAL[1] && FREQS[l] < 80.0) l++
            var r = l; while (r < TONAL[1] && FREQS[r] <= 600.0) r++
            intArrayOf(l - TONAL[0], r - TONAL[0])
        }

        /** Third-octave band centre frequencies (Hz). */
        val TOB = doubleArrayOf(
            25.0, 31.5, 40.0, 50.0, 63.0, 80.0, 100.0, 125.0, 160.0, 200.0, 250.0, 315.0,
            400.0, 500.0, 630.0, 800.0, 1000.0, 1250.0, 1600.0, 2000.0, 2500.0, 3150.0, 4000.0, 5000.0, 6300.0
        )
        /** Per-band [L, H) bin ranges, edges at centre·2^(±1/6). */
        val TOB_RANGES = TOB.map { c -> range(c * Math.pow(2.0, -1.0 / 6.0), c * Math.pow(2.0, 1.0 / 6.0)) }
        /** Band centres as key fragments, e.g. 31.5 -> "31p5". */
        val TOB_NAMES = TOB.map { c ->
            (if (c == floor(c)) c.toLong().toString() else c.toString()).replace(".", "p")
        }

        /** [L, H) bin range of the frequencies from [lo] up to below [hi]. */
        fun range(lo: Double, hi: Double): IntArray {
            // Linear scan. If lo is above the Nyquist frequency, the result is the empty range
            // [BINS, BINS).
            var l = 0; while (l < BINS && FREQS[l] < lo) l++
            var r = l; while (r < BINS && FREQS[r] < hi) r++
            return intArrayOf(l, r)
        }

        /**
         * Periodic Hann (divides by NFFT, not NFFT - 1).
         */
        private val HANN = DoubleArray(NFFT) { 0.5 - 0.5 * cos(2 * Math.PI * it / NFFT) }
        /** `1/(NFFT·ΣHANN²)`: density scaling for the windowed FFT. */
        private val WSCALE = run {
            // For this window ΣHANN² = 3·NFFT/8 = 1536.
            var s2 = 0.0; for (w in HANN) s2 += w * w
            1.0 / (NFFT * s2)
        }
    }
}
