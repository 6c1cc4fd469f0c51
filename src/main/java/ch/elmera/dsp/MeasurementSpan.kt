/*
 * The end is excluded: a span from 1000 to 2000 contains 1999 but not 2000.
 */
package ch.elmera.dsp

/** Halboffenes Zeitintervall [startMs, endMs). */
data class MeasurementSpan(val startMs: Long, val endMs: Long) {
    val durationMs get() = endMs - startMs

    operator fun contains(t: Long): Boolean = t in startMs until endMs
}
