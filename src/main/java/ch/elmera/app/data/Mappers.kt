/*
 * Converts in both directions between the engine's minute and event records and their database
 * rows. A NaN level is stored as NULL and comes back as NaN. Category shares are stored as a JSON
 * object, and top labels as a JSON array of label and score objects. Optional groups are rebuilt
 * on reading: a minute's original levels when it carries a recalibration id, an event's original
 * levels when all three are present, and an event's features when a shape is stored. The
 * entity-building functions set neither id nor mic, so new rows take id 0 and mic "builtin".
 */
package ch.elmera.app.data

import ch.elmera.dsp.EventFeatures
import ch.elmera.dsp.EventLevels
import ch.elmera.dsp.MinuteLevels
import ch.elmera.dsp.MinuteRecord
import ch.elmera.dsp.NoiseEvent
import ch.elmera.dsp.classify.LabelScore
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.float
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * One-to-one mapping between the engine's records and the rows: NaN levels are stored as NULL,
 * shares and labels as JSON. Called both as plain functions and as extensions.
 */
object Mappers {
    /**
     * For example, a NaN laeqDb becomes NULL, while 62.3 stays 62.3.
     */
    private fun Double.orNull(): Double? = takeIf { !it.isNaN() }
    /**
     * The reverse direction: NULL becomes NaN for the engine, which uses doubles that cannot be
     * null.
     */
    private fun Double?.orNaN(): Double = this ?: Double.NaN

    /**
     * Each plain function gets its own JVM name and delegates to the extension of the same type
     * below.
     */
    @JvmName("minuteToEntity")
    fun toEntity(m: MinuteRecord): MinuteEntity = m.toEntity()

    @JvmName("eventToEntity")
    fun toEntity(e: NoiseEvent): EventEntity = e.toEntity()

    @JvmName("minuteToRecord")
    fun toRecord(e: MinuteEntity): MinuteRecord = e.toRecord()

    @JvmName("eventToEvent")
    fun toEvent(e: EventEntity): NoiseEvent = e.toEvent()

    /**
     * An absent origLevels leaves every orig column NULL, and any NaN inside it also becomes NULL.
     * The mic is not set here, so the entity keeps its default.
     */
    fun MinuteRecord.toEntity() = MinuteEntity(
        startEpochMs = startEpochMs, startIso = startIso, durationSeconds = durationSeconds,
        laeqDb = laeqDb.orNull(), lafMaxDb = lafMaxDb.orNull(), lafMinDb = lafMinDb.orNull(),
        l1Db = l1Db.orNull(), l10Db = l10Db.orNull(), l50Db = l50Db.orNull(), l90Db = l90Db.orNull(),
        eventCount = eventCount, dominantCategory = dominantCategory,
        categorySharesJson = buildJsonObject { categoryShares.forEach { (k, v) -> put(k, v) } }.toString(),
        classifierFrames = classifierFrames, calibrationId = calibrationId,
        calibrationOffsetDb = calibrationOffsetDb, audioSource = audioSource, calibrated = calibrated,
        validSeconds = validSeconds, coverage = coverage, clockCorrections = clockCorrections,
        origLaeqDb = origLevels?.laeqDb?.orNull(), origLafMaxDb = origLevels?.lafMaxDb?.orNull(),
        origLafMinDb = origLevels?.lafMinDb?.orNull(), origL1Db = origLevels?.l1Db?.orNull(),
        origL10Db = origLevels?.l10Db?.orNull(), origL50Db = origLevels?.l50Db?.orNull(),
        origL90Db = origLevels?.l90Db?.orNull(),
        recalibratedFromId = recalibratedFromId, recalibrationOffsetDb = recalibrationOffsetDb,
        localFloorDb = localFloorDb.orNull(), windEventCount = windEventCount,
    )

    /**
     * Every share must parse as a JSON number, or the parse throws. An orig column that is NULL in
     * a recalibrated row comes back as NaN.
     */
    fun MinuteEntity.toRecord() = MinuteRecord(
        startEpochMs = startEpochMs, startIso = startIso, durationSeconds = durationSeconds,
        laeqDb = laeqDb.orNaN(), lafMaxDb = lafMaxDb.orNaN(), lafMinDb = lafMinDb.orNaN(),
        l1Db = l1Db.orNaN(), l10Db = l10Db.orNaN(), l50Db = l50Db.orNaN(), l90Db = l90Db.orNaN(),
        eventCount = eventCount, dominantCategory = dominantCategory,
        categoryShares = Json.parseToJsonElement(categorySharesJson).jsonObject
            .mapValues { it.value.jsonPrimitive.double },
        classifierFrames = classifierFrames, calibrationId = calibrationId,
        calibrationOffsetDb = calibrationOffsetDb, audioSource = audioSource, calibrated = calibrated,
        validSeconds = validSeconds, coverage = coverage, clockCorrections = clockCorrections,
        // The originals are written all at once by a recalibration, so one column tells.
        origLevels = if (recalibratedFromId == null) null else MinuteLevels(
            origLaeqDb.orNaN(), origLafMaxDb.orNaN(), origLafMinDb.orNaN(), origL1Db.orNaN(),
            origL10Db.orNaN(), origL50Db.orNaN(), origL90Db.orNaN(),
        ),
        recalibratedFromId = recalibratedFromId, recalibrationOffsetDb = recalibrationOffsetDb,
        localFloorDb = localFloorDb.orNaN(), windEventCount = windEventCount,
    )

    /**
     * The main levels are copied as they are. Only the original levels and the feature values go
     * through orNull. Without features, every feature column and the shape stay NULL.
     */
    fun NoiseEvent.toEntity() = EventEntity(
        startEpochMs = startEpochMs, startIso = startIso, durationSeconds = durationSeconds,
        lafMaxDb = lafMaxDb, selDb = selDb, backgroundDb = backgroundDb, thresholdDb = thresholdDb,
        dominantCategory = dominantCategory, dominantScore = dominantScore,
        topLabelsJson = buildJsonArray {
            // Keeps the order of the labels, so the list reads back in the same order.
            topLabels.forEach { l -> add(buildJsonObject { put("label", l.label); put("score", l.score) }) }
        }.toString(),
        classifierFrames = classifierFrames, calibrationId = calibrationId, audioSource = audioSource,
        calibrated = calibrated, minLevelDb = minLevelDb,
        origLafMaxDb = origLevels?.lafMaxDb, origSelDb = origLevels?.selDb,
        origBackgroundDb = origLevels?.backgroundDb,
        recalibratedFromId = recalibratedFromId, recalibrationOffsetDb = recalibrationOffsetDb,
        localFloorDb = features?.localFloorDb?.orNull(), excessDb = features?.excessDb?.orNull(),
        riseS = features?.riseS?.orNull(), decayS = features?.decayS?.orNull(),
        jaggedness = features?.jaggedness?.orNull(), midBandRiseDb = features?.midBandRiseDb?.orNull(),
        lfShare = features?.lfShare?.orNull(), lfFlutterDb = features?.lfFlutterDb?.orNull(),
        wind = wind, shape = features?.shape,
    )

    /**
     * The original levels are rebuilt only when all three are present. If any one is NULL,
     * origLevels is null.
     */
    fun EventEntity.toEvent() = NoiseEvent(
        startEpochMs = startEpochMs, startIso = startIso, durationSeconds = durationSeconds,
        lafMaxDb = lafMaxDb, selDb = selDb, backgroundDb = backgroundDb, thresholdDb = thresholdDb,
        dominantCategory = dominantCategory, dominantScore = dominantScore,
        topLabels = Json.parseToJsonElement(topLabelsJson).jsonArray.map {
            val o: JsonObject = it.jsonObject
            // getValue throws when either key is missing. The score is read as a float, which is
            // the type LabelScore takes.
            LabelScore(o.getValue("label").jsonPrimitive.content, o.getValue("score").jsonPrimitive.float)
        },
        classifierFrames = classifierFrames, calibrationId = calibrationId, audioSource = audioSource,
        calibrated = calibrated, minLevelDb = minLevelDb,
        origLevels = if (origLafMaxDb == null || origSelDb == null || origBackgroundDb == null) null
        else EventLevels(origLafMaxDb, origSelDb, origBackgroundDb),
        recalibratedFromId = recalibratedFromId, recalibrationOffsetDb = recalibrationOffsetDb,
        // The shape is written with every detected event; rows without it carry no features.
        features = shape?.let {
            // Feature values stored as NULL return as NaN. wind comes from its own column in both
            // places.
            EventFeatures(
                localFloorDb.orNaN(), excessDb.orNaN(), riseS.orNaN(), decayS.orNaN(), jaggedness.orNaN(),
                midBandRiseDb.orNaN(), lfShare.orNaN(), lfFlutterDb.orNaN(), wind, it,
            )
        },
        wind = wind,
    )
}
