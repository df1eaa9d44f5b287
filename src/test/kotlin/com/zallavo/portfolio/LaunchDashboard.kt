package com.zallavo.portfolio

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.Dispatchers
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Not a test: the README's launch command. Starts the real MainActivity (built with -Pstubs, so it
 * talks to stubs/serve.py), prints what the dashboard shows after its sync, then adds a bitcoin
 * address through the app as a user would and prints the dashboard again.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class LaunchDashboard {
    // Effects run on the main thread, as in the app.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val rule = createEmptyComposeRule(Dispatchers.Main)

    @Test fun launch() {
        ActivityScenario.launch(MainActivity::class.java)
        printDashboard("Dashboard after the first sync")
        rule.onNodeWithText("Add Bitcoin").performClick()
        rule.onNodeWithText("Label").performTextInput("Cold storage")
        rule.onNodeWithText("Address").performTextInput(System.getProperty("launch.address", "bc1qxy2kgdygjrsqtzq2n0yrf2493p83kkfjhx0wlh"))
        rule.onNodeWithText("Save").performClick()
        rule.waitUntil(30_000) { rule.onAllNodes(hasText("Cold storage")).fetchSemanticsNodes().isNotEmpty() }
        printDashboard("Dashboard after adding a bitcoin address")
    }

    private fun printDashboard(title: String) {
        rule.waitUntil(60_000) {
            rule.onAllNodes(hasText("Updated", substring = true)).fetchSemanticsNodes().isNotEmpty() &&
                rule.onAllNodes(hasText("Syncing…")).fetchSemanticsNodes().isEmpty()
        }
        println("==== $title")
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().forEach { println(it.config[SemanticsProperties.Text].joinToString(" ")) }
    }
}
