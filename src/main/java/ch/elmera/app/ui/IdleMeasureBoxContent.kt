/*
 * Draws the idle measuring screen as one scrolling column that is at least as tall as the
 * viewport, with a logo zone and an action zone separated by weighted spacers. Whether onReport is
 * non-null switches the screen into a report mode: smaller logo and wordmark, a tighter gap, a
 * different tagline, an extra report button, and a tonal instead of filled Start button.
 * LiveState.starting and the calibrating flag gate interaction: starting hides the share status
 * chip and disables the report, Start and Unterwegs buttons, while calibrating disables Start and
 * Unterwegs and adds a helper line. The host-supplied storageNotice and updateLine composables are
 * placed inside the action group, and "Mehr" only writes true into the shared MutableState.
 */
package ch.elmera.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import ch.elmera.app.service.LiveState

/**
 * Content of the idle measure screen inside its BoxWithConstraints: title,
 * optional calibration banner, logo, wordmark, tagline, optional share status
 * chip and the stacked action group with its hints and the "Mehr" button.
 */
internal class IdleMeasureBoxContent(
    private val calibration: CalibrationStatus?,
    private val onReport: (() -> Unit)?,
    private val cs: ColorScheme,
    private val live: LiveState,
    private val shareStatus: ShareStatus?,
    private val onCalibrate: (() -> Unit)?,
    private val onShareStatus: (ShareAction) -> Unit,
    private val calibrating: Boolean,
    private val onStart: () -> Unit,
    private val onUnterwegs: (() -> Unit)?,
    private val storageNotice: @Composable () -> Unit,
    private val updateLine: @Composable () -> Unit,
    private val more: MutableState<Boolean>,
) {
    /**
     * Called like a function inside a BoxWithConstraints; the scope is needed only for maxHeight,
     * which sets the column's minimum height. The constructor values are plain vals read on each
     * composition, so only more can change without a new instance.
     */
    @Composable
    operator fun invoke(box: BoxWithConstraintsScope) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                // At least the viewport's height, so the weighted spacers
                // can push the lower zone toward the bottom edge on tall
                // screens while short screens still scroll.
                .heightIn(min = box.maxHeight),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            ScreenTitle("Messen", modifier = Modifier.align(Alignment.Start))
            // Calibration banner, only while a calibration status is present.
            calibration?.let { CalibrationBanner(it, onClick = onCalibrate) }

            // -- Upper zone: logo ------------------------------------------
            Spacer(Modifier.height(16.dp))
            // Together with the 1.2 weight below the lower zone, leftover height is split 1 : 1.2.
            // For example, with 220dp spare, 100dp go above the logo and 120dp go under the status
            // area. When content outgrows the viewport nothing is left over, both weights collapse
            // to zero and the column scrolls instead.
            Spacer(Modifier.weight(1f))
            // Report mode shrinks the logo to make room for the extra report button and hint in
            // the action group.
            val logoSize = if (onReport != null) IDLE_LOGO_SIZE_REPORTS else IDLE_LOGO_SIZE
            AppLogo(size = logoSize)

            // -- Lower zone: wordmark, tagline, status chip, action group --
            Spacer(Modifier.height(if (onReport != null) 10.dp else 16.dp))
            // The wordmark style follows the same report-mode switch as the logo size and the gap
            // above it.
            Text(
                text = APP_NAME,
                style = if (onReport != null) {
                    MaterialTheme.typography.titleLarge
                } else {
                    MaterialTheme.typography.headlineSmall
                },
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(4.dp))
            Text(
                text = idleTagline(reports = onReport != null),
                style = MaterialTheme.typography.bodyMedium,
                color = cs.onSurfaceVariant,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(horizontal = SCREEN_GUTTER),
            )
            // While a measurement is starting, the chip is left out entirely rather than disabled,
            // so its action cannot be triggered.
            if (!live.starting) {
                // Yields null both when there is no status and when showOnIdle rejects it. The
                // spacer sits inside the check so no empty 20dp gap remains.
                val visibleStatus = shareStatus?.takeIf(::showOnIdle)
                if (visibleStatus != null) {
                    Spacer(Modifier.height(20.dp))
                    StatusChip(
                        visibleStatus,
                        onAction = onShareStatus,
                        modifier = Modifier.padding(horizontal = SCREEN_GUTTER),
                    )
                }
            }
            // The fixed 24dp after the weight keeps a minimum gap above the buttons on short
            // screens, where the weighted spacer is zero.
            Spacer(Modifier.weight(1.2f))
            Spacer(Modifier.height(24.dp))

            // Action group: report, start and Unterwegs buttons, each with
            // its hint line, followed by notices and the "Mehr" button.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        top = 0.dp,
                        start = SCREEN_GUTTER,
                        end = SCREEN_GUTTER,
                        bottom = 8.dp,
                    ),
                horizontalAlignment = Alignment.Start,
            ) {
                // onReport is a private val, so the null check smart-casts it for onTap below.
                if (onReport != null) {
                    // Only starting disables this button; unlike Start, it stays usable during
                    // calibration.
                    BigReportButton(
                        onTap = onReport,
                        enabled = !live.starting,
                    )
                    Spacer(Modifier.height(STACK_HINT_GAP))
                    StackHint(REPORT_HINT)
                    Spacer(Modifier.height(STACK_GROUP_GAP))
                }

                // Start and Unterwegs are disabled while a measurement is
                // starting or a calibration is running. Start is a filled
                // tonal button when the report button is shown above it,
                // otherwise a filled button; Unterwegs is outlined.
                val startEnabled = !live.starting && !calibrating
                // One content lambda is shared by both button variants, so the icon, spacing and
                // label stay identical whichever button type is chosen. The icon has no content
                // description because the "Start" text beside it already labels the button.
                val startButton: @Composable RowScope.() -> Unit = {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            Icons.Filled.Mic,
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                        )
                        Spacer(Modifier.width(8.dp))
                        Text("Start", style = MaterialTheme.typography.titleMedium)
                    }
                }
                if (onReport != null) {
                    FilledTonalButton(
                        onClick = onStart,
                        enabled = startEnabled,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(STACK_BUTTON_HEIGHT),
                        content = startButton,
                    )
                } else {
                    Button(
                        onClick = onStart,
                        enabled = startEnabled,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(STACK_BUTTON_HEIGHT),
                        content = startButton,
                    )
                }
                Spacer(Modifier.height(STACK_HINT_GAP))
                StackHint(START_HINT)
                // The Unterwegs entry with its hint is shown only when a callback is supplied, and
                // it uses the same enabled rule as Start.
                onUnterwegs?.let {
                    Spacer(Modifier.height(STACK_GROUP_GAP))
                    OutlinedButton(
                        onClick = it,
                        enabled = startEnabled,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(STACK_BUTTON_HEIGHT),
                        content = { Text("Unterwegs") },
                    )
                    Spacer(Modifier.height(STACK_HINT_GAP))
                    StackHint(UNTERWEGS_HINT)
                }
                // Only calibration gets an explanation; a disabled state caused by starting shows
                // no helper line.
                if (calibrating) {
                    HelperText(
                        "Erst nach dem Kalibrieren möglich.",
                        modifier = Modifier.padding(top = 4.dp),
                    )
                }
                // Slot always invoked; whatever it emits sits between the hints and the error
                // line.
                storageNotice()
                // Shown whenever LiveState carries an error, independent of starting or
                // calibrating, in the theme's error color.
                live.error?.let {
                    Text(
                        it,
                        color = cs.error,
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.padding(top = 8.dp),
                    )
                }

                // Slot placed after any error text and before the "Mehr" button.
                updateLine()

                // Opens the "Mehr" sheet.
                Spacer(Modifier.height(8.dp))
                // Only sets the flag to true; closing the sheet is left to whoever observes more.
                // The button is centred even though the action column aligns its children to the
                // start.
                TextButton(
                    onClick = { more.value = true },
                    contentPadding = ButtonDefaults.TextButtonWithIconContentPadding,
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                    content = { Text("Mehr") },
                )
            }
        }
    }
}
