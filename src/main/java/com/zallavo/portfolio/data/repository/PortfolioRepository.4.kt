package com.zallavo.portfolio.data.repository

import android.util.Log
import androidx.room.withTransaction
import com.zallavo.portfolio.data.db.AccountDao
import com.zallavo.portfolio.data.db.AppDatabase
import com.zallavo.portfolio.data.db.BalanceSnapshotDao
import com.zallavo.portfolio.data.db.HoldingDao
import com.zallavo.portfolio.data.model.Account
import com.zallavo.portfolio.data.model.BalanceSnapshot
import com.zallavo.portfolio.data.model.Holding
import java.time.OffsetDateTime

class PortfolioRepository(
    private val database: AppDatabase,
    private val accountDao: AccountDao,
    private val balanceSnapshotDao: BalanceSnapshotDao,
    private val holdingDao: HoldingDao,
    private val supabaseRepository: SupabaseRepository?,
) {
    /**
     * Returns the sum of the manual balances with the per-account rows in the same order.
     */
    suspend fun getManualBalances(): Pair<Double, List<AccountWithBalance>> {
        val accounts = accountDao.getAccountsByTypeOnce("manual")
        var totalManual = 0.0
        val results = accounts.map { account ->
            val (balance, awb) = getLastKnownForAccount(account)
            totalManual += balance
            awb
        }
        return totalManual to results
    }

    suspend fun syncSupabase(): Pair<Double, List<AccountWithBalance>> {
        val repo = supabaseRepository ?: return getLastKnownScrapedBalances()
        val scrapedBalances = repo.getScrapedBalances()

        // An empty remote list falls back to stored data, so a failed or empty fetch never wipes
        // the scraped accounts.
        if (scrapedBalances.isEmpty()) {
            return getLastKnownScrapedBalances()
        }

        val results = mutableListOf<AccountWithBalance>()
        var totalScraped = 0.0

        // Replace all scraped accounts, snapshots and holdings in one transaction
        database.withTransaction {
            // Scraped accounts are rebuilt from scratch on every sync and get new ids each time.
            accountDao.deleteByType("scraped")
            for (sa in scrapedBalances) {
                // A missing or unparseable timestamp becomes the sync time, so the data reads as
                // fresh.
                val scrapedAt = parseSupabaseTimestamp(sa.updatedAt)
                    ?: System.currentTimeMillis()
                val account = Account(
                    accountType = "scraped",
                    name = sa.accountName,
                    externalId = "${sa.institution}|${sa.accountName}",
                    institution = sa.institution.replaceFirstChar { it.uppercase() },
                )
                val accountId = accountDao.insert(account).toInt()
                // A missing read-back ends the whole transaction block early, so the remaining
                // accounts are skipped while the rows written so far still commit and are
                // returned.
                val inserted = accountDao.getAccountById(accountId) ?: return@withTransaction
                balanceSnapshotDao.insert(
                    BalanceSnapshot(
                        accountId = accountId,
                        totalValueUsd = sa.balanceUsd,
                        lastNetWorthUsd = sa.balanceUsd,
                        scrapedAt = scrapedAt,
                    )
                )
                holdingDao.deleteForAccount(accountId)
                for (sh in sa.holdings) {
                    holdingDao.insert(
                        Holding(
                            accountId = accountId,
                            symbol = sh.symbol,
                            quantity = sh.quantity,
                            valueUsd = sh.value,
                            scrapedAt = scrapedAt,
                        )
                    )
                }
                results.add(
                    AccountWithBalance(
                        account = inserted,
                        balanceUsd = sa.balanceUsd,
                        previousBalanceUsd = null,
                        holdings = sa.holdings.map { HoldingDisplay(it.symbol, it.name, it.quantity, it.value) },
                        lastUpdated = scrapedAt,
                    )
                )
                totalScraped += sa.balanceUsd
            }
        }
        return totalScraped to results
    }

    private fun parseSupabaseTimestamp(raw: String?): Long? {
        if (raw.isNullOrBlank()) return null
        return try {
            // Accepts only ISO-8601 text with an offset or Z; a string without an offset throws
            // and yields null.
            OffsetDateTime.parse(raw).toInstant().toEpochMilli()
        } catch (e: Exception) {
            Log.w("PortfolioRepository", "Failed to parse Supabase timestamp: $raw", e)
            null
        }
    }
}
