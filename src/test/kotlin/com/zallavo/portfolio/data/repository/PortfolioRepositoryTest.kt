/*
 * Tests PortfolioRepository and PlaidRepository end to end: real Retrofit clients call a
 * MockWebServer, and results land in an in-memory Room database. The server answers each request
 * from replies by path and records the path in hits, so a test can change a reply to make a source
 * fail or count how often an endpoint was called. All tests start from the default replies set in
 * init: one bitcoin address, one Plaid item with two accounts and one Supabase row.
 */
package com.zallavo.portfolio.data.repository

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.zallavo.portfolio.data.db.AppDatabase
import com.zallavo.portfolio.data.model.DailySnapshot
import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Paths as the mock server sees them, without the leading slash; they key replies and appear in
 * hits.
 */
private const val ADDRESS = "api/address/bc1qtest"
private const val PRICE = "api/v3/simple/price"
private const val HOLDINGS = "investments/holdings/get"
private const val SUPABASE = "rest/v1/portfolio_balances"

/** The real repositories over an in-memory Room database and one MockWebServer answering by path. */
@RunWith(RobolectricTestRunner::class)
class PortfolioRepositoryTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * Path to status code and body, read on the server's thread, hence a concurrent map.
     */
    private val replies = ConcurrentHashMap<String, Pair<Int, String>>()
    private val hits = CopyOnWriteArrayList<String>()
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // Recorded before the lookup, so requests without a reply are counted too; those
                // get 404 with an empty JSON object.
                val path = request.requestUrl!!.encodedPath.removePrefix("/").also { hits += it }
                val (code, body) = replies[path] ?: (404 to "{}")
                return MockResponse().setResponseCode(code).setBody(body)
            }
        }
    }
    private val db = Room.inMemoryDatabaseBuilder(ctx, AppDatabase::class.java).allowMainThreadQueries().build()
    private val plaid = PlaidRepository(ctx, api())
    private val repo = portfolio()
    /**
     * Today's local date in the yyyy-MM-dd form of the daily snapshots.
     */
    private val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    init {
        // 150000000 funded minus 50000000 spent leaves 100000000 satoshi, one bitcoin, which at
        // the 30000 price is worth 30000 USD.
        reply(ADDRESS, """{"chain_stats":{"funded_txo_sum":150000000,"spent_txo_sum":50000000}}""")
        reply(PRICE, """{"bitcoin":{"usd":30000}}""")
        reply("item/public_token/exchange", """{"access_token":"access-1","item_id":"item-1","request_id":"r"}""")
        // Account a1 has a current balance of 500 and no holdings; a2 holds one VTI share worth
        // 280.
        reply(HOLDINGS, """{"accounts":[{"account_id":"a1","name":"Brokerage","balances":{"current":500}},
            {"account_id":"a2","name":"IRA","balances":{"current":280}}],"securities":[{"security_id":"s1","ticker_symbol":"VTI"}],
            "holdings":[{"account_id":"a2","security_id":"s1","quantity":1,"institution_value":280}]}""")
        // The holdings field is a JSON string nested in the row, decoded into FXAIX with quantity
        // 2 and value 1000.
        reply(SUPABASE, """[{"id":1,"institution":"northwind","account_name":"401k","balance_usd":1000,"updated_at":"2025-01-15T14:30:00Z",
            "holdings":"[{\"symbol\":\"FXAIX\",\"name\":\"500 Index\",\"quantity\":2,\"value\":1000}]"}]""")
    }

    @After fun tearDown() { db.close(); server.shutdown() }

    private fun reply(path: String, body: String, code: Int = 200) { replies[path] = code to body }

    /**
     * One builder serves every API interface; the reified type picks which interface is created
     * against the mock server's base URL.
     */
    private inline fun <reified T> api(): T = Retrofit.Builder().baseUrl(server.url("/"))
        .addConverterFactory(GsonConverterFactory.create()).build().create(T::class.java)

    /** Built as MainActivity builds it; each call has its own BitcoinRepository (and price cache). */
    private fun portfolio() = PortfolioRepository(db, db.accountDao(), db.balanceSnapshotDao(), db.holdingDao(),
        db.dailySnapshotDao(), BitcoinRepository(api(), api()), plaid, SupabaseRepository(api(), "key"))

    /**
     * Maps each account of the given type from label to USD balance, for comparisons that ignore
     * ids.
     */
    private fun SyncResult.balances(type: String) =
        accounts.filter { it.account.type == type }.associate { it.account.label to it.balanceUsd }

    /**
     * Before any sync only the manual account's 250 is counted, so it is both the total and the
     * manual sum.
     */
    @Test fun addedAccountsReadBackAsLastSyncedBalances() = runBlocking {
        repo.addBitcoinAddress("Cold", "bc1qtest")
        repo.addPlaidAccount("item-1", "Brokerage", "Stub", "a1")
        repo.addManualAccount("Savings", "Bank", 250.0)
        val last = repo.getLastSyncedBalances()

        // The Plaid identifier joins the item id and the Plaid account id with a bar, here
        // item-1|a1.
        assertEquals(listOf("bitcoin" to "bc1qtest", "plaid" to "item-1|a1"), last.accounts.take(2).map { it.account.type to it.account.identifier })
        val manual = last.accounts[2]
        assertEquals(listOf("manual", "Bank", 250.0), listOf(manual.account.type, manual.account.institutionName, manual.balanceUsd))
        // A manual account's value appears as one CASH holding of quantity 1 whose value equals
        // its balance.
        assertEquals(listOf(HoldingDisplay("CASH", "CASH", 1.0, 250.0)), manual.holdings)
        assertEquals(listOf(250.0, 250.0), listOf(last.totalUsd, last.manualUsd))
        assertEquals(3, repo.getAllAccounts().first().size)
    }

    @Test fun syncAllSumsAllSourcesIntoADailySnapshot() = runBlocking {
        val btcId = repo.addBitcoinAddress("Cold", "bc1qtest").toInt()
        repo.addPlaidAccount(plaid.exchangePublicToken("public-1", "Stub"), "Brokerage", "Stub", "a1")
        repo.addManualAccount("Savings", "Bank", 250.0)
        val result = repo.syncAll(syncPlaid = true)

        // Accounts are blanked to compare the other fields; 31750 is 30000 of bitcoin plus 1000
        // from the Supabase row, 500 from a1 and 250 manual, and 1500 matches the Supabase 1000
        // plus a1's 500.
        assertEquals(SyncResult(true, 31750.0, 30000.0, 1500.0, 250.0, 31750.0, today, emptyList()), result.copy(accounts = emptyList()))
        assertEquals(mapOf("Cold" to 30000.0, "401k" to 1000.0, "Brokerage" to 500.0, "Savings" to 250.0),
            result.accounts.associate { it.account.label to it.balanceUsd })
        // The raw balance is in satoshi: 150000000 minus 50000000.
        assertEquals(1e8, repo.getLatestBalance(btcId)!!.rawBalance, 0.0)
        assertEquals(listOf(1.0, 1.0), listOf(result, repo.getLastSyncedBalances()).map { it.accounts[0].balanceBtc })
        // The timestamp records when the sync ran, so it is zeroed before comparing.
        assertEquals(listOf(DailySnapshot(today, 31750.0, 30000.0, 1500.0, 250.0, 0)), repo.getDailySnapshots().map { it.copy(timestamp = 0) })

        // A higher total on an earlier day stays the watermark; history is oldest first.
        db.dailySnapshotDao().upsert(DailySnapshot("2020-01-01", 50000.0, 0.0, 0.0, 0.0))
        // The earlier 50000 beats today's 31750, so the watermark keeps that day and its total.
        val again = repo.syncAll(syncPlaid = true)
        assertEquals(50000.0 to "2020-01-01", again.highWatermarkUsd to again.highWatermarkDate)
        assertEquals(listOf("2020-01-01", today), repo.getDailySnapshots().map { it.date })
        assertEquals(repo.getDailySnapshots(), db.dailySnapshotDao().getAll().first())
        assertEquals(listOf(today), repo.getDailySnapshotsSince(today).map { it.date })
    }

    @Test fun failingSourcesFallBackToTheirLastKnownBalances() = runBlocking {
        repo.addBitcoinAddress("Cold", "bc1qtest")
        val good = repo.syncAll(syncPlaid = false)
        reply(ADDRESS, "{}", 500)
        reply(PRICE, "{}", 500)
        reply(SUPABASE, """{"message":"down"}""", 500)

        // repo still has the price cached, so its address lookup fails; a fresh one fails on the price.
        for (result in listOf(repo.syncAll(syncPlaid = false), portfolio().syncAll(syncPlaid = false))) {
            // Each failing source falls back to its balance from the good sync, so totals and
            // per-account values match it exactly.
            assertEquals(good.totalUsd, result.totalUsd, 0.0)
            assertEquals(good.accounts.map { it.account.id to it.balanceUsd }, result.accounts.map { it.account.id to it.balanceUsd })
            assertEquals(1.0, result.accounts[0].balanceBtc)
            assertTrue(!result.success && result.error!!.startsWith("Bitcoin sync failed"))
        }
    }

    @Test fun plaidAccountsOfOneItemAreFetchedOnce() = runBlocking {
        val item = plaid.exchangePublicToken("public-1", "Stub")
        repo.addPlaidAccount(item, "Brokerage", "Stub", "a1")
        repo.addPlaidAccount(item, "IRA", "Stub", "a2")
        // Both accounts belong to one item, and the hit count below checks that the holdings
        // endpoint is asked only once for them.
        val synced = repo.syncAll(syncPlaid = true)
        val both = mapOf("Brokerage" to 500.0, "IRA" to 280.0)

        assertEquals(both, synced.balances("plaid"))
        assertEquals(listOf(HoldingDisplay("VTI", "VTI", 1.0, 280.0)), synced.accounts.single { it.account.label == "IRA" }.holdings)
        assertEquals(1, hits.count { it == HOLDINGS })

        // Without a Plaid sync the stored values count and Plaid is not asked.
        assertEquals(both, repo.syncAll(syncPlaid = false).balances("plaid"))
        assertEquals(1, hits.count { it == HOLDINGS })

        // A failed Plaid fetch keeps the stored values and reports Plaid's message.
        reply(HOLDINGS, """{"display_message":"Please sign in again"}""", 400)
        val failed = repo.syncAll(syncPlaid = true)
        assertEquals(both to "Plaid sync failed: Please sign in again", failed.balances("plaid") to failed.error)
    }

    @Test fun supabaseRowsReplaceTheScrapedAccounts() = runBlocking {
        // With no accounts added, the default Supabase reply gives the only account, with holdings
        // decoded from the nested JSON string.
        val old = repo.syncAll(syncPlaid = false).accounts.single()
        assertEquals(listOf(HoldingDisplay("FXAIX", "500 Index", 2.0, 1000.0)), old.holdings)
        reply(SUPABASE, """[{"id":2,"institution":"contoso","account_name":"HSA","balance_usd":70,"updated_at":"2025-02-01T00:00:00Z"}]""")
        val new = repo.syncAll(syncPlaid = false).accounts.single()

        // The new row becomes a new record rather than an update of the old one, so its id
        // differs.
        assertNotEquals(old.account.id, new.account.id)
        // The identifier joins institution and account name, and the institution name comes back
        // capitalized.
        assertEquals(listOf("scraped", "HSA", "contoso|HSA", "Contoso"),
            new.account.run { listOf(type, label, identifier, institutionName) })
        // lastUpdated comes from the row's updated_at, not from when the sync ran.
        assertEquals(Instant.parse("2025-02-01T00:00:00Z").toEpochMilli(), new.lastUpdated)
        assertEquals(listOf(new.account), repo.getAllAccounts().first())

        // An empty table keeps the stored accounts.
        reply(SUPABASE, "[]")
        assertEquals(new, repo.syncAll(syncPlaid = false).accounts.single())
    }

    @Test fun updateManualBalanceKeepsOneCashHolding() = runBlocking {
        val id = repo.addManualAccount("Savings", "Bank", 250.0).toInt()
        // Without the pause both snapshots could share one millisecond and which one is latest
        // would be ambiguous.
        Thread.sleep(5) // distinct snapshot timestamps
        repo.updateManualBalance(id, 400.0)

        assertEquals(400.0, repo.getLatestBalance(id)!!.balanceUsd, 0.0)
        assertEquals(listOf(HoldingDisplay("CASH", "CASH", 1.0, 400.0)), repo.getLastSyncedBalances().accounts.single().holdings)
        // Both snapshots stay as history, while the CASH holding is replaced rather than added.
        assertEquals(2, db.balanceSnapshotDao().getSnapshotsForAccount(id).first().size)
    }

    @Test fun deleteCascadesAndDropsThePlaidItemWithItsLastAccount() = runBlocking {
        val manual = repo.addManualAccount("Savings", "Bank", 250.0).toInt()
        // Deleting the account removes its snapshots and holdings as well.
        repo.deleteAccount(manual)
        assertNull(repo.getLatestBalance(manual))
        assertTrue(db.holdingDao().getHoldingsForAccountOnce(manual).isEmpty())

        val item = plaid.exchangePublicToken("public-1", "Stub")
        val first = repo.addPlaidAccount(item, "Brokerage", "Stub", "a1").toInt()
        val last = repo.addPlaidAccount(item, "IRA", "Stub", "a2").toInt()
        repo.deleteAccount(first)
        // With another account still on the item, the item remains and its two accounts are still
        // fetched.
        assertEquals(2, plaid.getHoldings(item).size)
        repo.deleteAccount(last)
        // Deleting the item's last account removes the item, so fetching its holdings then fails
        // with IllegalStateException.
        assertTrue(runCatching { plaid.getHoldings(item) }.exceptionOrNull() is IllegalStateException)
    }
}
