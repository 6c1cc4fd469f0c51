/*
 * Runs short calibration measurements: a MeasurementEngine without offset feeds valid tick levels
 * into a list until seconds × 8 ticks are collected, then finish averages them on power and puts a
 * result into CalUiState. Saving turns a result or a manual value into a CalibrationEntity for the
 * current source and microphone and reports the change against the previous offset. AdvancedScreen
 * collects the view model's and the container's flows and fills a LazyColumn whose items are
 * listed by buildCalibrateList. AssistantCard shows the assistant results and routes each save
 * through a SaveConfirmation dialog. A calibration cannot start while the service is measuring.
 */
package ch.elmera.app.ui

import android.app.Application
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.compose.viewModel
import ch.elmera.app.AppContainer
import ch.elmera.app.audio.MicCapture
import ch.elmera.app.container
import ch.elmera.app.data.AppSettings
import ch.elmera.app.data.CalibrationEntity
import ch.elmera.app.service.LiveState
import ch.elmera.dsp.EngineConfig
import ch.elmera.dsp.Iso
import ch.elmera.dsp.LafTick
import ch.elmera.dsp.MeasurementEngine
import ch.elmera.dsp.calibration.CalibrationResult
import ch.elmera.dsp.calibration.EventFloor
import ch.elmera.dsp.dbToPower
import java.io.File
import java.time.ZoneId
import kotlin.math.log10
import kotlin.math.roundToInt
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The calibration of the chosen microphone: the assistants (a reference meter over 30 s, an
 * acoustic calibrator at its nominal level, the phone's noise floor) measure raw levels through
 * the engine; manual entry, reset, history and its export.
 */
class CalibrationViewModel(app: Application) : AndroidViewModel(app) {
    private val container = app.container
    val source: String get() = container.audioSource
    val deviceModel: String get() = container.calibrations.deviceModel
    private val _state = MutableStateFlow(CalUiState())
    internal val state: StateFlow<CalUiState> = _state
    /**
     * Collected eagerly, so the history is already filled when the screen first reads it.
     */
    val history: StateFlow<List<CalibrationEntity>> =
        container.calibrations.history().stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val active: StateFlow<CalibrationEntity?> = container.activeCalibration
    private var capture: MicCapture? = null

    /** Measures for the assistant [mode]; the result lands in the [CalUiState]. */
    internal fun start(mode: CalMode) {
        // Only one assistant at a time, and none during a running measurement, which would also
        // use the microphone.
        if (_state.value.running != null || container.live.value.running) return
        val seconds = when (mode) {
            CalMode.REFERENCE -> _state.value.referenceWindowSeconds
            CalMode.CALIBRATOR -> CALIBRATOR_SECONDS
            CalMode.NOISE_FLOOR -> NOISE_FLOOR_SECONDS
        }
        _state.update { it.copy(running = mode, progress = 0f, remainingSeconds = seconds, currentDb = null, message = null) }
        val levels = ArrayList<Double>()
        // 8 ticks per second: the calibrator mode's 10 s means 80 ticks.
        val ticks = seconds * 8
        // This offset only converts raw levels for display and for the noise floor; without a
        // calibrated active entry, the default offset applies.
        val offset = active.value?.takeIf { it.isCalibrated }?.offsetDb ?: ch.elmera.dsp.Acoustics.DEFAULT_CALIBRATION_OFFSET_DB
        // Raw levels (dBFS): the engine runs without an offset.
        val config = EngineConfig(0.0, calibrated = false, calibrationId = null, source = source, eventsEnabled = false)
        val engine = MeasurementEngine(config, null, object : MeasurementEngine.Listener {
            override fun onTick(tick: LafTick) {
                // Invalid ticks are skipped and do not count toward progress; ticks after the
                // target count are ignored.
                if (!tick.valid || levels.size >= ticks) return
                levels += tick.leqDb
                _state.update {
                    it.copy(
                        progress = levels.size.toFloat() / ticks, remainingSeconds = (ticks - levels.size) / 8,
                        currentDb = tick.lafDb + offset,
                    )
                }
                // Runs exactly once, on the tick that reaches the target, with a copy of the list.
                if (levels.size == ticks) viewModelScope.launch { finish(mode, levels.toList(), offset) }
            }
        }, null)
        val mic = container.microphones.resolveNow()
        capture = MicCapture(getApplication(), source, mic.device?.id, { b, n -> engine.process(b, n) }).also {
            try {
                it.start()
            } catch (e: Exception) {
                // If start throws, running is cleared so the assistants can be used again.
                capture = null
                _state.update { s -> s.copy(running = null, message = "Mikrofon nicht verfügbar.") }
            }
        }
    }

    private suspend fun finish(mode: CalMode, levels: List<Double>, offset: Double) {
        // The capture is stopped on the IO dispatcher, off the main thread that viewModelScope
        // runs on.
        withContext(Dispatchers.IO) { capture?.stop() }
        capture = null
        // Energy mean in dBFS: levels of −40 and −30 give 10·log10((1e-4 + 1e-3)/2) ≈ −32.6.
        val raw = 10 * log10(levels.sumOf { it.dbToPower() } / levels.size)
        // Spread of the tick levels around that power mean, in dB; above UNSTEADY_DB it adds a
        // warning.
        val std = sqrt(levels.sumOf { (it - raw) * (it - raw) } / levels.size)
        val warnings = if (std > UNSTEADY_DB) listOf("Pegel schwankte um ${std.roundToInt()} dB") else emptyList()
        // Offset is reference minus raw: a calibrator at 94 dB read as −30 dBFS gives 124 dB.
        // Duration is ticks / 8 seconds.
        fun result(reference: Double) =
            CalibrationResult(reference - raw, raw, reference, std, levels.size / 8.0, warnings = warnings)
        _state.update {
            when (mode) {
                // The meter value is not known yet, so offset and reference stay NaN until
                // saveReference supplies them.
                CalMode.REFERENCE -> it.copy(running = null, referenceResult = result(Double.NaN))
                CalMode.CALIBRATOR -> it.copy(running = null, calibratorResult = result(it.calibratorNominalDb))
                // The floor is shown with the current offset applied: raw −90 dBFS with offset 120
                // gives 30 dB(A).
                CalMode.NOISE_FLOOR -> it.copy(running = null, noiseFloorDb = raw + offset)
            }
        }
    }

    /** The reference meter showed [referenceDb] over the window just measured. */
    internal fun saveReference(referenceDb: Double) {
        val r = _state.value.referenceResult ?: return
        // Both the stored offset and the result copy are recomputed from the typed meter value.
        save("reference_meter", referenceDb - r.measuredRawDb, r.copy(offsetDb = referenceDb - r.measuredRawDb, referenceDb = referenceDb), "")
    }

    internal fun saveCalibrator() {
        val r = _state.value.calibratorResult ?: return
        save("acoustic_calibrator", r.offsetDb, r, "", nominal = _state.value.calibratorNominalDb)
    }

    fun saveManual(offsetDb: Double, note: String) = save("manual", offsetDb, null, note)

    /**
     * before is the active offset for the same source and microphone, read before the insert. E.g.
     * before 120 and new 123 give Adjustment(3.0) in the message.
     */
    private fun save(method: String, offsetDb: Double, r: CalibrationResult?, note: String, nominal: Double? = null) {
        viewModelScope.launch {
            val mic = container.microphones.resolveNow()
            val before = container.calibrations.active(source, mic.key).offsetDb
            val now = System.currentTimeMillis()
            container.calibrations.insert(
                CalibrationEntity(
                    deviceModel = deviceModel, audioSource = source, offsetDb = offsetDb, method = method,
                    createdEpochMs = now, createdIso = Iso.format(now, ZoneId.systemDefault()), notes = note,
                    referenceDb = r?.referenceDb, measuredRawDb = r?.measuredRawDb, stdDevDb = r?.stdDevDb,
                    durationSeconds = r?.durationSeconds, calibratorNominalDb = nominal,
                    toneFrequencyHz = r?.toneFrequencyHz, tonality = r?.tonality,
                    warnings = r?.warnings.orEmpty().joinToString("; "), mic = mic.key, micLabel = mic.label,
                ),
            )
            _state.update {
                it.copy(
                    referenceResult = null, calibratorResult = null,
                    message = CalibrationTexts.saved(EventFloor.Adjustment(offsetDb - before)),
                )
            }
        }
    }

    fun resetToDefault() {
        viewModelScope.launch {
            val mic = container.microphones.resolveNow()
            container.calibrations.reset(source, mic.key, mic.label)
            _state.update { it.copy(message = CalibrationTexts.RESET) }
        }
    }

    suspend fun exportHistory(): File = withContext(Dispatchers.IO) {
        // The export is written to cache/export; exportJson returns the file.
        container.calibrations.exportJson(File(File(getApplication<Application>().cacheDir, "export"), "kalibrierungen.json"))
    }

    fun acknowledgeRecalibration() = container.recalibrator.acknowledge()

    /**
     * The levels collected so far are discarded and finish never runs for this measurement.
     */
    fun cancel() {
        capture?.stop()
        capture = null
        _state.update { it.copy(running = null, progress = 0f) }
    }

    fun clearMessage() = _state.update { it.copy(message = null) }

    /**
     * The microphone is released when the screen's view model goes away.
     */
    override fun onCleared() = cancel()

    private companion object {
        const val CALIBRATOR_SECONDS = 10
        const val NOISE_FLOOR_SECONDS = 30
        const val UNSTEADY_DB = 3.0
    }
}

/** Erweitert: event thresholds, microphone, calibration. */
@Composable
fun AdvancedScreen(onBack: () -> Unit, modifier: Modifier = Modifier, openAtCalibration: Boolean = false) {
    val context = LocalContext.current
    val container = context.container
    val vm: CalibrationViewModel = viewModel()
    val live = container.live.collectAsStateWithLifecycle()
    val history = vm.history.collectAsStateWithLifecycle()
    val active = vm.active.collectAsStateWithLifecycle()
    val state = vm.state.collectAsStateWithLifecycle()
    // Remembered once, so the derived state is not recreated on each recomposition.
    val measuring = remember { measuringState(live) }
    val confirmation = remember { SaveConfirmation() }
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    // True while an assistant runs; it disables manual entry and the history actions.
    val busy = state.value.running != null
    // Index 3 is the calibration banner, after the header, the thresholds and the microphone card.
    LaunchedEffect(openAtCalibration) { if (openAtCalibration) listState.scrollToItem(CALIBRATION_INDEX) }
    LazyColumn(modifier, state = listState) {
        CalibrateListLambda(
            enabled = !live.value.running, onBack = onBack, live = live, container = container, history = history,
            active = active, model = vm, state = state, measuring = measuring, busy = busy,
            onSave = vm::saveReference, confirmation = confirmation, scope = scope, context = context,
        )(this)
    }
    // The dialog exists only while a save waits for confirmation; confirm runs the deferred save.
    confirmation.pending?.let { SaveConfirmDialog(it, confirmation::confirm, confirmation::cancel) }
}

/**
 * derivedStateOf notifies readers only when running changes, not on every live tick.
 */
private fun measuringState(live: State<LiveState>): State<Boolean> = derivedStateOf { live.value.running }

/** The header, the event thresholds and the microphone come before the calibration items. */
private const val CALIBRATION_INDEX = 3

/** The Erweitert list: header, thresholds, microphone, then everything of the calibration. */
internal fun buildCalibrateList(
    enabled: Boolean,
    onBack: () -> Unit,
    live: State<LiveState>,
    container: AppContainer,
    history: State<List<CalibrationEntity>>,
    active: State<CalibrationEntity?>,
    model: CalibrationViewModel,
    state: State<CalUiState>,
    measuring: State<Boolean>,
    busy: Boolean,
    onSave: (Double) -> Unit,
    confirmation: SaveConfirmation,
    scope: CoroutineScope,
    context: Context,
    listScope: LazyListScope,
) = with(listScope) {
    item { AdvancedScreenItemLambda(onBack, live)(this) }
    item { EventSettingsItem(container, container.settings.state.collectAsStateWithLifecycle())(this) }
    item { MicrophoneCard() }
    item { CalibrationBannerItem(container.calibrationStatus.collectAsStateWithLifecycle().value)(this) }
    item {
        ActiveCalibrationSectionItem(
            model, active, container.noiseFloor.limit.collectAsStateWithLifecycle(),
            container.microphones.resolution.collectAsStateWithLifecycle(), live,
        )(this)
    }
    val s = state.value
    // While an assistant runs, its progress item takes the place of the assistant card.
    if (s.running != null) {
        item { with(CalibrationProgressItem(state, model)) { Content() } }
    } else {
        item { AssistantCard(s, enabled, model, onSave, confirmation) }
    }
    // Manual entry is disabled while an assistant runs or the service measures.
    item { AdvancedManualItemLambda(busy || !enabled, model, active, confirmation)(this) }
    item { with(RecalibrationItem(measuring.value, container, active, model, container.recalibrator.state.collectAsStateWithLifecycle())) { Content() } }
    item { HistorySectionItem(scope, context, model, busy, history)(this) }
    // The message item is added last and only when a message exists.
    s.message?.let { msg -> item { MessageSectionItem(msg, model)(this) } }
}

/** The three assistants and, once one has measured, its result. */
@Composable
private fun AssistantCard(
    s: CalUiState,
    enabled: Boolean,
    vm: CalibrationViewModel,
    onSave: (Double) -> Unit,
    confirmation: SaveConfirmation,
) {
    SectionCard("Kalibrieren") {
        Text(CalibrationTexts.PER_MICROPHONE, style = MaterialTheme.typography.bodySmall)
        if (!enabled) Text("Zuerst die Messung stoppen.", style = MaterialTheme.typography.bodySmall)
        s.referenceResult?.let { r ->
            var typed by remember { mutableStateOf("") }
            StatRow("Telefon (roh)", "${Fmt.db(r.measuredRawDb)} dBFS")
            OutlinedTextField(
                typed, { typed = it }, label = { Text("Messgerät zeigte (dB(A))") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            )
            // null for unparsable input, which keeps the button disabled.
            val reference = CalibrationDeviation.parse(typed)
            Button(enabled = reference != null, onClick = {
                val ref = reference ?: return@Button
                confirmation.request(ref - r.measuredRawDb, "reference_meter") { onSave(ref) }
            }) { Text("Übernehmen") }
        }
        s.calibratorResult?.let { r ->
            StatRow("Kalibrator", "${Fmt.db(r.referenceDb)} dB")
            StatRow(CalibrationDeviation.LABEL, CalibrationDeviation.ofOffset(r.offsetDb))
            // Saving the calibrator result only happens through the confirmation.
            Button(onClick = { confirmation.request(r.offsetDb, "acoustic_calibrator") { vm.saveCalibrator() } }) {
                Text("Übernehmen")
            }
        }
        s.noiseFloorDb?.let { StatRow("Grundrauschen des Telefons", "${Fmt.db(it)} dB(A)") }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Disabled while the service measures; a start during a running assistant is ignored
            // by the guard in start.
            OutlinedButton(enabled = enabled, onClick = { vm.start(CalMode.REFERENCE) }) { Text("Messgerät") }
            OutlinedButton(enabled = enabled, onClick = { vm.start(CalMode.CALIBRATOR) }) { Text("Kalibrator") }
            OutlinedButton(enabled = enabled, onClick = { vm.start(CalMode.NOISE_FLOOR) }) { Text("Grundrauschen") }
        }
    }
}

/** Manual entry of the deviation from the standard offset. */
@Composable
fun ManualCard(
    offsetInput: String,
    onOffsetInput: (String) -> Unit,
    note: String,
    onNote: (String) -> Unit,
    busy: Boolean,
    onSave: (offsetDb: Double) -> Unit,
) {
    SectionCard("Von Hand") {
        OutlinedTextField(
            offsetInput, onOffsetInput, label = { Text(CalibrationDeviation.LABEL) },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        )
        OutlinedTextField(note, onNote, label = { Text("Notiz") })
        // null for unparsable input, so Speichern stays disabled.
        val offset = CalibrationDeviation.manualOffset(offsetInput)
        Button(enabled = !busy && offset != null, onClick = { offset?.let(onSave) }) { Text("Speichern") }
    }
}

/** The two thresholds of event detection. */
@Composable
fun EventSettingsCard(
    eventExcessDb: Double,
    eventMinLevelDb: Double,
    onExcessChange: (Double) -> Unit,
    onFloorChange: (Double) -> Unit,
) {
    SectionCard("Lärmspitzen") {
        Text("Über dem Hintergrund: ${Fmt.db(eventExcessDb)} dB", style = MaterialTheme.typography.bodyMedium)
        Slider(
            value = eventExcessDb.toFloat(), onValueChange = { onExcessChange(Math.round(it * 2) / 2.0) },
            valueRange = AppSettings.EVENT_EXCESS_MIN.toFloat()..AppSettings.EVENT_EXCESS_MAX.toFloat(),
        )
        Text("Mindestens: ${Fmt.db(eventMinLevelDb, 0)} dB(A)", style = MaterialTheme.typography.bodyMedium)
        Slider(
            value = eventMinLevelDb.toFloat(), onValueChange = { onFloorChange(Math.round(it).toDouble()) },
            valueRange = AppSettings.EVENT_MIN_LEVEL_MIN.toFloat()..AppSettings.EVENT_MIN_LEVEL_MAX.toFloat(),
        )
    }
}
