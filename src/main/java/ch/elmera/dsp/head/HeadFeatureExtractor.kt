/*
 * Derives one event's feature map from the per-tick level and band data of an EventFeatureTracker
 * and the per-tick spectra of a HeadTickStore. compute fills a LinkedHashMap in a fixed order:
 * level floor and excess, tail, envelope curvature and onset rise, then periodicity and modulation
 * via envelope, third-octave, centroid, band-rise, flatness, tonal and low-frequency features.
 * Ticks outside [oldest, n) or with an undefined level become NaN features instead of failing.
 * detrendMa, acfPeak, tailEnd and olsSlope are pure helpers shared by these steps.
 */
package ch.elmera.dsp.head

import ch.elmera.dsp.EventFeatureTracker
import ch.elmera.dsp.QuickSelect
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.log10
import kotlin.math.log2
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Per-event head scalars from the head tick store and the event
 * tracker.
 */
object HeadFeatureExtractor {
    /**
     * Seconds per tick; converts tick counts to seconds and forms the x axis of olsSlope, so
     * slopes come out per second.
     */
    const val TICK_S = 0.125
    /**
     * 40 ticks, that is 5 s of pre-event baseline.
     */
    const val PRE_TICKS = 40
    /**
     * Hard limit of 40 ticks (5 s) on the post-event tail.
     */
    const val TAIL_TICKS = 40
    const val TAIL_EXCESS_DB = 6.5
    /**
     * 16 ticks, 2 s; also the 2 × lagMax length that acfPeak needs for the 125 ms lags.
     */
    const val MIN_WINDOW_TICKS = 16

    /**
     * Analysis window [start, end); events shorter than
     * MIN_WINDOW_TICKS are widened around their centre, not
     * before [oldest].
     */
    fun window(start: Long, end: Long, oldest: Long): LongArray {
        // Half the shortfall goes before start, rounded down: start=100, end=107 gives os=96,
        // oe=112; with oldest=98 and end=106 it gives os=98, oe=114, so the window moves right
        // rather than staying centred.
        val os = if (end - start < MIN_WINDOW_TICKS) {
            max(oldest, start - (MIN_WINDOW_TICKS - (end - start)) / 2)
        } else {
            start
        }
        val oe = if (end - start < MIN_WINDOW_TICKS) os + MIN_WINDOW_TICKS else end
        return longArrayOf(os, oe)
    }

    /** Latest absolute tick any consumer reads. */
    fun ticksNeeded(start: Long, end: Long, oldest: Long): Long =
        max(end + 4, window(start, end, oldest)[1])

    /**
     * available caps the readable ticks below tracker.count; start, end, peak and bestStart are
     * absolute ticks, and topTicks is the length of the window that starts at bestStart.
     */
    internal fun compute(
        tracker: EventFeatureTracker,
        store: HeadTickStore,
        tonal: TonalAccumulator?,
        start: Long,
        end: Long,
        peak: Long,
        bestStart: Long,
        topTicks: Int,
        available: Long = tracker.count,
    ): Map<String, Double> {
        val v = LinkedHashMap<String, Double>()
        val oldest = tracker.oldest
        // n is the exclusive upper bound for every tick read through laf.
        val n = min(available, tracker.count)
        // a tick counts only inside [oldest, n) and with a defined level
        fun laf(t: Long): Double = if (t in oldest..<n) tracker.lafAt(t) else Double.NaN
        fun ok(t: Long): Boolean = !laf(t).isNaN()

        // pre/post level
        val preLaf = buildList {
            // Empty when start is at or before oldest, which forces the fallback below.
            for (t in max(start - PRE_TICKS, oldest)..<start) {
                val x = laf(t)
                if (!x.isNaN()) add(x)
            }
        }
        // The floor is the 10th percentile of the pre-event levels; with none defined it uses the
        // ticks from end up to n, and NaN if both are empty, which then makes the excess features
        // NaN.
        val levelLaf = percentile10(preLaf).let { pre ->
            if (!pre.isNaN()) {
                pre
            } else {
                percentile10(
                    buildList {
                        for (t in end..<n) {
                            val x = laf(t)
                            if (!x.isNaN()) add(x)
                        }
                    },
                )
            }
        }
        v["laf_floor_pre_db"] = levelLaf
        v["peak_excess_db"] = (
            (start..<min(end, n))
                .map { laf(it) }
                .filter { !it.isNaN() }
                .maxOrNull() ?: Double.NaN
            ) - levelLaf
        // peak is not range-checked, so this is negative when peak is before start.
        v["peak_time_in_event_s"] = (peak - start) * TICK_S
        val tailEnd = min(
            n,
            tailEnd(::laf, n, start, end, levelLaf),
        )
        // Comparisons with NaN are false, so undefined ticks never count and a NaN floor yields 0
        // s.
        v["dur_above6_s"] = (start..<tailEnd).count { laf(it) >= levelLaf + 6.0 } * TICK_S
        // Negative when n is below end, since tailEnd is then capped at n.
        v["tail_end_ticks"] = (tailEnd - end).toDouble()

        // RMS of the second difference over the end-start-2 interior ticks; a single undefined
        // neighbour makes the whole value NaN.
        v["env_d2_rms_db"] = if (end - start >= 3) {
            sqrt(
                (start + 1..<(end - 1)).sumOf {
                    val d2 = laf(it + 1) - 2 * laf(it) + laf(it - 1)
                    d2 * d2
                } / (end - start - 2),
            )
        } else {
            Double.NaN
        }
        // band-energy onset rise
        v["onset_mid_rise_0p5s_db"] = (max(oldest, start - 8)..<end)
            .asSequence()
            .mapNotNull { t ->
                if (t + 4 < n) {
                    // A 4-tick (0.5 s) rise in band level, scanned from 8 ticks before start; t+4
                    // < n keeps the later tick readable, which is why ticksNeeded asks for end+4.
                    val d = bandDb(tracker, t + 4, n) - bandDb(tracker, t, n)
                    if (!d.isNaN()) d else null
                } else {
                    null
                }
            }.toList()
            .maxOrNull() ?: Double.NaN

        // Writes the period_*, per125_*, per50_* and mod_* keys into v.
        envelope(tracker, store, start, end, oldest, n, v)

        // ToB
        val pre = (max(oldest, start - PRE_TICKS)..<start).filter { ok(it) && store.hasSpectrum(it) }
        val post = (start..<min(end, n)).filter { ok(it) && store.hasSpectrum(it) }
        for (i in TickSpectrum.TOB.indices) {
            // average() of an empty list is NaN; the emptiness check below turns that case into
            // NaN explicitly.
            val tobPost = post.map { store.tobAt(it, i) }.average()
            val tobPre = pre.map { store.tobAt(it, i) }.average()
            v["tob_${TickSpectrum.TOB_NAMES[i]}_rel_db"] = if (post.isEmpty() || pre.isEmpty()) {
                Double.NaN
            } else {
                // The 1e-30 floors keep log10 finite; for example tobPost 4e-6 against tobPre 1e-6
                // gives about 6.02 dB.
                10 * log10(
                    max(tobPost, 1e-30) / max(tobPre, 1e-30),
                )
            }
        }
        // spectral features
        fun centroid(t: Long) = if (ok(t)) store.centroidAt(t) else Double.NaN
        v["centroid_peak_hz"] = centroid(peak)
        // log2 of the centroid makes the slope octaves per second; it needs at least three defined
        // ticks.
        v["centroid_slope_oct_per_s"] = olsSlope(
            (start..<min(end, n)).toList(),
        ) { t ->
            val c = centroid(t)
            if (c.isNaN()) Double.NaN else log2(max(c, 1e-9))
        }
        v["centroid_slope_hz_per_s"] = olsSlope(
            (start..<min(end, n)).toList(),
            ::centroid,
        )
        // Gated on post, but the mean runs over every event tick with a defined level, skipping
        // NaN centroids.
        v["centroid_event_mean_hz"] = if (post.isNotEmpty()) {
            (start..<min(end, n)).toList().map(::centroid).nanMean()
        } else {
            Double.NaN
        }
        v["centroid_pre_hz"] = if (pre.isNotEmpty()) pre.map(::centroid).nanMean() else Double.NaN

        // dominant-band rises: top-tick window against the pre-event ticks
        val activePre = (bestStart..<bestStart + topTicks)
            .filter { it in oldest..<n && store.hasSpectrum(it) }
        // Mean band energy over the top-tick window against the pre-event mean, in dB; activePre
        // checks only range and spectrum, not the level.
        fun rise(hi: (Long) -> Double): Double = if (pre.isEmpty() || activePre.isEmpty()) {
            Double.NaN
        } else {
            10 * log10(
                max(activePre.map(hi).average(), 1e-30) /
                    max(pre.map(hi).average(), 1e-30),
            )
        }
        v["rise_1k_4k_db"] = rise { store.hfAt(it) }
        v["rise_250_1k_db"] = rise { store.midAt(it) }
        // NaN whenever either rise is NaN.
        v["hf_minus_mid_rise_db"] = v.getValue("rise_1k_4k_db") - v.getValue("rise_250_1k_db")
        fun unprot(t: Long): Double = if (!ok(t)) {
            Double.NaN
        } else {
            10 * log10(
                max(store.hfAt(t), 1e-30) /
                    max(store.midAt(t), 1e-30),
            )
        }
        // Slope in dB per second of the per-tick hf/mid ratio.
        v["hf_mid_ratio_slope_db_per_s"] = olsSlope(
            (start..<min(end, n)).toList(),
            ::unprot,
        )

        // flatness
        fun flat(t: Long) = if (ok(t)) store.flatnessAt(t) else Double.NaN
        v["flatness_event"] = if (post.isNotEmpty()) {
            (start..<min(end, n)).toList().map(::flat).nanMean()
        } else {
            Double.NaN
        }
        v["flatness_peak"] = flat(peak)
        v["flatness_pre"] = if (pre.isNotEmpty()) pre.map(::flat).nanMean() else Double.NaN

        // tonal
        if (tonal != null && tonal.ticks > 0 && post.isNotEmpty()) {
            // prominence is applied to tonal.sum scaled by 1/ticks, the mean spectrum, and
            // lastProminenceHz is read from the same instance right after that call.
            val spec = TickSpectrum()
            v["tonal_prom_db"] = spec.prominence(tonal.sum, 0, 1.0 / tonal.ticks)
            v["tonal_f_hz"] = spec.lastProminenceHz
        } else {
            v["tonal_prom_db"] = Double.NaN
            v["tonal_f_hz"] = Double.NaN
        }
        v["tonal_prom_tick_median_db"] = if (post.isNotEmpty()) {
            // The median helper returns NaN if any single tick's prominence is NaN.
            post.map { store.prominenceAt(it) }.median()
        } else {
            Double.NaN
        }
        // lf share from the summed spectrum
        val lfT = post.sumOf { store.lfAt(it) }
        val totT = post.sumOf {
            store.totAt(
                it,
            )
        }
        v["lf_share_fft"] = if (post.isEmpty() || totT <= 0) Double.NaN else lfT / totT
        return v
    }

    /**
     * Tick where the post-event tail ends: the level falls to 10 % of
     * the peak excess, rises again by TAIL_EXCESS_DB, becomes
     * undefined, or TAIL_TICKS have passed.
     */
    fun tailEnd(
        laf: (Long) -> Double,
        count: Long,
        start: Long,
        end: Long,
        floor: Double,
    ): Long {
        // Highest defined level inside the event, clipped to count.
        var peakV = Double.NaN
        var t = start
        while (t < min(end, count)) {
            val x = laf(t)
            if (!x.isNaN() && (peakV.isNaN() || x > peakV)) peakV = x
            t++
        }
        // 10 % of the way from floor to peak: floor 50, peak 70 gives 52; a NaN floor or peak
        // makes every v <= thr test false.
        val thr = floor + 0.1 * (peakV - floor)
        var te = end
        while (te < min(count, end + TAIL_TICKS)) {
            val v = laf(te)
            // An undefined tick ends the tail without being counted.
            if (v.isNaN()) break
            // The rebound test skips te == end, so the first tail tick cannot stop on it.
            if (te > end && v >= floor + TAIL_EXCESS_DB) break
            // The first tick at or below the threshold is still included in the tail.
            if (v <= thr || te - end >= TAIL_TICKS) {
                te += 1
                break
            }
            te += 1
        }
        // Caps the result at TAIL_TICKS past end and at count.
        return minOf(te, end + TAIL_TICKS, count)
    }

    private fun envelope(
        tracker: EventFeatureTracker,
        store: HeadTickStore,
        start: Long,
        end: Long,
        oldest: Long,
        n: Long,
        out: MutableMap<String, Double>,
    ) {
        val os = window(start, end, oldest)[0]
        val oeRaw = window(start, end, oldest)[1]
        val oe = min(oeRaw, n)
        // When n cuts a short event's window below 16 ticks, the window is moved back to end at n:
        // start=100, end=106, oldest=0, n=108 gives os=95, oe=108, then os2=92 and w=16.
        val os2 = if (oe - os < MIN_WINDOW_TICKS && end - start < MIN_WINDOW_TICKS) {
            max(oldest, oe - MIN_WINDOW_TICKS)
        } else {
            os
        }
        val w = oe - os2
        out["period_window_s"] = w * TICK_S
        // Reads tracker.lafAt directly over [os2, oe), not through the range-checked laf of
        // compute.
        val env = DoubleArray(w.toInt()) { tracker.lafAt(os2 + it) }
        // 10-tick moving-average detrend, then ACF lags of 2 to 8 ticks, that is 0.25 to 1.0 s.
        if (w >= MIN_WINDOW_TICKS && env.none { it.isNaN() }) {
            acfPeak(detrendMa(env, 10), 2, 8, TICK_S).let { (pLag, pR) ->
                out["per125_lag_s"] = pLag
                out["per125_r"] = pR
            }
        } else {
            out["per125_lag_s"] = Double.NaN
            out["per125_r"] = Double.NaN
        }
        // 50 ms frames: pairs of the five sub-tick slots per tick
        val n50 = w.toInt() * 5 / 2
        val haveSub = (os2..<oe).all { !tracker.lafAt(it).isNaN() }
        if (n50 >= 40 && haveSub) {
            val sub = DoubleArray(n50)
            for (j in sub.indices) {
                // Frame j uses slots 2j and 2j+1 counted from os2, so pairs can straddle ticks:
                // j=2 takes slot 4 of tick os2 and slot 0 of tick os2+1.
                val a = j * 2
                val bT = a + 1
                val ta = a / 5 + os2
                val tb = bT / 5 + os2
                val i5 = a % 5
                val i5b = bT % 5
                val ea = store.subAt(ta, i5) + store.subAt(tb, i5b)
                // Mean energy of the pair in dB, floored at 1e-20 before the log.
                sub[j] = 10 * log10(max(ea / 2, 1e-20))
            }
            // 25-frame (1.25 s) detrend; lags 5 to 20 frames are again 0.25 to 1.0 s, and 40
            // frames meet acfPeak's 2 × lagMax length.
            val s50d = detrendMa(sub, 25)
            acfPeak(s50d, 5, 20, 0.05).let { (pLag, pR) ->
                out["per50_lag_s"] = pLag
                out["per50_r"] = pR
                out["per50_hz"] = if (pLag.isNaN()) Double.NaN else 1.0 / pLag
            }
            // The modulation spectrum takes the frames before the moving-average detrend and
            // removes a linear trend itself.
            modulation(sub, out)
        } else {
            out["per50_lag_s"] = Double.NaN
            out["per50_r"] = Double.NaN
            out["per50_hz"] = Double.NaN
            for (k in
            listOf("mod_1_4_db", "mod_02_1_db", "mod_ratio_db", "mod_peak_hz")) {
                out[k] = Double.NaN
            }
        }
    }

    private fun modulation(env: DoubleArray, out: MutableMap<String, Double>) {
        // linear detrend, Hann window, then power spectrum of the 50 ms frames
        val nn = env.size
        // Least-squares line over the frame index, subtracted before windowing.
        val x = (0..<nn).map { it.toDouble() }
        val meanX = x.average()
        val meanE = env.average()
        val sl = x.zip(env.toList()).sumOf { (xi, ei) -> (xi - meanX) * (ei - meanE) } /
            x.sumOf { (it - meanX) * (it - meanX) }
        val ic = meanE - meanX * sl
        val t = DoubleArray(nn) { i ->
            val hann = if (nn > 1) 0.5 - cos(i * (2 * PI) / (nn - 1)) * 0.5 else 1.0
            (env[i] - (sl * i + ic)) * hann
        }
        // Smallest power of two at or above nn, but at least 1024: 40 frames give 1024, 1025 give
        // 2048; the rest is zero padding.
        val nfft = max(1024, Integer.highestOneBit(nn - 1) shl 1)
        val xr = DoubleArray(nfft)
        val xi = DoubleArray(nfft)
        val fft = Fft(nfft)
        val ps = DoubleArray(nfft / 2 + 1)
        fft.powerSpectrum(t, nn, xr, xi, ps)
        // Frames are 0.05 s, so bins are 20/nfft Hz apart, about 0.0195 Hz at 1024.
        val df = 1.0 / (nfft * 0.05)
        val freqs = DoubleArray(ps.size) { i -> i * df }
        var carP = 0.0
        var amP = Double.NEGATIVE_INFINITY
        var amF = Double.NaN
        var slowP = 0.0
        for (f in ps.indices) {
            val fr = freqs[f]
            // The 1 to 4 Hz band is inclusive at both ends and also records its strongest bin's
            // frequency.
            if (fr in 1.0..4.0) {
                carP += ps[f]
                if (ps[f] > amP) {
                    amP = ps[f]
                    amF = fr
                }
            }
            // The 0.2 to 1 Hz band excludes 1 Hz, so no bin counts in both bands.
            if (fr in 0.2..<1.0) slowP += ps[f]
        }
        out["mod_1_4_db"] = 10 * log10(max(carP, 1e-30))
        out["mod_02_1_db"] = 10 * log10(max(slowP, 1e-30))
        out["mod_ratio_db"] = out["mod_1_4_db"]!! - out["mod_02_1_db"]!!
        out["mod_peak_hz"] = amF
    }

    /** Subtracts a centred moving average, computed via cumulative sums. */
    fun detrendMa(v: DoubleArray, w: Int): DoubleArray {
        // Prefix sums give each window mean in constant time; windows shrink at the edges, and
        // w=10 gives h=5 and 11 samples in the interior.
        val cs = DoubleArray(v.size + 1)
        for (i in v.indices) cs[i + 1] = cs[i] + v[i]
        val h = w / 2
        return DoubleArray(v.size) { i ->
            val s = max(0, i - h)
            val e = min(v.size, i + h + 1)
            v[i] - (cs[e] - cs[s]) / (e - s)
        }
    }

    /**
     * Lag in seconds and correlation of the strongest local ACF peak
     * in [lagMin, lagMax], with parabolic lag refinement.
     */
    fun acfPeak(v0: DoubleArray, lagMin: Int, lagMax: Int, frameS: Double): DoubleArray {
        // Needs at least 2 × lagMax samples; any NaN also gives a NaN lag and correlation.
        if (v0.any { it.isNaN() } || v0.size < lagMax * 2) {
            return doubleArrayOf(
                Double.NaN,
                Double.NaN,
            )
        }
        val x = v0.toList().let { lst ->
            val m =
                lst.average()
            lst.map { it - m }
        }
        val z = x.sumOf { it * it }
        // A constant input has zero energy, so the lag is NaN and the correlation 0.
        if (z <= 0) return doubleArrayOf(Double.NaN, 0.0)
        // Normalised by the total energy rather than by the overlap length, so r shrinks as the
        // lag grows.
        fun acfAt(l: Int) = x.take(x.size - l).zip(x.drop(l)).sumOf { (a, b) -> a * b } / z
        // r for the search range and one lag on either side
        val r = HashMap<Int, Double>()
        // Extends one lag past each end so every candidate in [lagMin, lagMax] has both neighbours
        // for the peak test and the refinement.
        val lagStart = max(1, lagMin - 1)
        val lagEnd = lagMax + 1
        for (l in lagStart..lagEnd) {
            if (l < x.size) r[l] = acfAt(l)
        }
        fun scan(): Pair<Int, Double> {
            var bestI = -1
            var bestV = Double.NEGATIVE_INFINITY
            for (l in lagMin..lagMax) {
                val ci = r[l - 1] ?: Double.NaN
                val cc = r[l] ?: Double.NaN
                val cp = r[l + 1] ?: Double.NaN
                if (ci.isNaN() || cc.isNaN() || cp.isNaN()) continue
                // Plateaus count as peaks; on ties the lower lag wins because bestV must strictly
                // increase.
                if (cc >= ci && cc >= cp && cc > bestV) {
                    bestV = cc
                    bestI = l
                }
            }
            return Pair(bestI, bestV)
        }
        val (bestLag, bestR) = scan()
        if (bestLag < 0) return doubleArrayOf(Double.NaN, 0.0)
        // parabolic refine
        val ym = r[bestLag - 1]!!
        val y0 = r[bestLag]!!
        val yp = r[bestLag + 1]!!
        // Vertex of the parabola through the three points: ym=0.2, y0=0.5, yp=0.4 gives d2=-0.4
        // and delta=0.25; the returned r stays the unrefined value.
        val d2 = ym - 2 * y0 + yp
        val delta = if (d2 != 0.0) {
            (ym - yp) * 0.5 / d2
        } else {
            0.0
        }.coerceIn(-0.5, 0.5)
        return doubleArrayOf((bestLag + delta) * frameS, bestR)
    }

    private fun olsSlope(idx: List<Long>, y: (Long) -> Double): Double {
        val pairs = idx.mapNotNull {
            val vv = y(it)
            // x is in seconds, so the slope is per second; NaN samples are dropped and fewer than
            // three left give NaN.
            if (vv.isNaN()) null else (it * TICK_S) to vv
        }
        if (pairs.size < 3) return Double.NaN
        val mx = pairs.map { it.first }.average()
        val my = pairs.map { it.second }.average()
        val den = pairs.sumOf { (a, _) -> (a - mx) * (a - mx) }
        return if (den > 0) {
            pairs.sumOf { (a, b) -> (a - mx) * (b - my) } / den
        } else {
            Double.NaN
        }
    }

    private fun List<Double>.nanMean(): Double {
        val f = filterNot { it.isNaN() }
        return if (f.isEmpty()) Double.NaN else f.average()
    }

    // NaN when empty or when any value is NaN
    private fun List<Double>.median(): Double {
        // Works on a copy, so sorting leaves the caller's list unchanged.
        val a = toDoubleArray()
        if (a.isEmpty()) return Double.NaN
        if (a.any { it.isNaN() }) return Double.NaN
        a.sort()
        val m = a.size / 2
        return if (a.size % 2 == 1) a[m] else (a[m - 1] + a[m]) / 2
    }

    /**
     * Band energy in dB, NaN at or past n or when the tracker has no value there.
     */
    private fun bandDb(tracker: EventFeatureTracker, t: Long, n: Long): Double {
        if (t >= n) return Double.NaN
        val e = tracker.bandAt(t)
        return if (e.isNaN()) {
            Double.NaN
        } else {
            10 * log10(max(e, 1e-30))
        }
    }

    private fun percentile10(v: List<Double>): Double = if (v.isEmpty()) {
        Double.NaN
    } else {
        run {
            // QuickSelect gets a fresh array, so the input list is not touched.
            val a = v.toDoubleArray()
            QuickSelect.percentile(
                a,
                a.size,
                10.0,
            )
        }
    }
}
