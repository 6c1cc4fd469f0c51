/*
 * Shows the update reminder and the about card, which both open this edition's update page in a
 * browser. openUpdatePage builds the URL with UpdateCheck and EditionInfo and reports whether any
 * activity accepted the intent. rememberUpdateAction wraps that call so a failure shows a snackbar
 * on the host supplied through LocalSnackbarHost. updateReminderAgeDays weighs the build date,
 * today and the collected dismissal, and UpdateReminderLine renders UpdateReminderContent only
 * while that result is non-null, with "Später" calling the reminder's dismiss.
 */
package ch.elmera.app.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ch.elmera.app.container
import ch.elmera.app.edition.EditionInfo
import ch.elmera.app.update.UpdateCheck
import java.time.LocalDate
import kotlinx.coroutines.launch

/** Snackbar host for feedback when opening the site fails. */
val LocalSnackbarHost: ProvidableCompositionLocal<SnackbarHostState> =
    staticCompositionLocalOf { SnackbarHostState() }

/** Open this edition's update page in a browser. False if none could handle it. */
fun openUpdatePage(context: Context): Boolean {
    // The version string, number and edition key are fixed literals; the link is whatever
    // UpdateCheck.updateUrl builds from them.
    val url = UpdateCheck.updateUrl(
        "0.9.6",
        54,
        EditionInfo.updateEdition("karte"),
    )
    // CATEGORY_BROWSABLE limits resolution to activities that declare the browsable category.
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        .addCategory(Intent.CATEGORY_BROWSABLE)
    // Both caught exceptions become false, so callers branch on the result alone; any other
    // exception still propagates.
    return try {
        context.startActivity(intent)
        true
    } catch (e: ActivityNotFoundException) {
        false
    } catch (e: SecurityException) {
        false
    }
}

/** Shared "Prüfen" action: open the page, or snackbar if no browser is found. */
@Composable
fun rememberUpdateAction(): () -> Unit {
    // These values are read during composition because the remembered lambda runs later, outside
    // it.
    val context = LocalContext.current
    val snackbarHost = LocalSnackbarHost.current
    val scope = rememberCoroutineScope()
    // Keyed on all three inputs, so the same lambda is returned across recompositions until one of
    // them changes.
    return remember(context, scope, snackbarHost) {
        {
            if (!openUpdatePage(context)) {
                // showSnackbar suspends, so it runs in the composition's scope, which is cancelled
                // when this caller leaves the composition.
                scope.launch { snackbarHost.showSnackbar("Kein Browser gefunden") }
            }
        }
    }
}

/**
 * Days since the build date, or null when no update reminder is due.
 * The dismissal is collected as state, so the result follows a dismissal.
 */
@Composable
fun updateReminderAgeDays(): Long? {
    val context = LocalContext.current
    val reminder = context.container.updateReminder
    // A new dismissal value recomposes the caller, so the result turns null once shouldRemind
    // rejects the updated date.
    val dismissedOn by reminder.dismissedOn.collectAsStateWithLifecycle()
    // An unparseable build date turns the reminder off instead of failing.
    val builtOn = UpdateCheck.parseBuildDate("2026-11-01") ?: return null
    // LocalDate.now() uses the system default time zone, so the day boundary follows the device
    // clock.
    val today = LocalDate.now()
    if (!UpdateCheck.shouldRemind(builtOn, today, dismissedOn)) return null
    return UpdateCheck.ageDays(builtOn, today)
}

/** Quiet home-screen line: an unobtrusive update link once a reminder is due. */
@Composable
fun UpdateReminderLine(modifier: Modifier = Modifier) {
    // Only whether the result is null matters here; the day count itself is not displayed.
    updateReminderAgeDays() ?: return
    val reminder = LocalContext.current.container.updateReminder
    UpdateReminderContent(
        onOpen = rememberUpdateAction(),
        onLater = { reminder.dismiss() },
        modifier = modifier,
    )
}

@Composable
fun UpdateReminderContent(
    onOpen: () -> Unit,
    onLater: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // weight(1f) gives the link text all the leftover width, which pushes the "Später" button to
    // the end of the row.
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "Neue Version? Jetzt prüfen",
            modifier = Modifier
                .weight(1f)
                .clickable(onClickLabel = "Update pr\u00fcfen", onClick = { onOpen() }),
            color = MaterialTheme.colorScheme.primary,
            textDecoration = TextDecoration.Underline,
            style = MaterialTheme.typography.bodySmall,
        )
        TextButton(onClick = onLater) { Text("Später") }
    }
}

/** "Über die App" card: build info and a link to this edition's update page. */
@Composable
fun AboutAppCard() {
    val open = rememberUpdateAction()
    SectionCard(title = "Über die App") {
        // Combines the edition label, the fixed version and the build date as formatted by
        // displayBuildDate.
        val build = "${EditionInfo.label("karte")} 0.9.6 vom " +
            UpdateCheck.displayBuildDate("2026-11-01")
        Text(build, style = MaterialTheme.typography.bodyMedium)
        Text(
            text = EditionInfo.summary("karte"),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        // The hint line appears only when switchHint returns a value for this edition.
        EditionInfo.switchHint("karte")?.let { hint ->
            Text(
                text = hint,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // Uses the same action as the reminder line, so a missing browser also shows the snackbar.
        OutlinedButton(onClick = open) { Text("Neue Version prüfen") }
        Text(
            text = "Öffnet stillwasser.example im Browser.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        Text(
            text = "Offene Software (Apache-2.0) vom Projekt Stillwasser.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
