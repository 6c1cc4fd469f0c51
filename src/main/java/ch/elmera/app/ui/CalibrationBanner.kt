/*
 * Shows the calibration state as a rounded, full-width banner. bannerColors maps the status to
 * three theme colors. Whether onClick is set decides the click target, the trailing chevron and
 * the text pointer, and CalibrationBannerTexts supplies both the visible and the spoken wording.
 * In the non-calibrated state the pointer is part of the text, and only that pointer is re-styled
 * in bold.
 */
package ch.elmera.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp

/**
 * Kalibrierungs-Banner mit zwei Zuständen: kalibriert (mit Abweichungstext) und nicht
 * kalibriert ("Richtwerte ±5 dB"). Ohne Klickziel ein reiner Hinweis ohne Knopf, Chevron
 * und Klickfläche. Farben aus MaterialTheme, keine Hex-Werte im Widget.
 */

internal fun bannerColors(status: CalibrationStatus, cs: ColorScheme): BannerColors =
    when (status) {
        is CalibrationStatus.Calibrated -> BannerColors(cs.tertiaryContainer, cs.onTertiaryContainer, cs.tertiary)
        // The when has no else branch, so every new CalibrationStatus subtype needs its own branch
        // here before this compiles.
        CalibrationStatus.NotCalibrated -> BannerColors(cs.errorContainer, cs.onErrorContainer, cs.error)
    }

/**
 * Applied through heightIn as a lower bound only, so wrapped text can still make the banner
 * taller.
 */
val BANNER_MIN_HEIGHT = 48.dp

/**
 * @param onClick Klickziel des Banners; `null` macht den Banner zum reinen Hinweis —
 * dann fehlen Zeiger, Chevron und Klickfläche vollständig.
 */
@Composable
fun CalibrationBanner(
    status: CalibrationStatus,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
) {
    val colors = bannerColors(status, MaterialTheme.colorScheme)
    // Passed to the text builder, which appends "Kalibrieren ›" only for NotCalibrated. Calibrated
    // banners signal clickability with the chevron instead.
    val pointer = onClick != null
    // Chevron nur beim klickbaren Banner im kalibrierten Zustand.
    val hasChevron = pointer && status is CalibrationStatus.Calibrated
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = SCREEN_GUTTER),
        shape = RoundedCornerShape(12.dp),
        color = colors.container,
        contentColor = colors.content,
    ) {
        // clickable comes before padding, so the padded area also reacts to taps. The end padding
        // shrinks to 6 dp when the chevron closes the row.
        Row(
            modifier = Modifier
                .then(
                    if (onClick != null) Modifier.clickable(
                        role = Role.Button,
                        onClickLabel = CalibrationBannerTexts.OPEN_LABEL,
                        onClick = onClick,
                    ) else Modifier,
                )
                .semantics(mergeDescendants = true) {
                    // Merged semantics replace the children's text with the spoken form, which is
                    // built with pointer = false. The action is announced through OPEN_LABEL
                    // instead of the visible pointer.
                    contentDescription = CalibrationBannerTexts.spoken(status)
                }
                .heightIn(min = BANNER_MIN_HEIGHT)
                .padding(
                    start = 12.dp,
                    top = 10.dp,
                    end = if (hasChevron) 6.dp else 12.dp,
                    bottom = 10.dp,
                ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Decorative only; the merged row description already names the state.
            Icon(
                imageVector = if (status is CalibrationStatus.Calibrated) Icons.Filled.CheckCircle
                    else Icons.Filled.Warning,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = colors.icon,
            )
            Spacer(Modifier.width(10.dp))
            // weight(1f) gives the text all remaining width, which keeps the chevron at the end
            // edge.
            Text(
                text = buildAnnotatedString {
                    val line = CalibrationBannerTexts.text(status, pointer)
                    // For a clickable NotCalibrated banner, the line is the hint, a space, then
                    // the pointer. Example: "…(± 5 dB). Kalibrieren ›" splits into a regular "…(±
                    // 5 dB). " and a bold "Kalibrieren ›".
                    if (pointer && status == CalibrationStatus.NotCalibrated) {
                        // Der Zeiger "Kalibrieren ›" trägt Semibold;
                        // die übrige Zeile bleibt Regular.
                        val lead = "Kalibrieren\u00a0\u203a"
                        // Strips the pointer from the end. The space before it remains in the
                        // regular part.
                        append(line.removeSuffix(lead))
                        withStyle(SpanStyle(fontWeight = FontWeight.SemiBold)) { append(lead) }
                    } else {
                        append(line)
                    }
                },
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyMedium,
            )
            // The chevron and the text pointer never appear together: the chevron needs
            // Calibrated, and the text pointer needs NotCalibrated.
            if (hasChevron) {
                Spacer(Modifier.width(2.dp))
                Icon(
                    Icons.AutoMirrored.Filled.KeyboardArrowRight,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                )
            }
        }
    }
}
