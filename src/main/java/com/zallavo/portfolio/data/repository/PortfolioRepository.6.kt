package com.zallavo.portfolio.data.repository

import com.zallavo.portfolio.data.db.AccountDao
import com.zallavo.portfolio.data.model.Account

class PortfolioRepository(
    private val accountDao: AccountDao
) {

    /**
     * Returns the last synced balances for all accounts from the database.
     *
     * Combines the last known bitcoin, scraped, plaid and manual account balances:
     * - totalUsd: sum of all sources in USD
     * - btcUsd: total bitcoin account value in USD
     * - plaidUsd: total plaid and scraped account value in USD
     * - manualUsd: total manual account value in USD
     * - highwatermarkUsd / highwatermarkDate: high watermark for the computed total
     * - accountsWithBalances: list of all accounts with their last known balances
     */
    suspend fun getLastSyncedBalances(): SyncResult {
        // Get last synced balances from database
        val accountsWithBalances = mutableListOf<AccountWithBalance>()

        // BTC accounts - sum all BTC balances
        val (btcUsd, btcAccountsWithBalances) = getLastKnownBitcoinBalances()

        //scraped accounts - sum all scraped balances
        val (scrapedUsd, scrapedAccountsWithBalances) = getLastKnownScrapedBalances()

        // Plaid accounts - sum all plaid balances
        val (plaidUsd, plaidAccountsWithBalances) = getLastKnownPlaidBalances()

        // manual accounts - sum all manual balances
        val (manualUsd, manualAccountsWithBalances) = getManualBalances()

        // Accounts are listed grouped as bitcoin, scraped, plaid, then manual, whatever order the
        // balances were fetched in.
        accountsWithBalances.addAll(btcAccountsWithBalances)
        accountsWithBalances.addAll(scrapedAccountsWithBalances)
        accountsWithBalances.addAll(plaidAccountsWithBalances)
        accountsWithBalances.addAll(manualAccountsWithBalances)

        // The total must be computed before the watermark lookup, which takes it as input.
        val totalUsd = btcUsd + scrapedUsd + plaidUsd + manualUsd

        // Get high watermark
        val highWatermark = getHighWatermark(totalUsd)

        // The returned plaidUsd folds in scraped balances, so totalUsd = btcUsd + plaidUsd +
        // manualUsd still holds. For example, bitcoin 100, scraped 20, plaid 30 and manual 50 give
        // totalUsd 200 and plaidUsd 50. success is always true on this path.
        return SyncResult(
            success = true,
            totalUsd = totalUsd,
            btcUsd = btcUsd,
            plaidUsd = plaidUsd + scrapedUsd,
            manualUsd = manualUsd,
            highwatermarkUsd = highWatermark.totalUsd,
            highwatermarkDate = highWatermark.date,
            accountsWithBalances = accountsWithBalances
        )
    }

    /**
     * Gets the total USD value and list of all bitcoin accounts with their last synced balance.
     * Refer to getLastSyncedBalances method above for more info.
     */
    private suspend fun getLastKnownBitcoinBalances(): Pair<Double, List<AccountWithBalance>> {
        val btcAccounts = accountDao.getAccountsByTypeOnce("bitcoin")
        return getLastKnownForAccounts(btcAccounts)
    }

    /**
     * Gets the total USD value and list of all plaid accounts with their last synced balance.
     * Refer to getLastSyncedBalances method above for more info.
     */
    private suspend fun getLastKnownPlaidBalances(): Pair<Double, List<AccountWithBalance>> {
        val plaidAccounts = accountDao.getAccountsByTypeOnce("plaid")
        return getLastKnownForAccounts(plaidAccounts)
    }

    /**
     * Gets the total USD value and list of all scraped accounts with their last synced balance.
     * Refer to getLastSyncedBalances method above for more info.
     */
    private suspend fun getLastKnownScrapedBalances(): Pair<Double, List<AccountWithBalance>> {
        val scrapedAccounts = accountDao.getAccountsByTypeOnce("scraped")
        return getLastKnownForAccounts(scrapedAccounts)
    }

    /**
     * Common method for bitcoin, plaid, and scraped.
     * Refer to getLastSyncedBalances method above for more info.
     */
    private suspend fun getLastKnownForAccounts(accounts: List<Account>): Pair<Double, List<AccountWithBalance>> {
        // With no accounts this returns 0.0 and an empty list.
        var totalUsd = 0.0
        val accountsWithBalances = mutableListOf<AccountWithBalance>()

        for (account in accounts) {
            // Each account adds exactly one entry, kept in input order, and its USD value is added
            // to the running sum.
            val (usd, accountWithBalance) = getLastKnownForAccount(account)
            accountsWithBalances.add(accountWithBalance)
            totalUsd += usd
        }
        return totalUsd to accountsWithBalances
    }

}
