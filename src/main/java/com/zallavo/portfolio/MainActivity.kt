package com.zallavo.portfolio

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.MaterialTheme
import com.zallavo.portfolio.data.AppSettings
import com.zallavo.portfolio.data.db.AppDatabase
import com.zallavo.portfolio.data.remote.BitcoinApi
import com.zallavo.portfolio.data.remote.CoinGeckoApi
import com.zallavo.portfolio.data.remote.PlaidApi
import com.zallavo.portfolio.data.remote.SupabaseApi
import com.zallavo.portfolio.data.repository.BitcoinRepository
import com.zallavo.portfolio.data.repository.PlaidRepository
import com.zallavo.portfolio.data.repository.PortfolioRepository
import com.zallavo.portfolio.data.repository.SupabaseRepository
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The start: builds the database, the remote APIs from BuildConfig's addresses and the repositories,
 * then shows the navigation host.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val database = AppDatabase.getInstance(this)
        val plaidRepository = PlaidRepository(applicationContext, api(BuildConfig.PLAID_URL))
        // A blank Supabase address means there is no scraper table to read.
        val supabaseRepository = BuildConfig.SUPABASE_URL.takeIf { it.isNotBlank() }
            ?.let { SupabaseRepository(api<SupabaseApi>(it), BuildConfig.SUPABASE_KEY) }
        val portfolioRepository = PortfolioRepository(
            database,
            database.accountDao(),
            database.balanceSnapshotDao(),
            database.holdingDao(),
            database.dailySnapshotDao(),
            BitcoinRepository(api<BitcoinApi>(BuildConfig.MEMPOOL_URL), api<CoinGeckoApi>(BuildConfig.COINGECKO_URL)),
            plaidRepository,
            supabaseRepository
        )
        val appSettings = AppSettings(applicationContext)
        // Change notifications are on by default; from Android 13 posting them needs the user's grant.
        if (Build.VERSION.SDK_INT >= 33 && appSettings.notificationsEnabled &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            registerForActivityResult(ActivityResultContracts.RequestPermission()) {}
                .launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        setContent {
            MaterialTheme {
                PortfolioNavHost(portfolioRepository, plaidRepository, appSettings)
            }
        }
    }

    private inline fun <reified T> api(baseUrl: String): T = Retrofit.Builder()
        .baseUrl(baseUrl)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(T::class.java)
}
