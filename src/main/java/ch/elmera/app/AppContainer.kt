/*
 * Builds the app's shared objects once and wires them together. One supervisor scope on the
 * default dispatcher runs every long-lived flow. The database, repositories and stores are built
 * on that scope and on each other. The active calibration follows the chosen microphone: each new
 * resolution switches to the newest calibration row for this phone's capture source and that
 * microphone's key, and calibrationStatus is derived from it. Property initializers run top to
 * bottom, so anything a later property reads must stay declared above it.
 */
package ch.elmera.app

import ch.elmera.app.audio.AudioSourceSelector
import ch.elmera.app.audio.Microphones
import ch.elmera.app.data.AppDatabase
import ch.elmera.app.data.CalibrationEntity
import ch.elmera.app.data.CalibrationRepository
import ch.elmera.app.data.MeasurementRepository
import ch.elmera.app.data.NoiseFloorStore
import ch.elmera.app.data.Recalibrator
import ch.elmera.app.data.SettingsStore
import ch.elmera.app.service.LiveState
import ch.elmera.app.ui.CalibrationStatus
import ch.elmera.app.ui.LocateState
import ch.elmera.app.update.UpdateReminder
import ch.elmera.app.upload.UploadModule
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/** The app's object graph, built once in [ElmeRaApp.onCreate]. */
@OptIn(ExperimentalCoroutinesApi::class)
class AppContainer(app: ElmeRaApp) {
    /**
     * With a SupervisorJob, one failed child coroutine does not cancel the app's other flows.
     */
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Starts at an empty LiveState. Any holder of the container can read it and publish to it.
     */
    val live = MutableStateFlow(LiveState())
    /**
     * Opening the database happens during construction, before any repository below is built on
     * it.
     */
    val database = AppDatabase.build(app)
    val calibrations = CalibrationRepository(database.calibrations())
    val measurements = MeasurementRepository(database.measurements())
    val settings = SettingsStore(app)
    /**
     * Gets the app scope, so its work lives as long as the app.
     */
    val microphones = Microphones(app, appScope)
    val recalibrator = Recalibrator(database, appScope)
    /**
     * Reads through both the database and the calibration repository.
     */
    val upload = UploadModule(app, database, calibrations)
    val updateReminder = UpdateReminder(app)
    /**
     * Starts idle until something publishes a locate state.
     */
    val shareLocate = MutableStateFlow<LocateState>(LocateState.Idle)

    /** The capture source of this phone; calibrations and the noise floor are kept per source. */
    val audioSource: String = AudioSourceSelector.select(app)

    /** The calibration in force for the chosen microphone. */
    val activeCalibration: StateFlow<CalibrationEntity?> = microphones.resolution
        .flatMapLatest { calibrations.activeFlow(audioSource, it.key) }
        .stateIn(appScope, SharingStarted.Eagerly, null)

    /**
     * Re-maps each active calibration through CalibrationStatus.of. NotCalibrated is only the
     * value shown before the first mapping has run.
     */
    val calibrationStatus: StateFlow<CalibrationStatus> = activeCalibration
        .map(CalibrationStatus::of)
        .stateIn(appScope, SharingStarted.Eagerly, CalibrationStatus.NotCalibrated)

    /** The floor counts built-in minutes only, so it takes the built-in microphone's calibration. */
    val noiseFloor = NoiseFloorStore(
        database.measurements(), calibrations.activeFlow(audioSource), audioSource, appScope,
    )
}
