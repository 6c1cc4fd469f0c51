package ch.elmera.app.service

import ch.elmera.dsp.geo.LocationNoise

/** What the running measurement shows: the service keeps it current, the screens read it. */
data class LiveState(
    val starting: Boolean = false,
    val running: Boolean = false,
    val unterwegs: Boolean = false,
    /** The accelerometer says the phone moves (mirrored while running and not unterwegs). */
    val moving: Boolean = false,
    val calibrated: Boolean = false,
    /** The microphone delivers digital silence (muted by the system). */
    val micSilenced: Boolean = false,
    /** The microphone line, e.g. "Mikrofon: eingebaut". */
    val micStatus: String? = null,
    /** Start of the running measurement (its row's start), 0 when none runs. */
    val measurementStartMs: Long = 0L,
    val lafDb: Double? = null,
    val lafMaxTickDb: Double? = null,
    val leqTickDb: Double? = null,
    val tickEpochMs: Long = 0L,
    /** LAeq over the last 60 s. */
    val laeq60sDb: Double? = null,
    val lastEvent: LiveEvent? = null,
    val sharedPoint: LocationNoise.Point? = null,
    val error: String? = null,
)

/** The last event of the running measurement. */
data class LiveEvent(
    val startEpochMs: Long,
    val endEpochMs: Long,
    val category: String?,
    val wind: Boolean,
    val lafMaxDb: Double,
)
