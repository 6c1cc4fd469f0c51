package ch.elmera.chart

import kotlin.math.ceil

/**
 * Y axis range in dB.
 */
data class YRange(val lo: Double, val hi: Double) {
    val span get() = hi - lo

    /** One gridline per whole 10 dB within [lo, hi]. */
    fun gridlines(): List<Double> {
        // E.g. lo 32, hi 78 gives 40, 50, 60, 70. The 1e-9 tolerance keeps a hi that sits on a
        // multiple of 10.
        var g = ceil(lo / 10) * 10
        return buildList {
            while (g <= hi + 1e-9) {
                add(g)
                g += 10
            }
        }
    }
}
