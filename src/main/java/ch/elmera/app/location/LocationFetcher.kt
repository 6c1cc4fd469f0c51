/*
 * Obtains one device location for noise capture or field reports, and checks permission and
 * enabled providers before touching LocationManager. Both public capture methods go through fix,
 * which returns early failures as policy outcomes, first tries an acceptable last-known location
 * and only otherwise starts live requests on each provider. currentFix gathers provider answers
 * through a channel until all have answered, the best is good enough, or the timeout passes, then
 * cancels every request. The chosen Location's coordinates and accuracy are then judged by
 * LocationPolicy.
 */
package ch.elmera.app.location

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Looper
import android.os.SystemClock

import androidx.core.content.ContextCompat

import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel

/**
 * Single public entry point around the freshness / accuracy policy in [LocationPolicy]. Uses
 * android.location.LocationManager directly (no Google Play Services).
 */
object LocationFetcher {

    /**
     * Both location permissions; permission() checks exactly these two.
     */
    val PERMISSIONS = arrayOf(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION,
    )

    /** True when fine (precise) location is granted. */
    fun hasPreciseLocation(context: Context): Boolean =
        granted(context, Manifest.permission.ACCESS_FINE_LOCATION)

    /**
     * Maps the two grant flags to a policy level; fix() lets only PRECISE go on to the providers.
     */
    fun permission(context: Context): LocationPolicy.Permission =
        LocationPolicy.permission(
            fineGranted = granted(context, Manifest.permission.ACCESS_FINE_LOCATION),
            coarseGranted = granted(context, Manifest.permission.ACCESS_COARSE_LOCATION),
        )

    private fun granted(context: Context, permission: String) =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    /** Core field-noise capture: a genuinely fresh fix, or the reason there isn't one yet. */
    suspend fun locate(context: Context, noise: LocationPolicy.Noise): LocationPolicy.Outcome =
        when (val r = fix(context)) {
            is Fix.Ok -> LocationPolicy.decide(
                r.location.latitude, r.location.longitude, accuracyOf(r.location),
                precise = true, noise = noise,
            )
            is Fix.Failed -> r.outcome
        }

    /** Fix for a field report: same fix machinery, decided by the report policy. */
    suspend fun locateForReport(context: Context): LocationPolicy.ReportOutcome =
        when (val r = fix(context)) {
            is Fix.Ok -> LocationPolicy.decideReport(
                r.location.latitude, r.location.longitude, accuracyOf(r.location),
                precise = true,
            )
            is Fix.Failed -> LocationPolicy.ReportOutcome.Problem(r.outcome)
        }

    /**
     * Either a Location or the Outcome explaining why there is none; locate passes Failed outcomes
     * through, locateForReport wraps them in ReportOutcome.Problem.
     */
    private sealed interface Fix {
        class Ok(val location: Location) : Fix
        class Failed(val outcome: LocationPolicy.Outcome) : Fix
    }

    @SuppressLint("MissingPermission") // permission checked before any LocationManager call
    private suspend fun fix(context: Context): Fix {
        // Only precise permission reaches the providers, which is why callers pass precise
        // = true for any Ok fix.
        when (permission(context)) {
            LocationPolicy.Permission.DENIED ->
                return Fix.Failed(LocationPolicy.Outcome.PermissionDenied)
            LocationPolicy.Permission.APPROXIMATE_ONLY ->
                return Fix.Failed(LocationPolicy.Outcome.ApproximateOnly)
            LocationPolicy.Permission.PRECISE -> {}
        }
        // A missing LocationManager service is reported the same way as location being switched
        // off.
        val lm = context.getSystemService(LocationManager::class.java)
            ?: return Fix.Failed(LocationPolicy.Outcome.LocationOff)

        // The policy picks which of GPS and network to query from their enabled flags; an empty
        // list means nothing can answer.
        val providers = LocationPolicy.providersToAsk(
            gpsEnabled = enabled(lm, LocationManager.GPS_PROVIDER),
            networkEnabled = enabled(lm, LocationManager.NETWORK_PROVIDER),
        )
        if (providers.isEmpty()) return Fix.Failed(LocationPolicy.Outcome.LocationOff)

        return try {
            // A cached fix that passes acceptLastKnown wins, and live requests start only when
            // none does; null from both becomes NoFix.
            val cached = freshLastKnown(lm, providers)
            val location = cached ?: currentFix(context, lm, providers)
            if (location != null) Fix.Ok(location) else Fix.Failed(LocationPolicy.Outcome.NoFix)
        } catch (_: SecurityException) {
            // Permission revoked between the check and the request.
            Fix.Failed(LocationPolicy.Outcome.PermissionDenied)
        }
    }

    /**
     * An IllegalArgumentException from the check counts as the provider being disabled.
     */
    private fun enabled(lm: LocationManager, provider: String): Boolean =
        try {
            lm.isProviderEnabled(provider)
        } catch (_: IllegalArgumentException) {
            false
        }

    /**
     * Null when the fix has no accuracy estimate.
     */
    internal fun accuracyOf(l: Location): Double? = if (l.hasAccuracy()) l.accuracy.toDouble() else null

    /**
     * Uses the elapsed-realtime clock on both sides, so wall-clock changes do not skew the age; a
     * fix taken 5_000_000_000 ns ago gives 5000.
     */
    private fun ageMs(l: Location): Long =
        (SystemClock.elapsedRealtimeNanos() - l.elapsedRealtimeNanos) / 1_000_000

    /**
     * Keeps only last-known fixes the policy accepts and picks the smallest accuracy radius; a fix
     * without accuracy ranks as infinite, so it is chosen only when no candidate has one.
     */
    private fun freshLastKnown(lm: LocationManager, providers: List<String>): Location? =
        providers.mapNotNull { lm.getLastKnownLocation(it) }
            .filter { LocationPolicy.acceptLastKnown(ageMs(it), accuracyOf(it)) }
            .minByOrNull { accuracyOf(it) ?: Double.POSITIVE_INFINITY }

    @SuppressLint("MissingPermission")
    private suspend fun currentFix(
        context: Context,
        lm: LocationManager,
        providers: List<String>,
    ): Location? {
        // Unbounded, so a callback's trySend never fails.
        val answers = Channel<Location?>(Channel.UNLIMITED)
        // One cleanup per started request, run in finally.
        val cancels = mutableListOf<() -> Unit>()
        return try {
            for (provider in providers) {
                // On API 30 and above, getCurrentLocation is single-shot and cancellable, and its
                // callback may deliver null.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val cancel = CancellationSignal()
                    cancels += { cancel.cancel() }
                    lm.getCurrentLocation(
                        provider, cancel, ContextCompat.getMainExecutor(context),
                    ) { answers.trySend(it) }
                } else {
                    // Before API 30, updates with zero interval and distance are made one-shot by
                    // SingleUpdateListener.
                    val listener = SingleUpdateListener(lm) { answers.trySend(it) }
                    cancels += { lm.removeUpdates(listener) }
                    lm.requestLocationUpdates(
                        provider, 0L, 0f, listener, Looper.getMainLooper(),
                    )
                }
            }
            // Null answers count too, so the loop ends once each provider has replied once.
            var answered = 0
            var best: Location? = null
            // Waits until every provider has answered or the best fix is good enough.
            withTimeoutOrNull(LocationPolicy.TIMEOUT_MS) {
                while (answered < providers.size) {
                    // Callbacks arrive on the main thread, and receive suspends until one is
                    // queued.
                    val candidate = answers.receive()
                    answered++
                    if (candidate != null &&
                        (best == null ||
                            LocationPolicy.better(accuracyOf(candidate), accuracyOf(best!!)))
                    ) {
                        best = candidate
                    }
                    // This allows an early stop: if GPS answers first with an accuracy the policy
                    // calls good enough, the network answer is not awaited.
                    if (LocationPolicy.goodEnough(best?.let(::accuracyOf))) break
                }
            }
            // After a timeout, best still holds whatever arrived before it, so a partial result is
            // returned.
            best
        } finally {
            // Cancel every outstanding request, also on timeout or failure.
            cancels.forEach { runCatching { it() } }
            // Once the channel is closed, a late trySend fails quietly instead of queuing.
            answers.close()
        }
    }

    /** Single-shot listener for pre-R, where LocationManager has no getCurrentLocation(). */
    private class SingleUpdateListener(
        private val lm: LocationManager,
        private val onAnswer: (Location?) -> Unit,
    ) : LocationListener {
        /**
         * Ensures answer acts once, so updates or a provider-disabled call after the first answer
         * are ignored.
         */
        private var done = false
        override fun onLocationChanged(location: Location) = answer(location)

        @Deprecated("Deprecated in Java") // kept for sub-API-30 LocationListener compatibility
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}

        override fun onProviderEnabled(provider: String) {}
        /**
         * A provider switched off while waiting counts as an answer without a location, so
         * currentFix does not wait on it until the timeout.
         */
        override fun onProviderDisabled(provider: String) = answer(null)

        private fun answer(loc: Location?) {
            if (done) return
            done = true
            lm.removeUpdates(this)
            onAnswer(loc)
        }
    }
}
