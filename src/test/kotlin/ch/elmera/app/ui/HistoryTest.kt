/*
 * Seeds two measurements through the app container, opens the Messungen tab and drives the list
 * and chart through the screen's HistoryViewModel. It checks the cards and their stats, that the
 * newest is shown first, the gap note, selection by title, the arrow to the later measurement, a
 * category chip saved as the chart highlight, and the Tagesverlauf profile mode.
 */
package ch.elmera.app.ui

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import ch.elmera.app.container
import ch.elmera.chart.RangeMode
import ch.elmera.chart.TimeWindow
import ch.elmera.chart.Windows
import ch.elmera.dsp.minute
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HistoryTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    private val app get() = compose.activity.application

    /**
     * Opens a measurement, stores its minutes at laeq 50 plus start mod 7 dB under the container's
     * audio source, and closes it at end.
     */
    private fun measurement(start: Long, end: Long, minuteStarts: List<Long>) = runBlocking {
        val repo = app.container.measurements
        val id = repo.beginMeasurement(start, null)
        minuteStarts.forEach { repo.insert(minute(it, laeq = 50.0 + it % 7, l90 = 45.0, source = app.container.audioSource)) }
        repo.endMeasurement(id, end)
    }

    @Test
    fun messungenListsTheMeasurementsAndTheChartFollowsTheSelection() {
        val hour = 3_600_000L
        val first = 1_764_583_200_000L // 2025-12-01 10:00 UTC
        val second = first + 3 * hour
        measurement(first, first + 3 * 60_000, listOf(first, first + 60_000, first + 120_000))
        // The second spans 25 h: twelve minutes, then one more 24 h later, leaving a pause of
        // about a day.
        measurement(second, second + 25 * hour, (0 until 12).map { second + it * 60_000L } + (second + 24 * hour))
        compose.onAllNodesWithText("Messungen")[0].performClick()
        compose.waitForIdle()
        // Scoped to the activity, so this is the instance the screen already uses.
        val vm = ViewModelProvider(compose.activity)[HistoryViewModel::class.java]
        // Waits for both measurements and the chart data before reading the UI.
        ch.elmera.app.waitFor("the list") { vm.items.value?.size == 2 && vm.data.value != null }
        compose.waitForIdle()
        val windows = Windows(ZoneId.systemDefault())
        // Built with the same Windows label in the system zone, so it matches the card title.
        val firstTitle = windows.label(TimeWindow.span(first, first + 3 * 60_000))

        // The list is the node that is both index-scrollable and vertically scrollable.
        val list = compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.ScrollToIndex) and SemanticsMatcher.keyIsDefined(androidx.compose.ui.semantics.SemanticsProperties.VerticalScrollAxisRange))
        list.performScrollToNode(hasText(firstTitle))
        for (label in listOf("Dauer", "Mittel", "Grundrauschen (ohne Spitzen)", "Lärmspitzen pro Stunde")) {
            // Each stat label appears once per measurement card.
            assertEquals(2, compose.onAllNodesWithText(label).fetchSemanticsNodes().size)
        }
        // The first measurement lasts 3 × 60 000 ms.
        compose.onNodeWithText("3 min").assertExists()
        // The newest is shown first.
        assertEquals(second, vm.window.value!!.startMs)
        // Its pause of a day is said under the chart.
        list.performScrollToNode(hasText("unterbrochen", substring = true))

        list.performScrollToNode(hasText(firstTitle))
        // Clicking a title selects that measurement for the chart.
        compose.onNodeWithText(firstTitle).performClick()
        ch.elmera.app.waitFor("the selection") { vm.window.value?.startMs == first }
        assertEquals(first, vm.window.value!!.startMs)
        // Back to the top before looking for the arrow to the later measurement.
        list.performScrollToIndex(0)
        list.performScrollToNode(hasContentDescription("spätere Messung"))
        compose.onNodeWithContentDescription("spätere Messung").performClick()
        ch.elmera.app.waitFor("the shift") { vm.window.value?.startMs == second }
        assertEquals(second, vm.window.value!!.startMs)

        list.performScrollToNode(hasText("Flugzeuge"))
        compose.onNodeWithText("Flugzeuge").performClick()
        compose.waitForIdle()
        // The chip's choice is kept in settings as the category key aircraft.
        assertEquals("aircraft", app.container.settings.state.value.chartHighlightCategory)

        list.performScrollToNode(hasText("Tagesverlauf"))
        compose.onNodeWithText("Tagesverlauf").performClick()
        // Tagesverlauf switches the window to RangeMode.PROFILE.
        ch.elmera.app.waitFor("the profile") { vm.data.value?.window?.mode == RangeMode.PROFILE }
        compose.waitForIdle()
        assertEquals(RangeMode.PROFILE, vm.window.value!!.mode)
        list.performScrollToNode(hasText("Alle Tage übereinander", substring = true))
    }
}
