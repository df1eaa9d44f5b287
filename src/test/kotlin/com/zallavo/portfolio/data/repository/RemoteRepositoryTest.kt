/*
 * Checks the Plaid and Supabase repositories against canned HTTP replies from a MockWebServer,
 * reached through one Retrofit client built on its root. The server answers in the order replies
 * are enqueued, so each test queues them in the order its calls run. JUnit builds a new instance
 * for each test, so every test gets its own server and an empty queue, and the server is shut down
 * afterwards.
 */
package com.zallavo.portfolio.data.repository

import androidx.test.core.app.ApplicationProvider
import com.zallavo.portfolio.data.remote.PlaidApi
import com.zallavo.portfolio.data.remote.SupabaseApi
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

@RunWith(RobolectricTestRunner::class)
class RemoteRepositoryTest {
    private val server = MockWebServer()
    private val retrofit = Retrofit.Builder().baseUrl(server.url("/"))
        .addConverterFactory(GsonConverterFactory.create()).build()
    private val plaid = PlaidRepository(ApplicationProvider.getApplicationContext(), retrofit.create(PlaidApi::class.java))

    @After fun tearDown() = server.shutdown()

    /**
     * Enqueues one reply; the status defaults to 200, so only error cases pass a code.
     */
    private fun reply(body: String, code: Int = 200) = server.enqueue(MockResponse().setResponseCode(code).setBody(body))

    @Test fun exchangeThenHoldingsMapsEveryAccountOfTheItem() = runBlocking {
        // The first reply answers the token exchange and the second the holdings call. In the
        // expected mapping the institution name comes from the exchange call, and a security with
        // no ticker uses its name as the symbol. Quantities become doubles, and a null current
        // balance becomes the sum of the account's holding values: 40.0 + 240.0 = 280.0 for a2.
        reply("""{"access_token":"access-1","item_id":"item-1","request_id":"r"}""")
        reply("""{"request_id":"r","item":{"item_id":"item-1"},
            "accounts":[{"account_id":"a1","name":"Brokerage","type":"investment","balances":{"current":500.0}},
                        {"account_id":"a2","name":"IRA","type":"investment","balances":{"current":null}}],
            "securities":[{"security_id":"s1","ticker_symbol":"VTI","name":"Total Market ETF"},
                          {"security_id":"s2","ticker_symbol":null,"name":"Money Market"}],
            "holdings":[{"account_id":"a1","security_id":"s1","quantity":2,"institution_value":480.0,"institution_price":240},
                        {"account_id":"a2","security_id":"s2","quantity":40,"institution_value":40.0,"institution_price":1},
                        {"account_id":"a2","security_id":"s1","quantity":1,"institution_value":240.0,"institution_price":240}]}""")

        assertEquals("item-1", plaid.exchangePublicToken("public-sandbox-x", "Stub Brokerage"))
        val accounts = plaid.getHoldings("item-1")

        assertEquals(listOf(
            PlaidAccountInfo("item-1", "Stub Brokerage", "a1", "Brokerage", 500.0,
                listOf(PlaidHoldingInfo("VTI", "Total Market ETF", 2.0, 480.0))),
            PlaidAccountInfo("item-1", "Stub Brokerage", "a2", "IRA", 280.0, listOf(
                PlaidHoldingInfo("Money Market", "Money Market", 40.0, 40.0),
                PlaidHoldingInfo("VTI", "Total Market ETF", 1.0, 240.0)))
        ), accounts)
        // Skips the exchange request; the holdings request must carry the access token that the
        // exchange returned.
        server.takeRequest()
        assertTrue(server.takeRequest().body.readUtf8().contains("\"access_token\":\"access-1\""))

        plaid.removeItem("item-1")
        // After removal the item is unknown, so fetching holdings must fail with a message naming
        // it; orEmpty makes a missing failure fail the assertion too.
        val error = runCatching { plaid.getHoldings("item-1") }.exceptionOrNull()
        assertTrue(error?.message.orEmpty().contains("item-1"))
    }

    @Test fun plaidErrorShowsItsDisplayMessage() = runBlocking {
        reply("""{"error_type":"ITEM_ERROR","error_code":"ITEM_LOGIN_REQUIRED",
            "error_message":"the login details of this item have changed","display_message":"Please sign in again"}""", 400)
        // With a 400 reply the thrown message is display_message, not error_message.
        assertEquals("Please sign in again", runCatching { plaid.createLinkToken() }.exceptionOrNull()?.message)
    }

    @Test fun supabaseRowsParseTheirHoldingsJson() = runBlocking {
        // The holdings field arrives as a JSON string inside the row and must be parsed into
        // holdings; a null field becomes an empty list.
        reply("""[{"id":1,"institution":"northwind","account_name":"401(k)","balance_usd":150.5,"updated_at":"2025-01-15T14:30:00Z",
            "holdings":"[{\"symbol\":\"FXAIX\",\"name\":\"500 Index\",\"quantity\":1.5,\"value\":150.5}]"},
            {"id":2,"institution":"contoso","account_name":"HSA","balance_usd":30.0,"updated_at":"2025-01-14T09:05:00Z","holdings":null}]""")
        val balances = SupabaseRepository(retrofit.create(SupabaseApi::class.java), "key-1").getScrapedBalances()

        assertEquals(listOf(
            ScrapedBalance("northwind", "401(k)", 150.5, listOf(PlaidHoldingInfo("FXAIX", "500 Index", 1.5, 150.5)), "2025-01-15T14:30:00Z"),
            ScrapedBalance("contoso", "HSA", 30.0, emptyList(), "2025-01-14T09:05:00Z")
        ), balances)
        // The key given to the repository must be sent in the apikey header.
        assertEquals("key-1", server.takeRequest().getHeader("apikey"))
    }
}
