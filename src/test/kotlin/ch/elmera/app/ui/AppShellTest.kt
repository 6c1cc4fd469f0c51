/*
 * Starts MainActivity under Robolectric and checks the tab navigation: there are five selectable
 * tabs with Messen selected, a click on each further tab selects it, and back presses retrace them
 * in reverse.
 */
package ch.elmera.app.ui

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppShellTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Reads the text of the one selected node; fails if none or several are selected.
     */
    private fun selectedTab(): String =
        compose.onAllNodes(isSelected()).fetchSemanticsNodes().single()
            .config[androidx.compose.ui.semantics.SemanticsProperties.Text].single().text

    @Test
    fun theAppOpensOnMessenEachTabOpensAndBackRetracesThem() {
        // Counts only nodes with a Selected key, since the same labels may also appear as plain
        // text.
        assertEquals(5, compose.onAllNodes(hasText("Messen") or hasText("Messungen") or hasText("Karte") or hasText("Teilen") or hasText("Einstellungen")).fetchSemanticsNodes().count { it.config.contains(androidx.compose.ui.semantics.SemanticsProperties.Selected) })
        assertEquals("Messen", selectedTab())
        val tabs = listOf("Messungen", "Karte", "Teilen", "Einstellungen")
        for (tab in tabs) {
            compose.onAllNodesWithText(tab).fetchSemanticsNodes()
            // Clicks the selectable node, not another text with the same label.
            compose.onAllNodes(hasText(tab) and androidx.compose.ui.test.SemanticsMatcher.keyIsDefined(androidx.compose.ui.semantics.SemanticsProperties.Selected))[0].performClick()
            compose.waitForIdle()
            assertEquals(tab, selectedTab())
        }
        // Reversed order without the current Einstellungen: Teilen, Karte, Messungen, Messen.
        for (tab in (listOf("Messen") + tabs).reversed().drop(1)) {
            compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
            compose.waitForIdle()
            assertEquals(tab, selectedTab())
        }
    }
}
