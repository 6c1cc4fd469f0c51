package ch.elmera.app.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.AlertDialogDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ch.elmera.app.R

/** Mindesthöhe des Senden-Buttons im Meldung-Dialog. */
val REPORT_SEND_HEIGHT: Dp = 48.dp

/**
 * Senden-Button des Meldung-Dialogs.
 *
 * @param compact schmaler Innenabstand; deaktiviert bleibt der Button in den Primärfarben.
 */
@Composable
fun ReportSendButton(
    onClick: () -> Unit,
    enabled: Boolean,
    compact: Boolean = false,
    modifier: Modifier = Modifier,
) {
    val colorScheme = MaterialTheme.colorScheme
    // Only in compact mode does the disabled button keep the primary colors; otherwise the default
    // disabled colors apply.
    val colors = if (compact) {
        ButtonDefaults.buttonColors(
            disabledContainerColor = colorScheme.primary,
            disabledContentColor = colorScheme.onPrimary,
        )
    } else {
        ButtonDefaults.buttonColors()
    }
    Button(
        onClick = onClick,
        modifier = modifier.heightIn(min = REPORT_SEND_HEIGHT),
        enabled = enabled,
        colors = colors,
        contentPadding = if (compact) {
            // Compact has no icon, so horizontal padding alone is enough.
            PaddingValues(horizontal = 16.dp)
        } else {
            ButtonDefaults.ButtonWithIconContentPadding
        },
    ) {
        if (compact) {
            Text(stringResource(R.string.report_publish))
        } else {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.Send,
                contentDescription = null,
            )
            Text(
                text = stringResource(R.string.report_publish),
                modifier = Modifier.padding(start = 8.dp),
            )
        }
    }
}

/** Misst zuerst den Inhalt ohne Kreis, berechnet daraus die Kreisgröße und setzt dann den eigentlichen Inhalt. */
@Composable
private fun ReportFitDisc(
    discScroll: ScrollState,
    modifier: Modifier,
    sections: @Composable ColumnScope.(compact: Dp, scrollRest: Boolean) -> Unit,
) {
    // Two passes: first the sections are measured without a disc to learn how much height they
    // need. The disc is sized from that, and only the second pass is placed.
    SubcomposeLayout(modifier) { constraints ->
        val looseW = Constraints(maxWidth = constraints.maxWidth)

        // Höhe des Inhalts ohne Kreis messen
        val restMeasureHeight: Int = subcompose("measure") {
            Column {
                // Dp.Unspecified and false give the size-free variant. Its height is the rest that
                // the disc must leave room for.
                sections(Dp.Unspecified, false)
            }
        }.maxOfOrNull { item ->
            item.measure(looseW).height
        } ?: 0

        // Without a height bound the available height is infinite and reportDiscDp receives
        // Float.POSITIVE_INFINITY.
        val availDp = if (constraints.hasBoundedHeight) {
            constraints.maxHeight.toDp().value
        } else {
            Float.POSITIVE_INFINITY
        }

        val disc = reportDiscDp(
            availableDp = availDp,
            restDp = restMeasureHeight.toDp().value,
        )
        val discDp = disc.dp

        val discMeasure = subcompose("content") {
            // The real pass scrolls with discScroll, so content taller than maxHeight stays
            // reachable.
            Column(Modifier.verticalScroll(discScroll)) {
                sections(discDp, true)
            }
        }

        val placeables = discMeasure.map { item ->
            item.measure(constraints)
        }

        // With no placeables the layout falls back to the minimum size of the constraints.
        val width = placeables.maxOfOrNull { it.width } ?: constraints.minWidth
        val height = placeables.maxOfOrNull { it.height } ?: constraints.minHeight

        layout(width, height) {
            // All children share the origin and overlap; normally there is just the one Column.
            placeables.forEach { it.place(0, 0) }
        }
    }
}

/** Dialogfläche im Stil von AlertDialog für die Meldung. */
@Composable
fun ReportDialogLayout(
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    Surface(
        modifier = modifier,
        shape = AlertDialogDefaults.shape,
        color = AlertDialogDefaults.containerColor,
        tonalElevation = AlertDialogDefaults.TonalElevation,
    ) {
        Column {
            content()
            // Cancel always sits below the content.
            TextButton(onClick = onCancel) {
                Text(stringResource(android.R.string.cancel))
            }
        }
    }
}
