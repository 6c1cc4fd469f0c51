package ch.elmera.app.motion

/**
 * Stream von Sekunden-Werten → geschlossene Minuten-Werte: Median + Max der
 * Sekunden-std über die Minute. Die Minute schließt, sobald eine Sekunde der NÄCHSTEN
 * Minute gemeldet wird; `flush()` schließt die offene Minute zum Stopp.
 */
class MinuteSummary {
    data class Minute(val startMs: Long, val medianMs2: Double?, val maxMs2: Double?, val seconds: Int)

    private var minute = Long.MIN_VALUE
    private val values = ArrayList<Double>(60)
    private var seconds = 0

    /** Reiche eine Sekunde herein; liefert die geschlossene Vor-Minute oder null. */
    fun add(secondStartWallMs: Long, stdMs2: Double): Minute? {
        // floorDiv keeps negative timestamps in the right minute, so -1 ms falls in minute -1.
        val m = Math.floorDiv(secondStartWallMs, 60_000L)
        // Any change of minute, forward or backward, closes the open minute before this second is
        // counted.
        val closed = if (minute != Long.MIN_VALUE && m != minute) flush() else null
        minute = m
        // NaN seconds still count here, so seconds can exceed the number of values behind median
        // and max.
        seconds++
        if (!stdMs2.isNaN()) values.add(stdMs2)
        return closed
    }

    /** Schließt die offene Minute (Stopp). Leer → null. */
    fun flush(): Minute? {
        // The minute index survives a flush, so seconds == 0 makes a second flush return null.
        if (minute == Long.MIN_VALUE || seconds == 0) return null
        val out = Minute(minute * 60_000L, median(values), values.maxOrNull(), seconds)
        values.clear(); seconds = 0
        return out
    }

    companion object {
        fun median(v: List<Double>): Double? {
            if (v.isEmpty()) return null
            val s = v.sorted()
            // An even count averages the two middle values, so [1, 2, 3, 4] gives 2.5.
            return if (s.size % 2 == 1) s[s.size / 2] else (s[s.size / 2 - 1] + s[s.size / 2]) / 2
        }
    }
}
