package ch.elmera.app.ui

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import ch.elmera.app.service.MeasurementNotification
import ch.elmera.chart.ElmeRaTheme
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.sp
import ch.elmera.app.BuildConfig
import ch.elmera.app.edition.EditionUi
import ch.elmera.app.icons.AppIcons

/** Single-Activity-Host der App. */
class MainActivity : ComponentActivity() {
    /** Vorausgefüllter Meldungs-Preset aus einem Notification-Tap. */
    private var alertPreset by mutableStateOf<ReportPreset?>(null)

    /** Zähler, der bei jedem Mess-Notification-Tap erhöht wird. */
    private var showMeasure by mutableStateOf(0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Skipped on recreation so the launch intent is not evaluated a second time.
        if (savedInstanceState == null) takeAlert(intent)
        setContent {
            ElmeRaTheme {
                val preset = alertPreset
                // Keyed on the activity so AppRoot receives a stable callback.
                val dismiss = remember(this) { { alertPreset = null } }
                AppRoot(preset, dismiss, showMeasure)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // With SINGLE_TOP, notification taps reach the running activity here.
        takeAlert(intent)
    }

    private fun takeAlert(intent: Intent?) {
        if (MeasurementNotification.showsMeasure(intent?.action)) {
            // A counter changes on every tap, so repeated taps are each seen.
            showMeasure += 1
            // Intent zurücksetzen, damit er nicht erneut ausgewertet wird.
            setIntent(Intent(this, MainActivity::class.java))
            return
        }

        val preset = LoudAlerts.presetFrom(intent) ?: return
        alertPreset = preset
        // Replacing the intent keeps a later read from finding the alert action again.
        setIntent(Intent(this, MainActivity::class.java))
    }
}

/** Saves the tab history across rotation and recreation. */
private val TabHistorySaver = Saver<TabHistory, ArrayList<String>>(
  save = { ArrayList(it.save()) },
  restore = { TabHistory.restore(it) },
)

/**
 * The `when` is exhaustive, so a new Screen does not compile without an icon.
 */
internal fun screenIcon(s: Screen): ImageVector = when (s) {
  Screen.MEASURE -> AppIcons.graphicEq
  Screen.MEASUREMENTS -> AppIcons.history
  Screen.MAP -> AppIcons.map
  Screen.SHARE -> Icons.Filled.Share
  Screen.SETTINGS -> Icons.Filled.Settings
}

@Composable
internal fun AppBottomBar(screens: List<Screen>, selected: Int, onSelect: (Int) -> Unit) {
  // The labels are computed once per screen list and shared with every BarLabel for the common
  // fit.
  val labels = remember(screens) { screens.map { screenLabel(it) } }
  NavigationBar {
    screens.forEachIndexed { i, screen ->
      val label = labels[i]
      NavigationBarItem(
        selected = selected == i,
        onClick = { onSelect(i) },
        icon = { Icon(screenIcon(screen), contentDescription = label) },
        label = { BarLabel(label, all = labels, style = MaterialTheme.typography.labelMedium) },
      )
    }
  }
}

/**
 * Keep a bottom-bar label on ONE line: shrink it (down to a legible floor) until it fits the
 * bar item's width. Fits the width actually available rather than guessing from string lengths.
 *
 * Once one tab needs the reduced label, EVERY tab uses the same style.
 */
@Composable
private fun BarLabel(text: String, all: List<String>, style: TextStyle) {
  val measurer = rememberTextMeasurer()
  BoxWithConstraints {
    val maxWidth = constraints.maxWidth
    // Keyed on width as well, so the fit is recomputed when the bar item is resized.
    val fitted = remember(all, maxWidth, style) {
      // An unbounded width means there is nothing to fit against, so the label keeps the theme
      // style.
      if (maxWidth == Int.MAX_VALUE) return@remember style
      var s = style
      var size = style.fontSize.value
      fun fits(candidate: TextStyle) =
        all.all {
          measurer.measure(it, candidate, softWrap = false, maxLines = 1).size.width <= maxWidth
        }
      // Shrinks in 0.5sp steps and stops at 8sp even if a label still overflows. For example, a
      // 12sp label takes at most 8 steps to reach 8sp.
      while (!fits(s) && size > 8f) {
        size -= 0.5f
        // Each step copies the original style, so only size and spacing change. Spacing is zeroed
        // once any shrinking is needed.
        s = style.copy(fontSize = size.sp, letterSpacing = 0.sp)
      }
      s
    }
    Text(text, softWrap = false, maxLines = 1, style = fitted)
  }
}

@Composable
fun AppRoot(
  preset: ReportPreset? = null,
  onAlertPresetUsed: () -> Unit = {},
  showMeasure: Int = 0,
) {
  val screens = remember { appScreens(uploadAvailable = BuildConfig.UPLOAD_AVAILABLE, mapAvailable = MapTab.AVAILABLE) }
  var history by rememberSaveable(stateSaver = TabHistorySaver) { mutableStateOf(TabHistory()) }
  // A restored history may name a tab this build doesn't have; never show a bar item that
  // selects nothing (the index would fall outside `screens`).
  val current = history.current?.takeIf { it in screens } ?: Screen.MEASURE
  // Kept across recompositions so a snackbar that is showing survives tab switches.
  val snackbar = remember { SnackbarHostState() }
  val controller = rememberShareController()
  // Requests for a screen that is not in `screens` are ignored, so the history only holds tabs the
  // bar can show.
  val open: (Screen) -> Unit = { s -> if (s in screens) history = history.select(s) }
  val link = remember { CalibrationLink() }

  // System back retraces browser-style before leaving the app.
  BackHandler(enabled = history.canGoBack) { history = history.back() }
  // Runs again only when the preset changes identity, and null never navigates.
  LaunchedEffect(preset) { if (preset != null) open(Screen.MEASURE) }
  // A positive token opens the measure tab, even when the preset is unchanged.
  LaunchedEffect(showMeasure) { if (showMeasure > 0) open(Screen.MEASURE) }
  // Compose the map only once it has been opened; keep it after the first open so revisiting
  // is instant.
  var mapOpened by remember { mutableStateOf(false) }
  // Mark the map opened only once the frame is committed.
  SideEffect { if (current == Screen.MAP) mapOpened = true }

  Scaffold(
    topBar = {},
    bottomBar = {
      AppBottomBar(screens, screens.indexOf(current)) { open(screens[it]) }
    },
    snackbarHost = { SnackbarHost(snackbar) },
  ) { padding ->
    val tabContent = Modifier.padding(padding)
    // Provided to every tab.
    CompositionLocalProvider(
      LocalSnackbarHost provides snackbar,
      LocalShareController provides controller,
    ) {
      Box(Modifier.fillMaxSize()) {
        // The map stays composed once opened; `active` tells it whether it is the visible tab.
        if (mapOpened || current == Screen.MAP) {
          // Placed first in the Box so the tab selected below is drawn on top of the kept map.
          MapTab.Content(
            modifier = tabContent,
            enabled = current == Screen.MAP,
            onNavigate = open,
          )
        }
        when (current) {
          Screen.MEASURE -> MeasureScreen(
            modifier = tabContent,
            onNavigate = open,
            preset = preset,
            onPresetUsed = onAlertPresetUsed,
            onOpenCalibration = { history = link.open(history) },
          )
          Screen.MEASUREMENTS -> MeasurementsScreen(tabContent)
          Screen.MAP -> Unit // Screen.MAP is composed by MapTab.Content above.
          Screen.SHARE -> ShareScreen(tabContent, onNavigate = open)
          Screen.SETTINGS -> SettingsScreen(tabContent, link.requested, link::taken)
        }
      }
      // Outside the content Box: the share dialogs overlay the whole screen.
      controller?.Dialogs()
      EditionUi.Overlay()
    }
  }
}
