package com.zallavo.portfolio.data.repository

import com.zallavo.portfolio.data.db.BalanceSnapshotDao
import com.zallavo.portfolio.data.db.DailySnapshotDao
import com.zallavo.portfolio.data.db.HoldingDao
import com.zallavo.portfolio.data.model.Account
import com.zallavo.portfolio.data.model.DailySnapshot
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class PortfolioRepository(
    private val balanceSnapshotDao: BalanceSnapshotDao,
    private val holdingDao: HoldingDao,
    private val dailySnapshotDao: DailySnapshotDao,
) {
    companion object {
    }

    private suspend fun getLastKnownForAccount(account: Account): Pair<Double, AccountWithBalance> {
        val snapshot = balanceSnapshotDao.getLatestForAccount(account.id)
        val holdings = holdingDao.getHoldingsForAccountOnce(account.id)

        // Without a snapshot the balance is 0.0, and both btcBalance and updatedAt stay null.
        val balance = snapshot?.balanceUsd ?: 0.0
        // Bitcoin raw balances are stored in satoshis.
        val btcBalance = if (account.type == "bitcoin" && snapshot != null) {
            // For example, a raw balance of 150000000 gives 1.5.
            snapshot.rawBalance / 1e8
        } else null

        val display = AccountWithBalance(
            account = account,
            balanceUsd = balance,
            btcBalance = btcBalance,
            holdings = holdings.map { h ->
                HoldingDisplay(
                    symbol = h.symbol,
                    name = h.symbol,
                    quantity = h.quantity,
                    valueUsd = h.valueUsd,
                )
            },
            updatedAt = snapshot?.timestamp,
        )
        return Pair(balance, display)
    }

    /** Saves today's totals as a daily snapshot. */
    private suspend fun saveDailySnapshot(totalUsd: Double, btcUsd: Double, plaidTotal: Double, manualTotal: Double) {
        // Locale.US keeps the digits ASCII, and yyyy-MM-dd strings sort in date order. The date
        // comes from the device's default time zone.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val today = dateFormat.format(Date())
        dailySnapshotDao.upsert(DailySnapshot(
            dateStr = today,
            totalUsd = totalUsd,
            btcUsd = btcUsd,
            plaidTotal = plaidTotal,
            manualTotal = manualTotal,
        ))
    }

    suspend fun getDailySnapshots(): List<DailySnapshot> = dailySnapshotDao.getAllOnce()

    suspend fun getDailySnapshotsSince(since: String): List<DailySnapshot> = dailySnapshotDao.getSince(since)

    /** Returns the current total dated today if it exceeds the stored high, otherwise the stored high and its date. */
    private suspend fun getHighWatermark(currentTotal: Double): HighWatermarkSnapshot {
        // With no stored high this falls back to 0.0, so any positive current total becomes the
        // watermark dated today.
        val storedHigh = dailySnapshotDao.getHighWatermarkTotal() ?: 0.0
        // Strict comparison: a total equal to the stored high keeps the stored date instead of
        // moving it to today.
        if (currentTotal > storedHigh) {
            return HighWatermarkSnapshot(amount = currentTotal, date = todayDate())
        }
        val storedDate = dailySnapshotDao.getHighWatermarkDate()
        return HighWatermarkSnapshot(amount = storedHigh, date = storedDate)
    }

    private fun todayDate(): String {
        // Same pattern as saveDailySnapshot, so watermark dates match stored dateStr values.
        return SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
    }
}
