package ch.elmera.dsp

/**
 * Fixer Ringspeicher für rohe Float-Samples.
 */
class FloatRingBuffer(val capacity: Int) {
    private val data = FloatArray(capacity)
    private var next = 0 // nächster Schreibplatz

    /** Vorhandene Samples (≤ capacity). */
    var available = 0
        private set

    /** Gesamtzahl geschriebener Samples seit [clear] / Erzeugung. */
    var written = 0L
        private set

    fun write(v: Float) {
        written++
        data[next] = v
        next++
        if (next == capacity) next = 0
        // available stops at capacity, and from then on each write overwrites the oldest sample.
        if (available < capacity) available++
    }

    /** Kopiert die letzten [count] verfügbaren Samples in [dest] (chronologisch). */
    fun copyLatest(
        dest: FloatArray,
        count: Int,
    ): Boolean {
        if (count > available || count > dest.size) return false
        // next is one past the newest sample, so stepping back count slots gives the oldest
        // requested one. Example: capacity 8, next 2, count 3 starts at slot 7.
        var i = next - count
        if (i < 0) i += capacity
        for (j in 0 until count) {
            dest[j] = data[i]
            i++
            if (i == capacity) i = 0
        }
        return true
    }

    /** Kopiert [count] Samples ab absolutem Index [absStart] (wie von [written] gezählt) in [dest]. */
    fun copyAt(
        absStart: Long,
        dest: FloatArray,
        count: Int,
    ): Boolean {
        // Only samples still held can be read. The oldest has index written - available, and the
        // range must end no later than written.
        if (absStart < written - available || absStart + count > written || count > dest.size) return false
        // The check above keeps written - absStart at most available, so toInt cannot overflow and
        // one wraparound is enough.
        var i = next - (written - absStart).toInt()
        if (i < 0) i += capacity
        for (j in 0 until count) {
            dest[j] = data[i]
            i++
            if (i == capacity) i = 0
        }
        return true
    }

    fun clear() {
        data.fill(0f)
        next = 0
        available = 0
        written = 0L
    }
}
