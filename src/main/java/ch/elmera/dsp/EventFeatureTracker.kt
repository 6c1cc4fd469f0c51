package ch.elmera.dsp

import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Hält je Takt den LAF und die Bandenergien aus [FeatureFilters] (mittleres Quadrat von
 * 250–4500 Hz, 20–200 Hz und 20 Hz–8 kHz) für die letzten [capacityTicks] Takte und bildet
 * daraus die [EventFeatures] eines Ereignisses. Takt t ist der t-te abgeschlossene Takt.
 */
class EventFeatureTracker(sampleRate: Int, val capacityTicks: Int = 4_800) {
    val filters = FeatureFilters(sampleRate)

    private val laf = DoubleArray(capacityTicks)
    private val band = DoubleArray(capacityTicks)
    private val low = DoubleArray(capacityTicks)
    private val total = DoubleArray(capacityTicks)
    private var bandSum = 0.0
    private var lowSum = 0.0
    private var totalSum = 0.0
    private var samples = 0

    /** Abgeschlossene Takte. */
    var count = 0L
        private set

    /** Ältester noch gehaltener Takt. */
    val oldest: Long get() = max(0L, count - capacityTicks)

    /** Ein Sample: [x] roh, [bandInput] A-bewertet. */
    fun sample(x: Double, bandInput: Double) {
        filters.process(x, bandInput)
        bandSum += filters.band * filters.band
        lowSum += filters.low * filters.low
        totalSum += filters.total * filters.total
        samples++
    }

    /** Schliesst den Takt mit seinem LAF; ein ungültiger Takt liest sich als NaN. */
    fun endTick(lafDb: Double, valid: Boolean) {
        val i = (count % capacityTicks).toInt()
        val n = max(samples, 1)
        laf[i] = if (valid) lafDb else Double.NaN
        band[i] = if (valid) bandSum / n else Double.NaN
        low[i] = if (valid) lowSum / n else Double.NaN
        total[i] = if (valid) totalSum / n else Double.NaN
        bandSum = 0.0; lowSum = 0.0; totalSum = 0.0; samples = 0
        count++
    }

    private fun read(a: DoubleArray, t: Long): Double =
        if (t < oldest || t >= count) Double.NaN else a[(t % capacityTicks).toInt()]

    fun lafAt(t: Long): Double = read(laf, t)

    /** Lineare Bandleistung 250–4500 Hz. */
    fun bandAt(t: Long): Double = read(band, t)

    /**
     * Merkmale des Ereignisses in den Takten [start, end) mit Spitze bei [peak]:
     * Anstieg t10→t90 bis zur Spitze, Abfall t90→t10 danach, Zackigkeit (Anteil der Takte mehr
     * als [RIPPLE_DB] über dem gleitenden 5-Takt-Mittel), grösster Anstieg des Mittenbands über
     * vier Takte, Tieftonanteil und dessen Schwankung, daraus Wind und Form.
     */
    fun features(
        start: Long,
        end: Long,
        peak: Long,
        floorDb: Double,
        lafMaxDb: Double,
        windLfShareMin: Double,
        windFlutterMinDb: Double,
    ): EventFeatures {
        val ticks = (max(start, oldest) until min(end, count)).filter { !lafAt(it).isNaN() }
        val peakDb = lafAt(peak)
        val lo = floorDb + 0.1 * (peakDb - floorDb)
        val hi = floorDb + 0.9 * (peakDb - floorDb)
        val t10 = ticks.firstOrNull { it <= peak && lafAt(it) >= lo }
        val t90 = ticks.firstOrNull { it <= peak && lafAt(it) >= hi }
        val riseS = if (t10 != null && t90 != null) (t90 - t10) * TICK_S else Double.NaN
        val d90 = ticks.lastOrNull { it >= peak && lafAt(it) >= hi }
        val d10 = ticks.firstOrNull { d90 != null && it > d90 && lafAt(it) <= lo } ?: ticks.lastOrNull()
        val decayS = if (d90 != null && d10 != null) (d10 - d90) * TICK_S else Double.NaN

        val jagged = ticks.count { t ->
            val near = (t - 2..t + 2).map(::lafAt).filter { !it.isNaN() }
            lafAt(t) - near.average() > RIPPLE_DB
        }
        val jaggedness = if (ticks.isEmpty()) Double.NaN else jagged.toDouble() / ticks.size

        fun db(p: Double) = 10 * log10(max(p, 1e-30))
        val midRise = (max(oldest, start - 8) until end).mapNotNull { t ->
            if (t + 4 >= count) null
            else (db(bandAt(t + 4)) - db(bandAt(t))).takeIf { !it.isNaN() }
        }.maxOrNull() ?: Double.NaN

        val lowSumE = ticks.sumOf { read(low, it) }
        val totalSumE = ticks.sumOf { read(total, it) }
        val lfShare = if (totalSumE > 0) lowSumE / totalSumE else Double.NaN
        val lowDb = ticks.map { db(read(low, it)) }
        val lfFlutter = if (lowDb.size < 2) Double.NaN else lowDb.average().let { m ->
            sqrt(lowDb.sumOf { (it - m) * (it - m) } / (lowDb.size - 1))
        }
        val wind = lfShare >= windLfShareMin && lfFlutter >= windFlutterMinDb
        val durationS = (end - start) * TICK_S
        return EventFeatures(
            localFloorDb = floorDb,
            excessDb = lafMaxDb - floorDb,
            riseS = riseS,
            decayS = decayS,
            jaggedness = jaggedness,
            midBandRiseDb = midRise,
            lfShare = lfShare,
            lfFlutterDb = lfFlutter,
            wind = wind,
            shape = EventShape.classify(durationS, riseS, jaggedness),
        )
    }

    fun reset() {
        filters.reset()
        bandSum = 0.0; lowSum = 0.0; totalSum = 0.0; samples = 0
        count = 0
    }

    companion object {
        const val TICK_S = 0.125
        const val RIPPLE_DB = 1.0
    }
}
