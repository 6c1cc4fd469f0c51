package ch.elmera.dsp.head

import ch.elmera.dsp.EventFeatures
import ch.elmera.dsp.EventShape
import kotlin.math.ln

/**
 * Assembles the head feature vector for one event from its DSP features, its levels
 * and the raw engine-input map. The returned map keeps insertion order, which is the
 * feature order.
 */
object HeadInputs {

    /**
     * Base-[base] log of (this + off), NaN when this is NaN or this + off ≤ 0, so a zero input
     * stays finite. For example, riseS = 0 with off 0.05 gives log10(0.05) ≈ -1.30.
     */
    private fun Double.lg(off: Double, base: Double = 10.0): Double =
        if (!isNaN() && this + off > 0) ln(this + off) / ln(base) else Double.NaN

    /**
     * [f] is the event's per-event DSP output; [raw] is the engine-input map, read
     * by exact key name.
     */
    fun f1(
        raw: Map<String, Double>,
        f: EventFeatures,
        lafMaxDb: Double,
        backgroundDb: Double,
        durationS: Double
    ): Map<String, Double> =
        linkedMapOf<String, Double>().apply {
            // [1] excess
            put("excessDb", f.excessDb)

            // [2] dsp indicators
            put("log10_riseS", f.riseS.lg(0.05)); put("riseS_missing", f.riseS.isNaN().flag())
            // Insertion order is the feature order, so moving or inserting a put shifts every
            // later feature. A missing flag is 1 only for a NaN input; a value at or below -0.05
            // still gives a NaN log with the flag at 0.
            put("log10_decayS", f.decayS.lg(0.05)); put("decayS_missing", f.decayS.isNaN().flag())
            put("jaggedness", f.jaggedness)
            put("midBandRiseDb", f.midBandRiseDb)
            put("lfShare", f.lfShare)
            put("lfFlutterDb", f.lfFlutterDb)
            put("wind_rule", f.wind.flag())
            // One-hot shape; a shape outside these four leaves all four at 0.
            for (s in listOf(EventShape.LONG, EventShape.IMPULSE, EventShape.JAGGED, EventShape.HUMP)) put("shape_$s", (f.shape == s).flag())

            // [3] levels
            put("lafMaxDb", lafMaxDb)
            put("localFloorDb", f.localFloorDb)
            put("backgroundDb", backgroundDb)
            // Offset 0.125 keeps a zero duration finite: log10(0.125) ≈ -0.90.
            put("log10_durationS", durationS.lg(0.125))

            // [4] micro-trends
            put("onset_mid_rise_0p5s_db", rawValue(raw, "onset_mid_rise_0p5s_db"))
            put("peak_excess_db", rawValue(raw, "peak_excess_db"))
            put("log10_dur_above6_s", rawValue(raw, "dur_above6_s").lg(0.125))
            put("env_d2_rms_db", rawValue(raw, "env_d2_rms_db"))
            // Peak time relative to this event's duration, capped at 1 (1 when unknown).
            put("peak_pos_rel",
                if (durationS > 0) (rawValue(raw, "peak_time_in_event_s") / durationS).let { r ->
                    if (r.isNaN()) 1.0 else kotlin.math.min(1.0, r)
                } else Double.NaN)

            // [5] stability + modulation probe
            put("per50_r", rawValue(raw, "per50_r"))
            put("per125_r", rawValue(raw, "per125_r"))
            val per50Hz = rawValue(raw, "per50_hz")
            put("per50_hz", per50Hz)
            // An absent key reads as NaN, so this flag also marks an absent per50_hz.
            put("per50_hz_missing", per50Hz.isNaN().flag())
            put("mod_ratio_db", rawValue(raw, "mod_ratio_db"))
            put("mod_peak_hz", rawValue(raw, "mod_peak_hz"))

            // [6] spectral centroid and band rises; frequencies as log2
            put("log2_centroid_peak_hz", rawValue(raw, "centroid_peak_hz").lg(0.0, 2.0))
            put("log2_centroid_event_hz", rawValue(raw, "centroid_event_mean_hz").lg(0.0, 2.0))
            put("log2_centroid_pre_hz", rawValue(raw, "centroid_pre_hz").lg(0.0, 2.0))
            put("centroid_slope_oct_per_s", rawValue(raw, "centroid_slope_oct_per_s"))
            put("rise_1k_4k_db", rawValue(raw, "rise_1k_4k_db"))
            put("rise_250_1k_db", rawValue(raw, "rise_250_1k_db"))
            put("hf_minus_mid_rise_db", rawValue(raw, "hf_minus_mid_rise_db"))
            put("hf_mid_ratio_slope_db_per_s", rawValue(raw, "hf_mid_ratio_slope_db_per_s"))

            // [7] tonal character
            put("flatness_event", rawValue(raw, "flatness_event"))
            put("flatness_peak", rawValue(raw, "flatness_peak"))
            put("flatness_pre", rawValue(raw, "flatness_pre"))
            put("tonal_prom_db", rawValue(raw, "tonal_prom_db"))
            put("log2_tonal_f_hz", rawValue(raw, "tonal_f_hz").lg(0.0, 2.0))
            put("tonal_prom_tick_median_db", rawValue(raw, "tonal_prom_tick_median_db"))
            put("lf_share_fft", rawValue(raw, "lf_share_fft"))

            // [8] third-octave band levels, by exact key name
            for (k in TickSpectrum.TOB_NAMES) put("tob_${k}_rel_db", rawValue(raw, "tob_${k}_rel_db"))
        }

    /** A missing key reads as NaN. */
    private fun rawValue(raw: Map<String, Double>, key: String): Double = raw[key] ?: Double.NaN

    /**
     * Keeps every value in the map a Double.
     */
    private fun Boolean.flag() = if (this) 1.0 else 0.0
}
