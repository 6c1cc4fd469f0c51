/*
 * Shows a settings card for picking which microphone input the app measures with. MicrophoneCard
 * reads the available inputs, the current choice and the live measurement state from the app
 * container. It turns the inputs and the choice into rows through MicChoice.rows and hands them,
 * with the running flag, to MicrophoneCardContent. That composable only draws: one radio row per
 * entry, plus hint lines. A tap goes back through onChoose to container.microphones.choose.
 */
package ch.elmera.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import ch.elmera.app.container
import ch.elmera.app.audio.MicChoice

/**
 * "Mikrofon"-Karte: Auswahl, welches Eingabegerät die App nutzt.
 */
@Composable
fun MicrophoneCard() {
    // The container comes from the current Context, so the card needs a Context that carries it.
    val container = LocalContext.current.container
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so no
    // collection runs in the background.
    val inputs by container.microphones.inputs.collectAsStateWithLifecycle()
    val chosen by container.microphones.chosen.collectAsStateWithLifecycle()
    val live by container.live.collectAsStateWithLifecycle()
    // Rows are rebuilt from chosen and inputs on every recomposition, so a change to either one
    // updates the list.
    MicrophoneCardContent(
        rows = MicChoice.rows(chosen, inputs),
        running = live.running,
        onChoose = { container.microphones.choose(it) },
    )
}

/**
 * Holds no state of its own; everything comes from the parameters, and taps leave only through
 * onChoose.
 */
@Composable
fun MicrophoneCardContent(
    rows: List<MicChoice.Row>,
    running: Boolean,
    onChoose: (MicChoice.Option) -> Unit,
) {
    SectionCard(MicrophoneTexts.TITLE) {
        Text(text = MicrophoneTexts.INTRO, style = MaterialTheme.typography.bodySmall)
        Column {
            for (row in rows) {
                // The whole row is the click target; when row.selectable is false, clicks are
                // ignored and onChoose is never called for that row.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .selectable(
                            selected = row.selected,
                            enabled = row.selectable,
                            role = Role.RadioButton,
                            onClick = { onChoose(row.option) },
                        ),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // onClick is null so the button does not take clicks itself; the row's
                    // selectable handles them as one target.
                    RadioButton(
                        selected = row.selected,
                        onClick = null,
                        enabled = row.selectable,
                    )
                    // A note is appended after " · ", e.g. label "Headset" with note "nicht
                    // nutzbar" becomes "Headset · nicht nutzbar"; a null note adds nothing.
                    Text(
                        text = row.option.label + (row.note?.let { " · $it" } ?: ""),
                        color = if (row.selectable) {
                            MaterialTheme.colorScheme.onSurface
                        } else {
                            MaterialTheme.colorScheme.onSurfaceVariant
                        },
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }
        // Die Bluetooth-Regel im Klartext, sobald ein Eintrag nicht nutzbar ist.
        if (rows.any { it.note == "nicht nutzbar" }) {
            // Shown only when some row's note is exactly "nicht nutzbar"; other note texts do not
            // trigger it.
            Text(text = MicrophoneTexts.UNUSABLE, style = MaterialTheme.typography.bodySmall)
        }
        // Die Wahl greift sofort, auch während einer laufenden Messung.
        if (running) {
            // Appears only while live.running is true.
            Text(text = MicrophoneTexts.WHILE_MEASURING, style = MaterialTheme.typography.bodySmall)
        }
    }
}
