/*
 * Shows a card for adjusting older measurements to the active calibration profile, offered only
 * when that profile is calibrated. A target built from the profile's id and offset plus the view
 * model's source, together with the mic name, drives a flow of pending and off-base counts from
 * the container's recalibrator. Those counts pick the status text and decide whether the adjust
 * button appears. Confirming the dialog starts the recalibrator with the same target and mic, and
 * its state is rendered by RecalibrationStatus.
 */
package ch.elmera.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ch.elmera.app.AppContainer
import ch.elmera.app.data.CalibrationEntity
import ch.elmera.app.data.Recalibrator
import ch.elmera.dsp.calibration.Recalibration
import kotlinx.coroutines.flow.flowOf

/** Recálculo de mediciones viejas con el perfil activo calibrado. */
internal class RecalibrationItem(
    private val measuring: Boolean,
    private val container: AppContainer,
    private val active: State<CalibrationEntity?>,
    private val vm: CalibrationViewModel,
    private val recal: State<Recalibrator.State>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // A missing or uncalibrated profile gives a null entity and so a null target, which hides
        // the text and the button.
        val entity = active.value?.takeIf { it.isCalibrated }
        val target = entity?.let {
            Recalibration.Target(it.id, it.offsetDb, vm.source)
        }
        val mic = entity?.mic ?: "builtin"
        // Keyed on target and mic, so the counts flow is rebuilt only when they change. With no
        // target, a single 0 to 0 pair is emitted, and 0 to 0 also shows until the first emission.
        val counts = remember(target, mic) {
            target?.let { container.recalibrator.counts(it, mic) }
                ?: flowOf(0 to 0)
        }.collectAsStateWithLifecycle(initialValue = 0 to 0)
        val (pending, offBase) = counts.value
        val runningRecal = recal.value is Recalibrator.State.Running
        var confirm by remember { mutableStateOf(false) }
        SectionCard("Alte Messungen anpassen") {
            if (target != null && recal.value is Recalibrator.State.Idle) {
                Text(
                    when {
                        // This case is checked first, so once nothing is left, no stop hint
                        // appears even while measuring.
                        pending + offBase == 0 -> "Alle Messungen sind schon angepasst."
                        measuring -> "Zuerst die Messung stoppen."
                        else -> "${CalibrationTexts.minutes(pending)} noch nicht angepasst."
                    },
                    style = MaterialTheme.typography.bodySmall,
                )
                // For example, pending 0 and offBase 3 still show the button, while the text
                // reports minutes(0).
                if (pending + offBase > 0) {
                    Button(
                        onClick = { confirm = true },
                        enabled = !measuring && !runningRecal,
                    ) { Text("Messungen anpassen") }
                }
            }
            RecalibrationStatus(recal.value, onAcknowledge = vm::acknowledgeRecalibration)
        }
        // The dialog needs a non-null target, and both confirm and dismiss clear the flag.
        if (confirm && target != null) {
            RecalibrationDialog(
                minutes = pending,
                measuring = measuring,
                onConfirm = {
                    confirm = false
                    container.recalibrator.start(target, mic)
                },
                onDismiss = { confirm = false },
            )
        }
    }
}
