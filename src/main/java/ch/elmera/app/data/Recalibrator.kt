/*
 * Rewrites one scope of minutes and events onto a new calibration and publishes its progress as a
 * StateFlow. start moves the state from Idle to Running and launches on the IO dispatcher. Inside
 * one transaction it loads the matching rows, maps them with RecalibrationMapping and writes them
 * back, then ends in Done or Failed. acknowledge returns a finished state to Idle, and counts
 * reports the rows still pending.
 */
package ch.elmera.app.data

import androidx.room.withTransaction
import ch.elmera.dsp.calibration.Recalibration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * Rewrites the stored minutes and events of one audio source and microphone onto a new
 * calibration ([RecalibrationSql.SCOPE]), in one transaction: all rows or none.
 */
class Recalibrator(private val db: AppDatabase, private val scope: CoroutineScope) {
    sealed interface State {
        data object Idle : State

        data class Running(val done: Int, val total: Int) : State {
            /**
             * The check avoids 0/0 before the totals are known; for example, 30 done of 120 gives
             * 0.25.
             */
            val fraction: Float get() = if (total == 0) 0f else done.toFloat() / total
        }

        data class Done(val minutes: Int) : State

        data class Failed(val message: String) : State
    }

    private val _state = MutableStateFlow<State>(State.Idle)
    val state: StateFlow<State> = _state

    /** (minutes, events) not yet on [target]. */
    fun counts(target: Recalibration.Target, mic: String): Flow<Pair<Int, Int>> {
        val dao = db.measurements()
        // combine emits once both counts have emitted, and then again on every later change of
        // either count.
        return combine(
            dao.recalMinuteCount(target.source, mic, target.id),
            dao.recalEventCount(target.source, mic, target.id),
        ) { minutes, events -> minutes to events }
    }

    /** Starts the rewrite unless one is running. */
    fun start(target: Recalibration.Target, mic: String) {
        if (_state.value is State.Running) return
        // This is set before launching, so a second start call made before the coroutine runs is
        // rejected by the check above.
        _state.value = State.Running(0, 0)
        scope.launch(Dispatchers.IO) {
            _state.value = try {
                val dao = db.measurements()
                var minutes = 0
                // If any step throws, the transaction rolls back, no row changes, and the catch
                // below turns the exception into Failed.
                db.withTransaction {
                    val minuteRows = dao.recalMinutes(target.source, mic, target.id)
                    val eventRows = dao.recalEvents(target.source, mic, target.id)
                    val total = minuteRows.size + eventRows.size
                    // The calibration offsets by id are passed to the event mapping only.
                    val offsets = db.calibrations().all().associate { it.id to it.offsetDb }
                    dao.updateMinutes(minuteRows.map { RecalibrationMapping.minute(it, target) })
                    _state.value = State.Running(minuteRows.size, total)
                    dao.updateEvents(eventRows.map { RecalibrationMapping.event(it, offsets, target) })
                    _state.value = State.Running(total, total)
                    // Records the minute count inside the block so Done can report it after the
                    // transaction commits.
                    minutes = minuteRows.size
                }
                State.Done(minutes)
            } catch (e: Exception) {
                // When an exception has no message, its class name is shown instead.
                State.Failed(e.message ?: e.javaClass.simpleName)
            }
        }
    }

    /** Done or Failed seen: back to Idle. */
    fun acknowledge() {
        if (_state.value is State.Done || _state.value is State.Failed) _state.value = State.Idle
    }
}
