package ch.elmera.dsp

/**
 * Ein LAF-Takt: [endSample] ist der absolute Sample-Index am Ende des Takts, [epochMs] die
 * zugehörige Wanduhrzeit.
 */
data class LafTick(
    val endSample: Long,
    val epochMs: Long,
    val lafDb: Double,
    val lafMaxDb: Double,
    val leqDb: Double,
    val valid: Boolean = true,
)
