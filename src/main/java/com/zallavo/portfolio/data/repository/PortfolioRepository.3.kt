package com.zallavo.portfolio.data.repository

import android.util.Log
import com.zallavo.portfolio.data.db.AccountDao
import com.zallavo.portfolio.data.db.BalanceSnapshotDao
import com.zallavo.portfolio.data.db.HoldingDao
import com.zallavo.portfolio.data.model.Account
import com.zallavo.portfolio.data.model.BalanceSnapshot
import com.zallavo.portfolio.data.model.Holding

class PortfolioRepository(
    private val accountDao: AccountDao,
    private val balanceSnapshotDao: BalanceSnapshotDao,
    private val holdingDao: HoldingDao,
    private val plaidRepository: PlaidRepository
) {

    // ---------------------------------------------------------------------------
    // Plaid sync
    // ---------------------------------------------------------------------------

    /**
     * Fetches current holdings from Plaid for all accounts with accountType "plaid".
     * Identifier format: "itemId|plaidAccountId"
     *
     * Deduplicates itemId to minimise API requests: the other accounts of a fetched item are
     * stored from the same response and later reported with their last known value.
     * On error, falls back to last known value.
     *
     * Returns Pair(totalPlaidUsd, List<AccountWithBalance>).
     */
    suspend fun syncPlaid(): Pair<Double, List<AccountWithBalance>> {
        val plaidAccounts = accountDao.getAccountsByTypeOnce("plaid")
        if (plaidAccounts.isEmpty()) return 0.0 to emptyList()

        var totalPlaidUsd = 0.0
        val results = mutableListOf<AccountWithBalance>()

        // Track which itemIds have been fetched successfully this sync round
        val fetchedItemIds = mutableSetOf<String>()

        for (account in plaidAccounts) {
            val parts = account.identifier.split("|")
            // Identifiers that do not split into exactly two parts are skipped and left out of
            // results and the total. An ID containing "|" gives more than two parts.
            if (parts.size != 2) continue
            val itemId = parts[0]
            val plaidAccountId = parts[1]

            // Later accounts of an item read back the snapshot and holdings written from the first
            // account's response, which share that response's syncTime.
            if (itemId in fetchedItemIds) {
                // Already stored from an earlier account of this item — use the stored values
                val (lastKnown, lastKnownAwb) = getLastKnownForAccount(account)
                results.add(lastKnownAwb)
                totalPlaidUsd += lastKnown
                continue
            }

            // First time seeing this itemId this sync round — fetch from Plaid
            try {
                val holdingInfos = plaidRepository.getHoldings(itemId)
                // The item is marked fetched only after getHoldings returns, so if it throws, the
                // next account of the same item tries the fetch again instead of reusing stored
                // values.
                fetchedItemIds.add(itemId)

                // One timestamp for every row written from this response, so they all carry the
                // same sync time.
                val syncTime = System.currentTimeMillis()
                // Find the entry matching this specific account
                val matchingInfo = holdingInfos.firstOrNull { it.accountId == plaidAccountId }

                // With no entry for this account, it adds nothing to results or the total, not
                // even a last known value.
                if (matchingInfo != null) {
                    // Record balance snapshot
                    balanceSnapshotDao.insert(BalanceSnapshot(
                        accountId = account.id,
                        balance = matchingInfo.totalValue,
                        usdValue = matchingInfo.totalValue,
                        synced = syncTime
                    ))

                    // Replace holdings
                    holdingDao.deleteForAccount(account.id)
                    for (h in matchingInfo.holdings) {
                        holdingDao.insert(Holding(
                            accountId = account.id,
                            symbol = h.symbol,
                            quantity = h.quantity,
                            value = h.value,
                            lastSynced = syncTime
                        ))
                    }

                    results.add(AccountWithBalance(
                        account = account,
                        balance = matchingInfo.totalValue,
                        formattedUsd = null,
                        holdingDetails = matchingInfo.holdings.map { h ->
                            HoldingDisplay(h.symbol, h.name, h.quantity, h.value)
                        },
                        lastSynced = syncTime
                    ))
                    // totalValue is counted as USD, matching the snapshot's usdValue.
                    totalPlaidUsd += matchingInfo.totalValue
                }

                // Store the other accounts of the same item from this response
                for (info in holdingInfos) {
                    if (info.accountId == plaidAccountId) continue
                    // Matches on the exact "itemId|accountId" string, so every stored account with
                    // that identifier gets its own snapshot and holdings.
                    val otherAccounts = plaidAccounts.filter { it.identifier == "$itemId|${info.accountId}" }
                    for (other in otherAccounts) {
                        balanceSnapshotDao.insert(BalanceSnapshot(
                            accountId = other.id,
                            balance = info.totalValue,
                            usdValue = info.totalValue,
                            synced = syncTime
                        ))

                        // Same replace rule as for the matched account.
                        holdingDao.deleteForAccount(other.id)
                        for (h in info.holdings) {
                            holdingDao.insert(Holding(
                                accountId = other.id,
                                symbol = h.symbol,
                                quantity = h.quantity,
                                value = h.value,
                                lastSynced = syncTime
                            ))
                        }
                    }
                }
            } catch (e: Exception) {
                Log.w("PortfolioRepository", "Failed to sync Plaid item $itemId", e)
                val (lastKnown, fallbackAwb) = getLastKnownForAccount(account)
                results.add(fallbackAwb)
                totalPlaidUsd += lastKnown
            }
        }

        return totalPlaidUsd to results
    }

}
