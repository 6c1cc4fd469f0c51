package ch.elmera.app.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import ch.elmera.app.location.LocationPolicy
import ch.elmera.app.upload.CellInput
import ch.elmera.app.upload.ReportCategory

import kotlin.math.hypot

/**
 * No fix yet outranks a hand-set position.
 */
internal fun reportFixLine(accuracyM: Int?, moved: Boolean, draggable: Boolean): String? = when {
    accuracyM == null -> "Standort wird gesucht …"
    moved -> "Standort von Hand gesetzt"
    draggable -> "Standort ± $accuracyM m · Karte verschiebbar"
    else -> "Standort ± $accuracyM m"
}

// A hand-set position is only accepted close to the GPS fix.
internal fun reportMovedPlace(fix: LocationPolicy.ReportOutcome.Fix, lat: Double, lon: Double): ReportPlace? {
    // If either position cannot be converted to a cell, no hand-set place is returned.
    val moved = CellInput.fromLatLon(lat, lon, "Standort") as? CellInput.Parsed.Ok ?: return null
    val gps = CellInput.fromLatLon(fix.lat, fix.lon, "Standort") as? CellInput.Parsed.Ok ?: return null
    // Rejects a hand-set point more than 2010 apart from the GPS fix in e/n units; e.g. offsets of
    // 1500 and 1500 give about 2121, so null.
    if (hypot(moved.e - gps.e, moved.n - gps.n) > 2010.0) return null
    // A hand-set place always gets accuracy 15.0, whatever the GPS fix reported.
    return ReportPlace(lat, lon, 15.0, moved.cell)
}

internal fun reportPlace(fix: LocationPolicy.ReportOutcome.Fix, moved: ReportPlace?): ReportPlace =
    moved ?: ReportPlace(fix.lat, fix.lon, fix.accuracyM, fix.cell)

/**
 * Order matters: a Problem fails even before Send is tapped, and before the tap a missing fix
 * still counts as READY. After the tap, a null fix waits.
 */
internal fun reportNext(fix: LocationPolicy.ReportOutcome?, sendTapped: Boolean): ReportNext =
    if (fix is LocationPolicy.ReportOutcome.Problem) ReportNext.FAILED
    else if (!sendTapped) ReportNext.READY
    else if (fix == null) ReportNext.WAIT
    else ReportNext.SEND

/**
 * Send is enabled only before the tap and without a Problem.
 */
internal fun reportSendEnabled(fix: LocationPolicy.ReportOutcome?, sendTapped: Boolean): Boolean =
    reportNext(fix, sendTapped) == ReportNext.READY
@Composable
fun LocationSettingsButton(
    context: Context,
    outcome: LocationPolicy.Outcome,
) {
    // Other outcomes show no button.
    when (outcome) {
        LocationPolicy.Outcome.ApproximateOnly,
        LocationPolicy.Outcome.PermissionDenied,
        -> OutlinedButton(onClick = { openAppSettings(context) }, modifier = Modifier.fillMaxWidth()) {
            Text("Einstellungen öffnen")
        }
        LocationPolicy.Outcome.LocationOff ->
            OutlinedButton(onClick = { openLocationSettings(context) }, modifier = Modifier.fillMaxWidth()) {
                Text("Standortdienste einschalten")
            }
        else -> Unit
    }
}

fun openAppSettings(context: Context) {
    // If no settings screen exists, the tap does nothing instead of crashing.
    try {
        // NEW_TASK lets this start from a non-Activity context.
        context.startActivity(
            Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.packageName, null),
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    } catch (e: ActivityNotFoundException) {
    }
}

fun openLocationSettings(context: Context) {
    try {
        context.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (e: ActivityNotFoundException) {
    }
}

// Tapping the already chosen category clears the choice.
fun reportSelectAfter(chosen: ReportCategory?, tapped: ReportCategory): ReportCategory? =
    if (chosen == tapped) null else tapped
