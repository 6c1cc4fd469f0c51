package ch.elmera.app.ui

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppShellTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun theAppOpensOnMessenAndEachTabOpens() {
        compose.onAllNodesWithText("Messen")[0].assertExists()
        for (tab in listOf("Messungen", "Teilen", "Einstellungen", "Karte")) {
            compose.onAllNodesWithText(tab)[0].performClick()
            compose.waitForIdle()
        }
    }
}
