package ch.elmera.app.ui

import androidx.compose.material3.SnackbarHostState

/**
 * Meldet, dass kein Browser zum Öffnen des Links gefunden wurde.
 */
suspend fun showNoBrowserSnackbar(snackbar: SnackbarHostState) {
    // Suspends until the snackbar is dismissed or times out.
    snackbar.showSnackbar("Kein Browser gefunden")
}
