/*
 * Drives DashboardViewModel against a routed MockWebServer and an in-memory Room database to check
 * when the Plaid holdings sync runs. The dispatcher answers by URL path and records every path it
 * sees, so the test counts calls per endpoint instead of enqueuing replies in order. The test
 * controls sync timing through AppSettings.lastPlaidSync and relies on the view model reading the
 * same settings.
 */
package com.zallavo.portfolio.ui.screens

import android.app.Application
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.zallavo.portfolio.data.AppSettings
import com.zallavo.portfolio.data.db.AppDatabase
import com.zallavo.portfolio.data.repository.BitcoinRepository
import com.zallavo.portfolio.data.repository.PlaidRepository
import com.zallavo.portfolio.data.repository.PortfolioRepository
import com.zallavo.portfolio.data.repository.SupabaseRepository
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

private const val HOLDINGS = "/investments/holdings/get"
private const val SUPABASE = "/rest/v1/portfolio_balances"

@RunWith(RobolectricTestRunner::class)
class DashboardViewModelTest {
    private val ctx: Application = ApplicationProvider.getApplicationContext()
    private val replies = mapOf("/item/public_token/exchange" to """{"access_token":"t","item_id":"i"}""",
        HOLDINGS to """{"accounts":[],"securities":[],"holdings":[]}""",
        SUPABASE to """[{"id":1,"institution":"n","account_name":"a","balance_usd":1}]""")
    /**
     * Written from MockWebServer's threads and read from the test thread, hence a concurrent list.
     */
    private val hits = CopyOnWriteArrayList<String>()
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                MockResponse().setBody(replies[request.requestUrl!!.encodedPath.also { hits += it }] ?: "")
        }
    }
    private val db = Room.inMemoryDatabaseBuilder(ctx, AppDatabase::class.java).build()
    private val plaid = PlaidRepository(ctx, api())
    private val repo = PortfolioRepository(db, db.accountDao(), db.balanceSnapshotDao(), db.holdingDao(),
        db.dailySnapshotDao(), BitcoinRepository(api(), api()), plaid, SupabaseRepository(api(), ""))
    private val settings = AppSettings(ctx)

    @After fun tearDown() { db.close(); server.shutdown() }

    /**
     * Each call builds a separate Retrofit client on the same server, so every API shares one
     * dispatcher and one hit log.
     */
    private inline fun <reified T> api(): T = Retrofit.Builder().baseUrl(server.url("/"))
        .addConverterFactory(GsonConverterFactory.create()).build().create(T::class.java)

    private fun hits(path: String) = hits.count { it == path }

    /** Runs the main looper (the view model's coroutines) until [done] holds, and then on: it must still hold. */
    private fun waitFor(done: () -> Boolean) {
        // Up to 500 passes of about 10 ms wait for the condition. The 50 extra passes afterwards
        // let late calls arrive, so a count that overshoots fails the final check.
        repeat(500) { if (!done()) idle() }
        repeat(50) { idle() }
        assertTrue(done())
    }

    /**
     * Runs the queued main-thread work, then sleeps so the Room and OkHttp threads can progress.
     */
    private fun idle() { ShadowLooper.idleMainLooper(); Thread.sleep(10) }

    @Test fun syncsPlaidOnlyWhenDueOrNewlyLinkedAndNotAgainForRecreatedScrapedAccounts() {
        runBlocking { repo.addPlaidAccount(plaid.exchangePublicToken("p", "S"), "B", "S", "a1") }
        // A sync stamped now means the once-a-day Plaid sync is not yet due.
        val recent = System.currentTimeMillis().also { settings.lastPlaidSync = it }
        val vm = DashboardViewModel(repo, ctx)
        // Syncs for the first account list and the scraped account's arrival; its re-creation starts none.
        waitFor { hits(SUPABASE) == 2 && hits(HOLDINGS) == 0 && !vm.isSyncing.value }

        // A manual refresh fetches holdings despite the recent stamp and moves the stamp forward.
        vm.refresh()
        waitFor { settings.lastPlaidSync > recent && hits(HOLDINGS) == 1 }
        // A manual account keeps the once-a-day rule; a newly linked Plaid account is fetched at once.
        runBlocking { repo.addManualAccount("M", "Bank", 5.0) }
        waitFor { hits(SUPABASE) == 4 && hits(HOLDINGS) == 1 && !vm.isSyncing.value }
        runBlocking { repo.addPlaidAccount("i", "B2", "S", "a2") }
        waitFor { hits(SUPABASE) == 5 && hits(HOLDINGS) == 2 && !vm.isSyncing.value }
        // Setting the stamp two days back, in milliseconds, makes the sync due again, so a new
        // view model fetches holdings when it is created.
        settings.lastPlaidSync = recent - 2 * 86_400_000L
        DashboardViewModel(repo, ctx)
        waitFor { hits(HOLDINGS) == 3 }
    }
}
