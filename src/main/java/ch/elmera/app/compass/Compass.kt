package ch.elmera.app.compass

import android.content.Context
import androidx.compose.ui.geometry.Offset
import ch.elmera.app.ui.ReportMapTiles
import kotlin.math.cos
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

/**
 * Android orientation sensors → a smoothed, display-rotation-corrected heading.
 *
 * Uses the fused rotation-vector sensor when present, else builds the orientation from the
 * accelerometer and magnetometer. Without either source the compass is not [available].
 */
class Compass(
    context: Context,
    /** Current display rotation (Surface.ROTATION_*), read at event time so it stays live. */
    private val displayRotation: () -> Int,
    /** Emits a smoothed heading (deg) plus a [SensorManager] accuracy status. */
    private val onReading: (bearingDeg: Double, status: Int) -> Unit,
) {
    /**
     * The cast is nullable, so a missing sensor service leaves every sensor null and the compass
     * unavailable instead of throwing.
     */
    private val sm = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager?

    private val rotationVector = sm?.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
    private val accelerometer = sm?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
    private val magnetometer = sm?.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)

    /** Need an orientation source: the fused rotation vector, or accel+mag to build it. */
    val available: Boolean
        get() = available(rotationVector != null, accelerometer != null, magnetometer != null)

    /**
     * Shared by both orientation paths and overwritten in place on every reading.
     */
    private val r = FloatArray(9) // rotation matrix, device → Earth (Y N, Z up)

    // Per-sensor fallback state, used only when no fused rotation-vector sensor exists.
    private val gravity = FloatArray(3)
    private val geomagnetic = FloatArray(3)
    /**
     * The fallback waits until both vectors have arrived at least once before building r.
     */
    private var haveGravity = false
    private var haveGeomagnetic = false

    /**
     * Null makes the next publish choose the hold without hysteresis.
     */
    private var hold: CompassMath.Hold? = null
    /**
     * Null seeds the smoother with the next raw bearing.
     */
    private var smoothed: Double? = null
    private var running = false

    // Latest per-source accuracy, -1 until reported, so the UI can flag a poor magnetometer.
    private var magStatus: Int = -1
    private var rvStatus: Int = -1

    /** The magnetometer's accuracy once reported, else the rotation vector's. */
    private fun status(): Int =
        if (magnetometer != null && magStatus >= 0) magStatus else rvStatus

    private val listener = object : SensorEventListener {
        override fun onSensorChanged(e: SensorEvent) {
            when (e.sensor.type) {
                Sensor.TYPE_ROTATION_VECTOR -> {
                    rvStatus = e.accuracy
                    SensorManager.getRotationMatrixFromVector(r, e.values)
                    publish()
                }
                Sensor.TYPE_ACCELEROMETER -> {
                    System.arraycopy(e.values, 0, gravity, 0, 3)
                    haveGravity = true
                    if (rotationVector == null) fused()
                }
                Sensor.TYPE_MAGNETIC_FIELD -> {
                    magStatus = e.accuracy
                    System.arraycopy(e.values, 0, geomagnetic, 0, 3)
                    haveGeomagnetic = true
                    // With a rotation vector present the magnetometer is registered only for its
                    // accuracy, so its events must not publish a second heading.
                    if (rotationVector == null) fused()
                }
            }
        }
        override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
            when (sensor.type) {
                Sensor.TYPE_ROTATION_VECTOR -> rvStatus = accuracy
                Sensor.TYPE_MAGNETIC_FIELD -> magStatus = accuracy
            }
        }
    }

    /**
     * getRotationMatrix returns false when it cannot build a matrix from the inputs; that reading
     * is then dropped.
     */
    private fun fused() {
        if (haveGravity && haveGeomagnetic &&
            SensorManager.getRotationMatrix(r, null, gravity, geomagnetic)
        ) publish()
    }

    private fun publish() {
        val rot = displayRotation()
        // The hold is updated even when the bearing below comes out null.
        val current = CompassMath.hold(r, rot, hold)
        hold = current
        // A vertical aiming axis yields no bearing; the smoothed value is left untouched.
        val raw = CompassMath.bearing(r, rot, current) ?: return
        val next = CompassMath.smooth(smoothed, raw, SMOOTHING)
        smoothed = next
        onReading(next, status())
    }

    fun start() {
        // Repeated calls are no-ops, and an unavailable compass never registers anything.
        if (sm == null || running || !available) return
        running = true
        if (rotationVector != null) {
            sm.registerListener(listener, rotationVector, SensorManager.SENSOR_DELAY_UI)
            // The magnetometer rides along so its accuracy can be reported.
            if (magnetometer != null) {
                sm.registerListener(listener, magnetometer, SensorManager.SENSOR_DELAY_UI)
            }
        } else {
            // Fallback: build the orientation ourselves from accel + mag (fused() publishes).
            sm.registerListener(listener, accelerometer, SensorManager.SENSOR_DELAY_UI)
            // Reached only without a rotation vector, where available guarantees both sensors
            // exist.
            sm.registerListener(listener, magnetometer, SensorManager.SENSOR_DELAY_UI)
        }
    }

    fun stop() {
        if (!running) return
        running = false
        sm?.unregisterListener(listener)
        // Reset so the next start re-picks the hold freshly, reseeds smoothing and waits for new
        // accel+mag samples.
        hold = null
        smoothed = null
        haveGravity = false
        haveGeomagnetic = false
    }

    companion object {
        /** Heading low-pass factor: lower = smoother/steadier, higher = snappier. Angle-wrap safe. */
        const val SMOOTHING = 0.2

        /** Pure availability rule, kept testable: the fused-vector path, or the
         *  accelerometer+magnetometer fallback used to build it. */
        fun available(rotationVector: Boolean, accelerometer: Boolean, magnetometer: Boolean): Boolean =
            rotationVector || (accelerometer && magnetometer)

        /**
         * The lat/lon under [position] on the direction disc: the disc shows [ReportMapTiles.VIEW_M]
         * across its width, centred on the origin and turned by heading plus declination; null
         * without an origin.
         */
        fun viewToFraction(
            position: Offset,
            widthPx: Float,
            heightPx: Float,
            headingDeg: Double,
            declination: Double,
            originLat: Double?,
            originLon: Double?,
        ): Pair<Double, Double>? {
            if (originLat == null || originLon == null || widthPx <= 0f) return null
            val (east, south) = ReportMapTiles.screenDragToMapOffset(
                (position.x - widthPx / 2).toDouble(), (position.y - heightPx / 2).toDouble(), -(headingDeg + declination),
            )
            val metresPerPx = ReportMapTiles.VIEW_M / widthPx
            val lat = originLat - south * metresPerPx / METRES_PER_DEGREE
            val lon = originLon + east * metresPerPx / (METRES_PER_DEGREE * cos(Math.toRadians(originLat)))
            return lat to lon
        }

        private const val METRES_PER_DEGREE = 111_320.0
    }
}
