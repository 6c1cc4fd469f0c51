package ch.elmera.dsp

/**
 * Perzentile ohne volles Sortieren. Ordnet die ersten n Einträge von a dabei um.
 */
object QuickSelect {
    /**
     * [p]-Perzentil (0..100) der ersten [n] Werte, linear zwischen den Rängen interpoliert
     * (Rang p/100·(n − 1)); NaN, wenn n = 0.
     */
    fun percentile(a: DoubleArray, n: Int, p: Double): Double {
        if (n <= 0) return Double.NaN
        val rank = p.coerceIn(0.0, 100.0) / 100.0 * (n - 1)
        val k = rank.toInt()
        val lower = select(a, n, k)
        if (k + 1 >= n || rank == k.toDouble()) return lower
        // After select, everything above index k is at least a[k]; its minimum is rank k + 1.
        var upper = a[k + 1]
        for (i in k + 2 until n) if (a[i] < upper) upper = a[i]
        return lower + (rank - k) * (upper - lower)
    }

    /** k-kleinster Wert (0-basiert) der ersten [n] Einträge. */
    private fun select(a: DoubleArray, n: Int, k: Int): Double {
        var lo = 0
        var hi = n - 1
        while (lo < hi) {
            val pivot = a[(lo + hi) ushr 1]
            var i = lo
            var j = hi
            while (i <= j) {
                while (a[i] < pivot) i++
                while (a[j] > pivot) j--
                if (i <= j) {
                    val t = a[i]; a[i] = a[j]; a[j] = t
                    i++; j--
                }
            }
            if (k <= j) hi = j else if (k >= i) lo = i else return a[k]
        }
        return a[k]
    }
}
