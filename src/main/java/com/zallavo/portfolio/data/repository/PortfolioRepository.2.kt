package com.zallavo.portfolio.data.repository

import android.util.Log
import com.zallavo.portfolio.data.db.AccountDao
import com.zallavo.portfolio.data.db.BalanceSnapshotDao
import com.zallavo.portfolio.data.db.HoldingDao
import com.zallavo.portfolio.data.model.BalanceSnapshot
import com.zallavo.portfolio.data.model.Holding

class PortfolioRepository(
    private val accountDao: AccountDao,
    private val balanceSnapshotDao: BalanceSnapshotDao,
    private val holdingDao: HoldingDao,
    private val bitcoinRepository: BitcoinRepository
) {

    // Reads the bitcoin accounts, fetches the BTC price and each address balance, stores
    // snapshots and holdings, and falls back to last known balances when a fetch fails.
    suspend fun syncBitcoin(): Pair<Double, List<AccountWithBalance>> {
        val accounts = accountDao.getAccountsByTypeOnce("bitcoin")
        // With no bitcoin accounts nothing is fetched, and the total is 0.0.
        if (accounts.isEmpty()) return Pair(0.0, emptyList())

        var totalBtcUsd = 0.0
        val results = mutableListOf<AccountWithBalance>()

        // A failed price fetch skips every address lookup and returns the last known balances for
        // all accounts instead.
        try {
            bitcoinRepository.getBtcPrice()
        } catch (e: Exception) {
            Log.w("PortfolioRepository", "Failed to fetch BTC price", e)
            return getLastKnownBitcoinBalances()
        }

        for (account in accounts) {
            try {
                val balance = bitcoinRepository.getAddressBalance(account.identifier)
                // One timestamp is shared by the snapshot, the holding and the result, so all
                // three match for this sync.
                val now = System.currentTimeMillis()
                
                balanceSnapshotDao.insert(
                    BalanceSnapshot(
                        accountId = account.id,
                        balanceUsd = balance.balanceUsd,
                        balanceSats = balance.balanceSats,
                        updatedAt = now
                    )
                )

                // Existing holdings are cleared first, so after a successful sync the account
                // keeps a single BTC holding row.
                holdingDao.deleteForAccount(account.id)
                holdingDao.insert(
                    Holding(
                        accountId = account.id,
                        asset = "BTC",
                        balance = balance.balanceBtc,
                        balanceUsd = balance.balanceUsd,
                        updatedAt = now
                    )
                )

                results.add(
                    AccountWithBalance(
                        account = account,
                        balanceUsd = balance.balanceUsd,
                        balanceBtc = balance.balanceBtc,
                        holdingDisplays = listOf(
                            HoldingDisplay(
                                asset = "BTC",
                                assetName = "Bitcoin",
                                balance = balance.balanceBtc,
                                balanceUsd = balance.balanceUsd
                            )
                        ),
                        updatedAt = now
                    )
                )
                totalBtcUsd += balance.balanceUsd
            } catch (e: Exception) {
                // A failure here affects only this account. Its last known balance is still added
                // to the list and the total, and the loop goes on.
                Log.w("PortfolioRepository", "Failed to fetch ${account.label}", e)
                val (usd, awb) = getLastKnownForAccount(account)
                results.add(awb)
                totalBtcUsd += usd
            }
        }
        return Pair(totalBtcUsd, results)
    }
}
