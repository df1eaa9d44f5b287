/*
 * Exercises the link flow on LinkAccountScreen, hosted in a Robolectric ComponentActivity with a
 * queue-driven MockWebServer and an in-memory database. Clicking Connect fetches a link token and
 * starts Plaid Link for a result, which the test delivers itself. The screen then exchanges the
 * public token, fetches holdings to list the accounts, and stores the chosen ones on confirmation.
 * Replies must therefore be enqueued in call order: link token, exchange, holdings.
 */
package com.zallavo.portfolio.ui.screens

import android.app.Activity
import android.app.Application
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.zallavo.portfolio.data.db.AppDatabase
import com.zallavo.portfolio.data.repository.BitcoinRepository
import com.zallavo.portfolio.data.repository.PlaidRepository
import com.zallavo.portfolio.data.repository.PortfolioRepository
import com.zallavo.portfolio.link.LinkResult
import com.zallavo.portfolio.link.OpenPlaidLink
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.create

/** The link job through the screen; Plaid Link's result arrives as an activity result. */
@RunWith(RobolectricTestRunner::class)
class LinkAccountScreenTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val ctx: Application = ApplicationProvider.getApplicationContext()
    private val server = MockWebServer()
    /**
     * Lets Room queries run on the main thread, which Robolectric tests run on.
     */
    private val db = Room.inMemoryDatabaseBuilder(ctx, AppDatabase::class.java).allowMainThreadQueries().build()
    private val retrofit = Retrofit.Builder().baseUrl(server.url("/")).addConverterFactory(GsonConverterFactory.create()).build()
    private val plaid = PlaidRepository(ctx, retrofit.create())
    private val repo = PortfolioRepository(
        db, db.accountDao(), db.balanceSnapshotDao(), db.holdingDao(), db.dailySnapshotDao(),
        BitcoinRepository(retrofit.create(), retrofit.create()), plaid
    )
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    /**
     * Set by the screen's onSuccess callback; the second test expects it to stay false.
     */
    private var linked = false

    @After fun tearDown() { server.shutdown(); db.close() }

    private fun reply(body: String, code: Int = 200) = server.enqueue(MockResponse().setResponseCode(code).setBody(body))
    private fun waitFor(text: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    private fun accounts() = runBlocking { repo.getAllAccounts().first() }

    /**
     * The content is set before every test, on the activity that was set up when the test instance
     * was built.
     */
    @Before fun show() = activity.setContent { LinkAccountScreen(plaid, repo, onSuccess = { linked = true }, onBack = {}) }

    private fun openLink(): Intent {
        rule.onNodeWithText("Connect with Plaid").performClick()
        // Waits for the screen to start an activity for a result, then takes that intent off the
        // shadow's queue so the test can answer it.
        rule.waitUntil(10_000) { shadowOf(activity).peekNextStartedActivityForResult() != null }
        return shadowOf(activity).nextStartedActivityForResult.intent
    }

    @Test fun linkedAccountsAreListedAndTheKeptOnesStored() {
        reply("""{"link_token":"link-sandbox-1"}""")
        reply("""{"access_token":"access-1","item_id":"item-1"}""")
        reply("""{"item":{"item_id":"item-1"},
            "accounts":[{"account_id":"acc_brokerage","name":"Individual Brokerage","balances":{"current":4100.0}},
                        {"account_id":"acc_ira","name":"Roth IRA","balances":{"current":null}}],
            "holdings":[],"securities":[]}""")
        val link = openLink()
        assertEquals("link-sandbox-1", link.getStringExtra(OpenPlaidLink.EXTRA_LINK_TOKEN))

        val success = LinkResult.Success("public-sandbox-ins_stub_brokerage", "Stub Brokerage", "ins_stub_brokerage")
        // Sends back a Success the way OpenPlaidLink's parseResult reads it: the serialized result
        // under EXTRA_RESULT.
        shadowOf(activity).receiveResult(link, Activity.RESULT_OK, Intent().putExtra(OpenPlaidLink.EXTRA_RESULT, success))
        waitFor("Roth IRA")
        // Listed accounts show their balances formatted as US dollars.
        rule.onNodeWithText("$4,100.00").assertExists()

        // Tapping an account deselects it, so only the brokerage is stored; its identifier joins
        // the item id and the account id with a bar.
        rule.onNodeWithText("Roth IRA").performClick()
        rule.onNodeWithText("Add accounts").performClick()
        rule.waitUntil(10_000) { linked }
        assertEquals(listOf(listOf("plaid", "Individual Brokerage", "Stub Brokerage", "item-1|acc_brokerage")),
            accounts().map { listOf(it.type, it.label, it.institutionName, it.identifier) })
        server.takeRequest()
        // The second request is the exchange, and it must send the public token that Link
        // returned.
        assertTrue(server.takeRequest().body.readUtf8().contains("\"public_token\":\"public-sandbox-ins_stub_brokerage\""))
    }

    @Test fun plaidErrorAndLinkExitShowTheirMessageAndStoreNothing() {
        reply("""{"error_code":"INVALID_API_KEYS","error_message":"invalid client_id or secret provided"}""", 400)
        reply("""{"link_token":"link-sandbox-2"}""")
        rule.onNodeWithText("Connect with Plaid").performClick()
        // The link-token request fails with 400, and its error_message is shown on screen.
        waitFor("invalid client_id or secret provided")

        val link = openLink()
        // A cancel with no intent is parsed as an Exit that carries the closed-before-linking
        // message.
        shadowOf(activity).receiveResult(link, Activity.RESULT_CANCELED, null)
        waitFor("Plaid Link was closed before an account was linked")
        assertTrue(accounts().isEmpty() && !linked)
        // Only the two link-token requests were made, so neither path reached the token exchange.
        assertEquals(2, server.requestCount)
    }
}
