package ch.elmera.app.location

import ch.elmera.app.upload.CellInput
import ch.elmera.dsp.geo.LocationNoise
import kotlin.math.ceil

/**
 * Pure location policy: provider choice, fix selection, accuracy gating,
 * the shift, and the German messages — no Android classes, so every rule
 * is verifiable on the JVM.
 *
 * Permission: only the PRECISE grant is used; with "approximate only" one
 * message is shown instead.
 */
object LocationPolicy {
    /** Permission answers only. */
    enum class Permission { PRECISE, APPROXIMATE_ONLY, DENIED }

    /**
     * Map the grant answers to our Permission: a fine grant counts as
     * PRECISE, a coarse-only grant as APPROXIMATE_ONLY, nothing as DENIED.
     */
    fun permission(fineGranted: Boolean, coarseGranted: Boolean): Permission = when {
        // Fine is checked first, so a fine and coarse grant together counts as PRECISE.
        fineGranted -> Permission.PRECISE
        coarseGranted -> Permission.APPROXIMATE_ONLY
        else -> Permission.DENIED
    }

    const val GPS: String = "gps"
    const val NETWORK: String = "network"

    /**
     * Only enabled providers are asked. Empty = location off.
     */
    fun providersToAsk(gpsEnabled: Boolean, networkEnabled: Boolean): List<String> =
        listOfNotNull(
            GPS.takeIf { gpsEnabled },
            NETWORK.takeIf { networkEnabled },
        )

    /** A last known fix is only trusted when it is recent and accurate enough. */
    internal const val LAST_KNOWN_MAX_AGE_MS: Long = 120_000L
    /**
     * This is stricter than MAX_ACCURACY_M (75 m) and looser than GOOD_ENOUGH_M (25 m).
     */
    internal const val LAST_KNOWN_MAX_ACCURACY_M: Double = 50.0

    /**
     * A negative age, such as from a fix stamped in the future, is rejected; 120_000 ms is two
     * minutes.
     */
    fun acceptLastKnown(ageMs: Long, accuracyM: Double?): Boolean =
        ageMs in 0..LAST_KNOWN_MAX_AGE_MS &&
            accuracyM?.takeIf { !it.isNaN() }?.let { it <= LAST_KNOWN_MAX_ACCURACY_M } == true

    /**
     * A fix at least this accurate is good enough; there is no need to wait
     * for a better one.
     */
    internal const val GOOD_ENOUGH_M: Double = 25.0

    fun goodEnough(accuracyM: Double?): Boolean =
        accuracyM?.takeIf { !it.isNaN() }?.let { it <= GOOD_ENOUGH_M } == true

    /**
     * A NaN accuracy must not "win" a comparison (NaN < x is false per
     * IEEE) — NaN and null count as infinitely inaccurate.
     */
    fun better(a: Double?, b: Double?): Boolean {
        // Null and NaN both map to infinity, and infinity < infinity is false, so two unusable
        // accuracies never beat each other, while any finite value beats an unusable one.
        val x = a?.takeUnless { it.isNaN() } ?: Double.POSITIVE_INFINITY
        val y = b?.takeUnless { it.isNaN() } ?: Double.POSITIVE_INFINITY
        return x < y
    }

    /** [secret]: 32-byte shift secret, [sigmaM]: shift distance. */
    class Noise(val secret: ByteArray, val sigmaM: Int) {
        init {
            // A wrong secret length or a sigma that isSigma rejects throws
            // IllegalArgumentException here, so shift never receives a malformed Noise.
            require(secret.size == 32 && LocationNoise.isSigma(sigmaM))
        }
    }

    /** Result of locating the own position. */
    sealed interface Outcome {
        /** The shifted own point is ready; [accuracyM] is shown (rounded up). */
        data class Shifted(val point: LocationNoise.Point, val accuracyM: Int?) : Outcome
        data object ApproximateOnly : Outcome
        /** Position outside Switzerland – detail text for the report. */
        data class OutsideSwitzerland(val message: String) : Outcome
        /** No usable accuracy, or worse than MAX_ACCURACY_M; rounded up for display if known. */
        data class TooInaccurate(val accuracyM: Int?) : Outcome
        data object NoFix : Outcome
        data object LocationOff : Outcome
        data object PermissionDenied : Outcome
    }

    /**
     * The accuracy gate: a precise fix with accuracy ≤ MAX_ACCURACY_M is
     * turned into a cell and shifted with [noise].
     */
    fun decide(
        lat: Double,
        lon: Double,
        accuracyM: Double?,
        precise: Boolean,
        noise: Noise,
    ): Outcome {
        // Permission is checked before accuracy, so an approximate-only grant never reports an
        // accuracy.
        if (!precise) return Outcome.ApproximateOnly
        // A negative or NaN accuracy counts as unknown, so it yields TooInaccurate(null) instead
        // of passing the gate.
        val accuracy = accuracyM?.takeIf { !it.isNaN() && it >= 0.0 }
        if (accuracy == null || accuracy > MAX_ACCURACY_M) {
            // The shown accuracy is rounded up, so 75.4 m is rejected and shown as 76, and 0.3 m
            // would show as 1.
            return Outcome.TooInaccurate(accuracy?.let(::roundUp))
        }
        return when (val parsed = CellInput.fromLatLon(lat, lon, "Standort")) {
            is CellInput.Parsed.Ok -> Outcome.Shifted(shift(parsed, noise), roundUp(accuracy))
            is CellInput.Parsed.Error -> Outcome.OutsideSwitzerland(parsed.message)
        }
    }

    /**
     * The result of one position read for the report: a usable coordinate,
     * its accuracy and the cell. No accuracy gate here.
     */
    sealed interface ReportOutcome {
        /**
         * The accuracy stays unrounded here, and only accuracyText rounds it.
         */
        data class Fix(
            val lat: Double,
            val lon: Double,
            val accuracyM: Double,
            val cell: String,
        ) : ReportOutcome {
            /** Rounded up for display like every other location text. */
            val accuracyText: Int get() = roundUp(accuracyM)
        }

        data class Problem(val outcome: Outcome) : ReportOutcome
    }

    /** Like [decide] for a report: any finite, non-negative accuracy is
     *  accepted and the fix is not shifted. */
    fun decideReport(lat: Double, lon: Double, accuracyM: Double?, precise: Boolean): ReportOutcome {
        if (!precise) return ReportOutcome.Problem(Outcome.ApproximateOnly)
        // Unlike decide, an infinite accuracy is rejected here too, and a missing or unusable
        // accuracy becomes NoFix rather than TooInaccurate.
        val accuracy = accuracyM?.takeIf { !it.isNaN() && !it.isInfinite() && it >= 0.0 }
            ?: return ReportOutcome.Problem(Outcome.NoFix)
        return when (val parsed = CellInput.fromLatLon(lat, lon, "Standort")) {
            is CellInput.Parsed.Ok -> ReportOutcome.Fix(lat, lon, accuracy, parsed.cell)
            is CellInput.Parsed.Error -> ReportOutcome.Problem(Outcome.OutsideSwitzerland(parsed.message))
        }
    }

    /**
     * Pasted coordinate: same shift, but without accuracy (hence null).
     */
    fun fromPasted(parsed: CellInput.Parsed.Ok, noise: Noise): Outcome.Shifted =
        Outcome.Shifted(shift(parsed, noise), accuracyM = null)

    private fun shift(p: CellInput.Parsed.Ok, noise: Noise): LocationNoise.Point =
        LocationNoise.shift(noise.secret, p.e, p.n, noise.sigmaM)

    /**
     * Round the accuracy up for display, at least 1 m — never claims more
     * precision than the fix offers.
     */
    internal fun roundUp(m: Double): Int = maxOf(1, ceil(m).toInt())

    /**
     * The success line for [Outcome.Shifted]: the accuracy if known and
     * the shift distance.
     */
    fun shiftedLine(o: Outcome.Shifted): String {
        val quality = o.accuracyM?.let { "Gefunden (± $it m)" } ?: "Erkannt"
        // The distance shown is the sigmaM carried by the shifted point.
        return "$quality, verschoben um etwa ${o.point.sigmaM} m"
    }

    /**
     * Every outcome as exactly one German sentence.
     */
    fun message(o: Outcome): String = when (o) {
        is Outcome.Shifted -> shiftedLine(o)
        Outcome.ApproximateOnly -> "Bitte «Genauer Standort» erlauben (App-Einstellungen)."
        is Outcome.OutsideSwitzerland -> o.message
        is Outcome.TooInaccurate -> {
            // When the accuracy is unknown, the parenthesis is left out entirely.
            val quality = o.accuracyM?.let { " (± $it m)" }.orEmpty()
            "Zu ungenau$quality – am Fenster mit WLAN klappt es meist besser."
        }
        Outcome.NoFix -> "Kein Standort gefunden – versuch es am Fenster nochmals."
        Outcome.LocationOff -> "Der Standort des Telefons ist ausgeschaltet."
        Outcome.PermissionDenied -> "Ohne Erlaubnis für «Genauer Standort» geht es nicht."
    }

    /** A read fix is only trusted at this accuracy or better. */
    internal const val MAX_ACCURACY_M: Double = 75.0

    /** Maximum measuring time. */
    const val TIMEOUT_MS: Long = 30_000L

    /** Progress statement while locating. */
    const val PROGRESS_TEXT: String = "Standort wird bestimmt …"
}
