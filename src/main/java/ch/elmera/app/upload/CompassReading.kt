package ch.elmera.app.upload

/**
 * CompassReading — a magnetic azimuth + the sensor's accuracy status.
 */
data class CompassReading(
    val magneticDeg: Double,
    /** SensorManager SENSOR_STATUS_* accuracy value. */
    val sensorStatus: Int,
) {
    /** Resolve to a ReportDirection, given the declination if one is known. */
    fun toDirection(declinationDeg: Double?): ReportDirection? =
        ReportDirection.of(magneticDeg, declinationDeg, sensorStatus)
}
