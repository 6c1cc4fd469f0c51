/*
 * Builds a newest-first list of measurements, each with its summary, and the chart data for one
 * chosen measurement, all as state flows that stop collecting five seconds after their last
 * subscriber. Data runs in a chain: items merges the repository streams with settings, the running
 * state and the noise floor. Selected picks the item matching selectedId, or else the first item.
 * Window is built from that item's span and the current mode, and data queries minutes and events
 * for that window. Data's transformLatest drops the previous window's queries whenever the window
 * changes. Shift, canShift and show write selectedId, and setMode writes the mode.
 */
package ch.elmera.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import ch.elmera.app.data.EventEntity
import ch.elmera.app.data.MeasurementEntity
import ch.elmera.app.data.MeasurementList
import ch.elmera.app.data.MeasurementRepository
import ch.elmera.app.data.Mappers
import ch.elmera.app.data.MinuteEntity
import ch.elmera.app.edition.EditionClips
import ch.elmera.app.container
import ch.elmera.chart.ChartData
import ch.elmera.chart.RangeMode
import ch.elmera.chart.TimeWindow
import ch.elmera.chart.Windows
import ch.elmera.dsp.MeasurementSummarizer
import ch.elmera.dsp.NoiseFloor
import java.time.ZoneId
import kotlin.math.roundToLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest

/**
 * Publishes a [MeasurementItem] list and a single [ChartData] for the active window.
 */
class HistoryViewModel(app: Application) : AndroidViewModel(app) {
    private val container = app.container
    private val repo: MeasurementRepository = container.measurements
    /**
     * The zone is read once when the view model is created, and windows keeps using it afterwards.
     */
    val zone: ZoneId = ZoneId.systemDefault()
    val windows = Windows(zone)
    val settings = container.settings.state
    /**
     * Only a change to eventMinLevelDb gets through, so editing other settings, such as the
     * highlight category, does not rerun the summaries.
     */
    private val floor = settings.map { it.eventMinLevelDb }.distinctUntilChanged()
    private val running = container.live.map { it.running }.distinctUntilChanged()
    val noiseFloor = container.noiseFloor.limit

    /**
     * Every measurement, newest first, with its summary; computed off the main thread.
     */
    val items: StateFlow<List<MeasurementItem>?> = combine(
        repo.measurementsFlow(), repo.minutesFlow(), repo.eventsFlow(),
        floor, running, noiseFloor,
    ) { args ->
        @Suppress("UNCHECKED_CAST")
        val entities = args[0] as List<MeasurementEntity>
        @Suppress("UNCHECKED_CAST")
        val minuteRows = args[1] as List<MinuteEntity>
        @Suppress("UNCHECKED_CAST")
        val eventRows = args[2] as List<EventEntity>
        // The six-flow combine passes its values as an untyped array, in the order the flows are
        // listed, so each index must match its source.
        val minEventDb = args[3] as Double
        val isRunning = args[4] as Boolean
        // This may be null, and it hides the noiseFloor property inside this block.
        val noiseFloor = args[5] as NoiseFloor.Limit?

        val minutes = minuteRows.map(Mappers::toRecord)
        val events = eventRows.map(Mappers::toEvent)
        // Each minute becomes a start and end pair in milliseconds; for example, a start of 60_000
        // with 59.5 seconds gives an end of 119_500.
        val measurements = MeasurementList.resolve(
            entities,
            minutes.map { it.startEpochMs to (it.startEpochMs + (it.durationSeconds * 1000).roundToLong()) },
            System.currentTimeMillis(), isRunning,
        )

        // Summarise all spans in one pass.
        val summaries = MeasurementSummarizer.summarizeAll(
            measurements.map { it.span }, minutes, events, minEventDb, noiseFloor,
        )
        // Summaries are keyed by span, and getValue below throws if any measurement's span has no
        // summary.
        val byDay = summaries.associateBy { it.span }
        // Reversing makes the first element the newest one, which is the item selected falls back
        // to.
        measurements.reversed().map { measurement ->
            MeasurementItem(measurement, byDay.getValue(measurement.span))
        }
    }
        .flowOn(Dispatchers.Default)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    // `selectedId` null selects the newest item.
    private val selectedId = MutableStateFlow<Long?>(null)
    private val _mode = MutableStateFlow(RangeMode.SPAN)
    val mode: StateFlow<RangeMode> = _mode

    /** The displayed measurement — last picked, or the newest if none matches. */
    val selected: StateFlow<MeasurementItem?> = combine(items, selectedId) { list, id ->
        list?.firstOrNull { id != null && it.measurement.id == id }
            ?: list?.firstOrNull()
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /** The active window, derived from the displayed [selected] item and the mode. */
    val window: StateFlow<TimeWindow?> = combine(selected, _mode) { item, m ->
        item?.let { TimeWindow(m, it.measurement.span.startMs, it.measurement.span.endMs) }
    }.distinctUntilChanged().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /** Data for the active window; re-emits when [EditionClips.version] changes. */
    val data: StateFlow<ChartData?> = window
        .filterNotNull()
        .transformLatest { w ->
            emitAll(combine(
                repo.minutesBetween(w.startMs, w.endMs),
                repo.eventsBetween(w.startMs, w.endMs),
                flowOf(Unit),
                EditionClips.version,
            ) { mins, evs, _, _ ->
                ChartData(w, mins.map(Mappers::toRecord), evs.map(Mappers::toEvent),
                    System.currentTimeMillis(), null, null,
                    EditionClips.clipRefs(getApplication<Application>(), evs))
            })
        }
        // Mapping runs off the main thread.
        .flowOn(Dispatchers.Default)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    fun setMode(mode: RangeMode) { _mode.value = mode }

    /** Steps by [delta] across the measurement list and selects that measurement. */
    fun shift(delta: Int) {
        val list = items.value ?: return
        // The result is -1 when nothing is selected yet or when the selected id no longer appears
        // in the list.
        val cur = list.indexOfFirst { it.measurement.id == selected.value?.measurement?.id }
        if (cur < 0) return
        // The list is newest first, so a positive delta moves toward newer items; for example,
        // from index 0 with a delta of 1 the target is -1, and nothing changes.
        val neighbor = list.getOrNull(cur - delta) ?: return
        selectedId.value = neighbor.measurement.id
    }

    /** Whether [shift] by [delta] would move anywhere. */
    fun canShift(delta: Int): Boolean {
        val list = items.value ?: return false
        val cur = list.indexOfFirst { it.measurement.id == selected.value?.measurement?.id }
        // This uses the same checks as shift, so it returns true exactly when shift would change
        // the selection.
        return cur >= 0 && list.getOrNull(cur - delta) != null
    }

    /** Select a measurement (by id) for the chart to show. */
    fun show(id: Long) {
        // An id missing from the list leaves the newest item on show but is kept, so it is
        // selected once that measurement appears.
        selectedId.value = id
    }

    fun setHighlight(category: String) {
        // Only the highlight category changes here, and floor filters out this update, so items is
        // not recomputed.
        container.settings.update { it.copy(chartHighlightCategory = category) }
    }
}
