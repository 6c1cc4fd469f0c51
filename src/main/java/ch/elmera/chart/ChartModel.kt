package ch.elmera.chart

import ch.elmera.dsp.NoiseEvent

// Beschriftungen liegen hier, nicht in strings.xml.
const val NO_VALUE_YET = "noch kein Wert"
const val NO_PEAK = "keine"
const val NONE_YET_TILE = "noch keine"
const val HUM_NOTE = "ohne Spitzen"
const val AT_FLOOR_NOTE = "Leiser als das Telefon messen kann."
const val RECALIBRATED = "nachträglich kalibriert"
const val BAND_LEGEND = "leise bis laut"
const val FLOOR_BAND_LABEL = "Messgrenze"
const val HIGHLIGHT_LABEL = "Hervorheben:"

/**
 * The clip refs of the events inside the window that reach [eventFloorDb],
 * in time order, without duplicates. Events without a clip ref are skipped.
 */
fun ChartData.clipRefsInTimeOrder(eventFloorDb: Double): List<String> {
    // Shortcut only: with no refs every lookup would miss anyway.
    if (clipRefs.isEmpty()) return emptyList()
    // Refs are keyed by start time, so events sharing a start get the same ref; distinct keeps
    // only its earliest occurrence.
    return events
        .filter { window.contains(it.startEpochMs) && it.reachesFloor(eventFloorDb) }
        .sortedBy { it.startEpochMs }
        .mapNotNull { clipRefs[it.startEpochMs] }
        .distinct()
}
