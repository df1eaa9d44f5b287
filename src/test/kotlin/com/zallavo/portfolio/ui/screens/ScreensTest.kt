/*
 * Runs each screen the way a user reaches it, through MainActivity over the app's shared database.
 * The database is cleared before every test and seeded through a PortfolioRepository on that same
 * database before launch. Each test checks both what the screen shows and the rows read back
 * through the repository. The checks wait on visible text because the screens update after their
 * database work completes.
 */
package com.zallavo.portfolio.ui.screens

import android.app.Application
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.zallavo.portfolio.MainActivity
import com.zallavo.portfolio.data.AppSettings
import com.zallavo.portfolio.data.db.AppDatabase
import com.zallavo.portfolio.data.model.DailySnapshot
import com.zallavo.portfolio.data.repository.BitcoinRepository
import com.zallavo.portfolio.data.repository.PlaidRepository
import com.zallavo.portfolio.data.repository.PortfolioRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.create
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Each screen reached the way a user does: MainActivity over the app's database, seeded first. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    // Effects run on the main thread as in the app (the test default is unconfined: they would resume on Room's threads).
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val rule = createEmptyComposeRule(Dispatchers.Main)
    private val ctx: Application = ApplicationProvider.getApplicationContext()
    /**
     * The tests rely on this being the database MainActivity reads, so rows seeded here appear on
     * screen.
     */
    private val db = AppDatabase.getInstance(ctx)
    private val retrofit = Retrofit.Builder().baseUrl("http://localhost:1/").addConverterFactory(GsonConverterFactory.create()).build()
    private val repo = PortfolioRepository(
        db, db.accountDao(), db.balanceSnapshotDao(), db.holdingDao(), db.dailySnapshotDao(),
        BitcoinRepository(retrofit.create(), retrofit.create()), PlaidRepository(ctx, retrofit.create())
    )
    private var scenario: ActivityScenario<MainActivity>? = null

    /**
     * clearAllTables runs off the main thread because Room refuses to run it there. The app
     * database outlives each test, so clearing it keeps the tests independent.
     */
    @Before fun clear() = runBlocking(Dispatchers.IO) { db.clearAllTables() }
    /**
     * The scenario stays null if a test never launched.
     */
    @After fun close() { scenario?.close() }

    private fun launch() { scenario = ActivityScenario.launch(MainActivity::class.java) }
    private fun accounts() = runBlocking { repo.getAllAccounts().first() }
    /**
     * With shown = false it waits for the text to disappear instead; either way it fails after 10
     * seconds.
     */
    private fun waitFor(text: String, shown: Boolean = true) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() == shown
    }

    @Test fun dashboardShowsTotalAndAccountsAndDeletesOne() {
        runBlocking {
            repo.addManualAccount("Savings", "First Bank", 1000.0)
            repo.addManualAccount("Brokerage", "", 500.0)
        }
        launch()
        // 1,000.00 + 500.00 gives the header total.
        waitFor("$1,500.00")
        rule.onNodeWithText("First Bank").assertExists()
        rule.onNodeWithText("Brokerage").assertExists()
        // One Edit balance button appears for each account.
        assertEquals(2, rule.onAllNodesWithContentDescription("Edit balance").fetchSemanticsNodes().size)

        // The first Delete belongs to Savings; afterwards the total falls to $500.00 and only
        // Brokerage is stored.
        rule.onAllNodesWithContentDescription("Delete")[0].performClick()
        waitFor("Savings", shown = false)
        waitFor("$500.00")
        assertEquals(listOf("Brokerage"), accounts().map { it.label })
    }

    @Test fun addBitcoinRefusesAnEmptyFieldThenSaves() {
        launch()
        rule.onNodeWithText("Add Bitcoin").performClick()
        rule.onNodeWithText("Label").performTextInput("Cold wallet")
        rule.onNodeWithText("Save").performClick()
        // A missing address is refused on screen and no row is written.
        rule.onNodeWithText("Enter both a label and an address").assertExists()
        assertTrue(accounts().isEmpty())

        rule.onNodeWithText("Address").performTextInput("bc1qexample")
        rule.onNodeWithText("Save").performClick()
        waitFor("Cold wallet")
        // Saved as a bitcoin account whose identifier is the address.
        assertEquals(listOf("bitcoin" to "bc1qexample"), accounts().map { it.type to it.identifier })
    }

    @Test fun manualEntryRefusesANonNumberThenAddsTheAccount() {
        launch()
        rule.onNodeWithText("Manual Entry").performClick()
        rule.onNodeWithText("Label").performTextInput("House fund")
        rule.onNodeWithText("Institution").performTextInput("Credit Union")
        rule.onNodeWithText("Balance (USD)").performTextInput("lots")
        rule.onNodeWithText("Save").performClick()
        // A non-numeric balance is refused before anything is stored.
        rule.onNodeWithText("Enter the balance as a number").assertExists()
        assertTrue(accounts().isEmpty())

        // The field is found by its current text, so the text is replaced rather than appended to.
        rule.onNodeWithText("lots").performTextReplacement("250.5")
        rule.onNodeWithText("Save").performClick()
        waitFor("$250.50")
        rule.onNodeWithText("Credit Union").assertExists()
    }

    @Test fun editBalanceIsPrefilledAndSaved() {
        // The new row id comes back as a Long and is narrowed for getLatestBalance.
        val id = runBlocking { repo.addManualAccount("Savings", "First Bank", 100.0).toInt() }
        launch()
        waitFor("Savings")
        rule.onNodeWithContentDescription("Edit balance").performClick()
        // The edit dialog is prefilled with two decimals and no dollar sign.
        waitFor("100.00")
        rule.onNodeWithText("100.00").performTextReplacement("x")
        rule.onNodeWithText("Save").performClick()
        rule.onNodeWithText("Enter the balance as a number").assertExists()

        rule.onNodeWithText("x").performTextReplacement("250")
        rule.onNodeWithText("Save").performClick()
        waitFor("$250.00")
        waitFor("$100.00", shown = false) // header and card too, not just the CASH holding
        // The latest stored balance must match exactly, hence the delta of 0.0.
        assertEquals(250.0, runBlocking { repo.getLatestBalance(id)!!.balanceUsd }, 0.0)
    }

    @Test fun historyListsSnapshotsAndNarrowsToThirtyDays() {
        // Five days ago, in the yyyy-MM-dd form the snapshot dates use, falls inside the 30-day
        // window; 2020-01-01 falls outside it.
        val recent = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(System.currentTimeMillis() - 5 * 86_400_000L))
        runBlocking {
            db.dailySnapshotDao().upsert(DailySnapshot("2020-01-01", 1000.0, 1000.0, 0.0, 0.0))
            db.dailySnapshotDao().upsert(DailySnapshot(recent, 2345.0, 0.0, 2345.0, 0.0))
        }
        launch()
        rule.onNodeWithContentDescription("History").performClick()
        waitFor("2020-01-01")
        // Both snapshots are listed before the range is narrowed.
        rule.onNodeWithText("$1,000.00").assertExists()
        rule.onNodeWithText("$2,345.00").assertExists()

        rule.onNodeWithText("30 days").performClick()
        waitFor("2020-01-01", shown = false)
        rule.onNodeWithText(recent).assertExists()
    }

    @Test fun settingsAreWrittenToAppSettings() {
        launch()
        rule.onNodeWithContentDescription("Settings").performClick()
        // The toggle must leave notifications disabled. The checks run with no save step, so the
        // screen must write each change straight to AppSettings, where a fresh AppSettings then
        // reads it.
        rule.onNodeWithText("Change notifications").performClick()
        rule.onNodeWithText("Threshold (%)").performTextReplacement("7.5")
        val settings = AppSettings(ctx)
        assertFalse(settings.notificationsEnabled)
        assertEquals(7.5f, settings.notificationThresholdPercent)
    }
}
