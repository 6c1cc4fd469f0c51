package ch.elmera.app.ui

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Forwards the outcome of a share attempt together with its captured context.
class ShareResultHandler(
    val scope: CoroutineScope,
    val pending: MutableState<HistoryItem?>,
    val controller: ShareController,
    val context: Context,
    val onDone: () -> Unit,
    val snackbarHostState: SnackbarHostState,
) : (Boolean) -> Unit {
    override operator fun invoke(p1: Boolean) {
      // The Boolean outcome goes last, after the captured scope, pending item, controller,
      // context, onDone and snackbar state.
      handleShareResult(scope, pending, controller, context, onDone, snackbarHostState, p1)
   }
}
