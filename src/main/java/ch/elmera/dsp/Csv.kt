/*
 * Builds CSV text for minute records and noise events: one header line, then one line per item,
 * with fields joined by commas and no quoting. Numbers pass through num(), which uses Locale.ROOT
 * so the decimal mark is always a point, and writes NaN or infinite values as an empty field.
 */
package ch.elmera.dsp

import java.util.Locale

/** CSV-Export der Minuten und Ereignisse: Komma-getrennt, Punkt als Dezimalzeichen, leer = fehlt. */
object Csv {
    /**
     * Eine Zeile je Minute; je [bucketIds]-Eintrag eine Spalte mit dem Kategorie-Anteil und mit
     * [noiseFloor] eine Spalte at_floor.
     */
    fun minutes(records: List<MinuteRecord>, bucketIds: List<String>, noiseFloor: NoiseFloor.Limit?): String =
        buildString {
            // The share_ columns follow bucketIds in order, and at_floor is added only when
            // noiseFloor is given. Each row is built in the same order so its values line up with
            // these headers.
            val header = listOf(
                "start", "duration_s", "laeq_db", "lafmax_db", "lafmin_db", "l1_db", "l10_db", "l50_db",
                "l90_db", "valid_s", "coverage", "events", "wind_events", "dominant_category",
            ) + bucketIds.map { "share_$it" } +
                listOf("calibrated", "calibration_offset_db", "audio_source", "recalibrated") +
                listOfNotNull("at_floor".takeIf { noiseFloor != null })
            appendLine(header.joinToString(","))
            for (m in records) {
                // A bucket missing from categoryShares is written as 0.00.
                val row = listOf(
                    m.startIso, num(m.durationSeconds), num(m.laeqDb), num(m.lafMaxDb), num(m.lafMinDb),
                    num(m.l1Db), num(m.l10Db), num(m.l50Db), num(m.l90Db), num(m.validSeconds),
                    num(m.coverage, 2), m.eventCount.toString(), m.windEventCount.toString(),
                    m.dominantCategory.orEmpty(),
                ) + bucketIds.map { num(m.categoryShares[it] ?: 0.0, 2) } +
                    listOf(m.calibrated.toString(), num(m.calibrationOffsetDb), m.audioSource, m.recalibrated.toString()) +
                    listOfNotNull(noiseFloor?.atFloor(m)?.toString())
                appendLine(row.joinToString(","))
            }
        }

    /** Eine Zeile je Ereignis. */
    fun events(events: List<NoiseEvent>): String = buildString {
        appendLine(
            "start,duration_s,lafmax_db,sel_db,background_db,threshold_db,excess_db,category,score," +
                "wind,shape,calibrated,audio_source",
        )
        for (e in events) {
            // Without features, excessDb becomes NaN and therefore an empty field.
            val row = listOf(
                e.startIso, num(e.durationSeconds), num(e.lafMaxDb), num(e.selDb), num(e.backgroundDb),
                num(e.thresholdDb), num(e.features?.excessDb ?: Double.NaN), e.dominantCategory.orEmpty(),
                num(e.dominantScore, 2), e.wind.toString(), e.features?.shape.orEmpty(), e.calibrated.toString(),
                e.audioSource,
            )
            appendLine(row.joinToString(","))
        }
    }

    /**
     * The default is one decimal, so 63.456 is written as "63.5".
     */
    private fun num(v: Double, decimals: Int = 1): String =
        if (v.isNaN() || v.isInfinite()) "" else String.format(Locale.ROOT, "%.${decimals}f", v)
}
