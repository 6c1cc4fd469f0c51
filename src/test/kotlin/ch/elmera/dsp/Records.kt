/*
 * Builds MinuteRecord and NoiseEvent values for tests from one or two levels and derives the rest.
 * A minute has LAFmax = LAeq + 10, L1 = LAeq + 8, L50 = LAeq − 1, LAFmin = L90 − 1, local floor =
 * L90 and valid seconds = 60 × coverage. So minute() gives 55, 65, 63, 54, 49, 50 and 60 s. In
 * both builders, calibrated is true exactly when a calibrationId is given.
 */
package ch.elmera.dsp

/** Test records with the given levels; everything else at plain defaults. */
fun minute(
    startMs: Long = 0L,
    laeq: Double = 55.0,
    l90: Double = 50.0,
    l10: Double = 58.0,
    offset: Double = 100.0,
    source: String = "UNPROCESSED",
    coverage: Double = 1.0,
    calibrationId: Long? = null,
    shares: Map<String, Double> = emptyMap(),
) = MinuteRecord(
    startEpochMs = startMs, startIso = Iso.format(startMs, java.time.ZoneOffset.UTC), durationSeconds = 60.0,
    laeqDb = laeq, lafMaxDb = laeq + 10, lafMinDb = l90 - 1, l1Db = laeq + 8, l10Db = l10, l50Db = laeq - 1, l90Db = l90,
    categoryShares = shares, calibrationId = calibrationId, calibrationOffsetDb = offset, audioSource = source,
    calibrated = calibrationId != null, validSeconds = 60.0 * coverage, coverage = coverage, localFloorDb = l90,
)

/**
 * Events last 2 s, with SEL = LAFmax + 1, threshold = background + 6.5 and an excess of LAFmax −
 * background in the features, e.g. 75 − 50 = 25. The wind flag is passed through the features.
 */
fun event(
    startMs: Long = 0L,
    lafMax: Double = 75.0,
    background: Double = 50.0,
    category: String? = null,
    wind: Boolean = false,
    calibrationId: Long? = null,
) = NoiseEvent(
    startEpochMs = startMs, startIso = Iso.format(startMs, java.time.ZoneOffset.UTC, millis = true),
    durationSeconds = 2.0, lafMaxDb = lafMax, selDb = lafMax + 1, backgroundDb = background,
    thresholdDb = background + 6.5, dominantCategory = category, audioSource = "UNPROCESSED",
    calibrationId = calibrationId, calibrated = calibrationId != null,
    features = EventFeatures(background, lafMax - background, 0.1, 0.5, 0.0, 3.0, 0.2, 1.0, wind, EventShape.IMPULSE),
)
