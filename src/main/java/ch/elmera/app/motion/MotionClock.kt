package ch.elmera.app.motion

/**
 * Bildet Sensor-Zeitstempel auf ms ab und rechnet sie in Wandzeit um.
 */
object MotionClock {
    /** Samples älter als 10 s gelten als kaputt und gehen auf die aktuelle Uhrzeit. */
    const val MAX_AGE_NS = 10_000_000_000L

    /** Sample-Zeitstempel → ms. Liegt ein Sample mehr als 1 s NACH jetzt oder ist es
     *  älter als 10 s, zählt die aktuelle Uhrzeit; sonst die Event-Zeit selbst. */
    fun sampleMs(eventNs: Long, nowElapsedNs: Long): Long =
        if (eventNs > nowElapsedNs + 1_000_000_000L || eventNs < nowElapsedNs - MAX_AGE_NS)
            /**
             * With now at 20 s, an event at 9 s is older than 10 s and yields 20000 ms.
             */
            nowElapsedNs / 1_000_000L
        else
            eventNs / 1_000_000L

    /** Monotone ms → Wandzeit: jetzige Wandzeit minus die seither vergangene Zeit. */
    fun wallMs(elapsedMs: Long, nowElapsedMs: Long, nowWallMs: Long): Long =
        nowWallMs - (nowElapsedMs - elapsedMs)
}
