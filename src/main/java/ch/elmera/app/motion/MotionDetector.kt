package ch.elmera.app.motion

import kotlin.math.sqrt

/**
 * Bewegungserkennung aus Beschleunigungs-Samples.
 *
 * Pro fester 1-s-Sekunde wird die std der Beträge (|a| − g) der Samples gebildet;
 * Sekunden mit weniger als MIN_SAMPLES_PER_SECOND Samples oder ohne Messung zählen als NaN.
 * Eintritt in MOVING: mindestens ENTER_ACTIVE_S der letzten ENTER_WINDOW_S Sekunden über
 * der Eintrittsschwelle. Rückkehr zu STILL: nach mindestens EXIT_WINDOW_S Sekunden im
 * Zustand höchstens EXIT_ACTIVE_MAX_S der letzten EXIT_WINDOW_S Sekunden über der Halteschwelle.
 */
class MotionDetector(
    val thresholds: Thresholds = Thresholds.ONLINE,
    /** Rückruf pro ABGESCHLOSSENER Sekunde (Sekundenbeginn in ms, std). */
    private val onSecond: ((Long, Double) -> Unit)? = null,
) {
    /** Eintritts- und Halteschwelle; die Halteschwelle darf die Eintrittsschwelle nicht übersteigen. */
    data class Thresholds(val enterStdMs2: Double, val stayStdMs2: Double) {
        init {
            // Construction fails if the stay threshold exceeds the enter threshold; ONLINE uses
            // equal values.
            require(stayStdMs2 <= enterStdMs2)
        }

        companion object {
            val ONLINE = Thresholds(ACTIVE_STD_MS2, ACTIVE_STD_MS2)
            val LABOR = Thresholds(LABOR_ENTER_STD_MS2, LABOR_STAY_STD_MS2)
        }
    }

    enum class State { STILL, MOVING }

    /** Ein gemessener Zustandswechsel samt der Kennzahlen, die ihn ausgelöst haben. */
    data class Transition(
        val atMs: Long,
        val to: State,
        /** Anfang des auslösenden Spans (älteste aktive Sekunde im Eintrittsfenster). */
        val spanStartMs: Long,
        val activeInEnterWindow: Int,
        val activeInExitWindow: Int,
        val meanStdEnterMs2: Double,
        val lastStdMs2: Double,
        val lastSamples: Int,
        /** Die Schwellen dieser Messung. */
        val thresholds: Thresholds = Thresholds.ONLINE,
    ) {
        /** Die Kennzahlen des Wechsels als geordnete Map. */
        fun features(): Map<String, Double> = linkedMapOf(
            "spanStartAgoS" to (atMs - spanStartMs) / 1000.0,
            "activeEnter" to activeInEnterWindow.toDouble(),
            "enterWindowS" to ENTER_WINDOW_S.toDouble(),
            "activeExit" to activeInExitWindow.toDouble(),
            "exitWindowS" to EXIT_WINDOW_S.toDouble(),
            "meanStdEnter" to meanStdEnterMs2,
            "lastStd" to lastStdMs2,
            "lastSamples" to lastSamples.toDouble(),
            "activeStd" to thresholds.enterStdMs2,
            "stayStd" to thresholds.stayStdMs2,
        )
    }

    var state: State = State.STILL
        private set

    /**
     * This ring buffer holds the last EXIT_WINDOW_S closed seconds; the enter window reads the
     * newest 25 of them.
     */
    private val std = DoubleArray(EXIT_WINDOW_S) { Double.NaN }
    private val start = LongArray(EXIT_WINDOW_S)
    /**
     * The slot for the next closed second is closed % EXIT_WINDOW_S.
     */
    private var closed = 0L // angehängte Sekunden gesamt
    private var secondsInState = 0L
    private var lastStd = Double.NaN
    private var lastSamplesN = 0

    // Laufender Akku der offenen Sekunde (Bucket = fester 1-s-Slot).
    private var curSec = UNSET
    private var n = 0
    private var sum = 0.0
    private var sumSq = 0.0

    private fun active(i: Int, t: Double): Boolean = !std[i].isNaN() && std[i] >= t

    fun onSample(tMs: Long, x: Float, y: Float, z: Float): List<Transition> {
        val sec = tMs.floorDiv(1000L)
        if (curSec == UNSET) curSec = sec
        // Samples from an already closed second are dropped.
        if (sec < curSec) return emptyList() // alt (Grenzfall)
        // The old second closes first, so this sample lands in the fresh bucket.
        val out = if (sec > curSec) moveTo(sec) else emptyList()
        val mag = sqrt(x.toDouble() * x + y.toDouble() * y + z.toDouble() * z) - G
        n++; sum += mag; sumSq += mag * mag
        return out
    }

    /** Rückt die Sekundengrenze vor, auch wenn niemand mehr misst (Messlücke):
     *  abgelaufene Sekunden entstehen als NaN-Buckets. */
    fun advanceTo(tMs: Long): List<Transition> {
        val sec = tMs.floorDiv(1000L)
        return if (curSec != UNSET && sec > curSec) moveTo(sec) else emptyList()
    }

    private fun moveTo(sec: Long): List<Transition> {
        val out = mutableListOf<Transition>()
        // Variance is E[x²] − E[x]². The clamp to zero keeps rounding from producing a negative
        // root. Fewer than 5 samples give NaN.
        val qs = if (n >= MIN_SAMPLES_PER_SECOND) kotlin.math.sqrt(maxOf(0.0, sumSq / n - sum / n * (sum / n))) else Double.NaN
        close(curSec, qs, n)?.let { out += it }
        // 181 NaN seconds overwrite every one of the 180 slots, so a longer gap changes nothing
        // more.
        val skipped = minOf(sec - curSec - 1, EXIT_WINDOW_S + 1L)
        // Übersprungene Sekunden in zeitlicher Reihenfolge als NaN schließen.
        for (i in skipped downTo 1) close(sec - i, Double.NaN, 0)?.let { out += it }
        curSec = sec; n = 0; sum = 0.0; sumSq = 0.0
        return out
    }

    private fun close(begin: Long, s: Double, samples: Int): Transition? {
        // A transition is stamped at the end of the second, so begin 5 gives 6000 ms.
        val atMs = (begin + 1) * 1000L
        val idx = (closed % EXIT_WINDOW_S).toInt()
        std[idx] = s; start[idx] = begin * 1000L; closed++; secondsInState++
        lastStd = s; lastSamplesN = samples
        // This runs for every closed second, including NaN gap seconds, before the state check.
        onSecond?.invoke(start[idx], s)
        return when (state) {
            State.STILL -> {
                val enter = countActive(ENTER_WINDOW_S, thresholds.enterStdMs2)
                if (enter >= ENTER_ACTIVE_S) {
                    // The reset forces at least EXIT_WINDOW_S more closed seconds before STILL can
                    // return.
                    state = State.MOVING; secondsInState = 0
                    transition(atMs, State.MOVING, firstActiveStart(ENTER_WINDOW_S, thresholds.enterStdMs2), enter)
                } else null
            }
            State.MOVING -> {
                val exit = countActive(EXIT_WINDOW_S, thresholds.stayStdMs2)
                // NaN seconds count as inactive, so a measurement gap of 180 s or more ends
                // MOVING.
                if (secondsInState >= EXIT_WINDOW_S && exit <= EXIT_ACTIVE_MAX_S) {
                    state = State.STILL; secondsInState = 0
                    // For STILL, the span starts at the transition itself.
                    transition(atMs, State.STILL, atMs, countActive(ENTER_WINDOW_S, thresholds.enterStdMs2))
                } else null
            }
        }
    }

    private fun transition(atMs: Long, to: State, spanStart: Long, enter: Int): Transition {
        return Transition(
            atMs, to, spanStart,
            enter,
            countActive(EXIT_WINDOW_S, thresholds.stayStdMs2),
            meanStd(ENTER_WINDOW_S),
            lastStd, lastSamplesN,
            thresholds = thresholds,
        )
    }

    /** Index auf die k-te Sekunde zurück (0 = letzte); -1, wenn noch nicht geschlossen. */
    private fun at(k: Int): Int {
        // Callers stop at the first -1, so early windows count only the seconds closed so far.
        if (k >= closed || k >= EXIT_WINDOW_S) return -1
        return ((closed - 1 - k) % EXIT_WINDOW_S).toInt()
    }

    private fun countActive(window: Int, t: Double): Int {
        var c = 0
        for (k in 0 until window) {
            val i = at(k); if (i < 0) break
            if (active(i, t)) c++
        }
        return c
    }

    private fun firstActiveStart(window: Int, t: Double): Long {
        // Scanning runs newest to oldest, so the last overwrite keeps the oldest active start.
        // This is only called after at least 20 active seconds.
        var first = Long.MAX_VALUE
        for (k in 0 until window) {
            val i = at(k); if (i < 0) break
            if (active(i, t)) first = start[i]
        }
        return first
    }

    private fun meanStd(window: Int): Double {
        var sum = 0.0; var count = 0
        for (k in 0 until window) {
            val i = at(k); if (i < 0) break
            if (!std[i].isNaN()) { sum += std[i]; count++ }
        }
        // The result is NaN when the window holds no measured second.
        return if (count == 0) Double.NaN else sum / count
    }

    companion object {
        const val ACTIVE_STD_MS2 = 0.25
        const val G = 9.80665
        const val EXIT_WINDOW_S = 180
        /** Eintritt wird über 25 s entschieden. */
        const val ENTER_WINDOW_S = 25
        const val ENTER_ACTIVE_S = 20 // mindestens 20/25 s über Eintrittsschwelle
        const val EXIT_ACTIVE_MAX_S = 10 // höchstens 10/180 s über Halteschwelle ⇒ Stillstand
        const val MIN_SAMPLES_PER_SECOND = 5
        const val LABOR_ENTER_STD_MS2 = 0.07
        const val LABOR_STAY_STD_MS2 = 0.05
        private const val UNSET = Long.MIN_VALUE
    }
}
