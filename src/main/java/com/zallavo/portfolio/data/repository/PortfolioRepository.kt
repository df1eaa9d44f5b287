package com.zallavo.portfolio.data.repository

import android.util.Log
import androidx.room.withTransaction
import com.zallavo.portfolio.data.db.AccountDao
import com.zallavo.portfolio.data.db.AppDatabase
import com.zallavo.portfolio.data.db.BalanceSnapshotDao
import com.zallavo.portfolio.data.db.DailySnapshotDao
import com.zallavo.portfolio.data.db.HoldingDao
import com.zallavo.portfolio.data.model.Account
import com.zallavo.portfolio.data.model.BalanceSnapshot
import com.zallavo.portfolio.data.model.DailySnapshot
import com.zallavo.portfolio.data.model.Holding
import java.text.SimpleDateFormat
import java.time.OffsetDateTime
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.Flow

class PortfolioRepository(
    private val database: AppDatabase,
    private val accountDao: AccountDao,
    private val balanceSnapshotDao: BalanceSnapshotDao,
    private val holdingDao: HoldingDao,
    private val dailySnapshotDao: DailySnapshotDao,
    private val bitcoinRepository: BitcoinRepository,
    private val plaidRepository: PlaidRepository,
    private val supabaseRepository: SupabaseRepository? = null
) {
    companion object {
        private const val TAG = "PortfolioRepository"
    }

    // Accounts

    fun getAllAccounts(): Flow<List<Account>> = accountDao.getAllAccounts()

    suspend fun addBitcoinAddress(label: String, address: String): Long {
        return accountDao.insert(
            Account(type = "bitcoin", label = label, identifier = address)
        )
    }

    /**
     * deleteAccount splits this identifier on '|' to find the item, so the format must stay
     * itemId|plaidAccountId.
     */
    suspend fun addPlaidAccount(itemId: String, label: String, institutionName: String, plaidAccountId: String): Long {
        // Store itemId|plaidAccountId as identifier
        return accountDao.insert(
            Account(
                type = "plaid",
                label = label,
                identifier = "$itemId|$plaidAccountId",
                institutionName = institutionName
            )
        )
    }

    suspend fun addManualAccount(label: String, institutionName: String, balanceUsd: Double): Long {
        val accountId = accountDao.insert(
            Account(
                type = "manual",
                label = label,
                identifier = "manual_${System.currentTimeMillis()}",
                institutionName = institutionName
            )
        )
        // One timestamp for both rows keeps the snapshot and the CASH holding in step.
        val now = System.currentTimeMillis()
        balanceSnapshotDao.insert(
            BalanceSnapshot(0, accountId.toInt(), balanceUsd, balanceUsd, now)
        )
        // A manual balance is held as 1.0 unit of CASH worth the whole balance.
        holdingDao.insert(
            Holding(
                accountId = accountId.toInt(),
                symbol = "CASH",
                quantity = 1.0,
                valueUsd = balanceUsd,
                lastUpdated = now
            )
        )
        return accountId
    }

    suspend fun updateManualBalance(accountId: Int, balanceUsd: Double) {
        val now = System.currentTimeMillis()
        balanceSnapshotDao.insert(
            BalanceSnapshot(0, accountId, balanceUsd, balanceUsd, now)
        )
        // Clearing first keeps a single CASH holding per manual account. The snapshot above is
        // appended, so balance history is kept.
        holdingDao.deleteForAccount(accountId)
        holdingDao.insert(
            Holding(
                accountId = accountId,
                symbol = "CASH",
                quantity = 1.0,
                valueUsd = balanceUsd,
                lastUpdated = now
            )
        )
    }

    suspend fun getLatestBalance(accountId: Int): BalanceSnapshot? {
        return balanceSnapshotDao.getLatestForAccount(accountId)
    }

    suspend fun deleteAccount(accountId: Int) {
        val account = accountDao.getAccountById(accountId)
        if (account?.type == "plaid") {
            val parts = account.identifier.split("|")
            // Identifiers not in itemId|plaidAccountId form skip item removal, and only the local
            // row is deleted.
            if (parts.size == 2) {
                val itemId = parts[0]
                val allPlaid = accountDao.getAccountsByTypeOnce("plaid")
                // The account being deleted is still stored at this point, so a count of 1 means
                // it is the last account under this item. This check must run before deleteById.
                val sameItem = allPlaid.filter { it.identifier.startsWith("$itemId|") }
                // Remove the Plaid item once its last account goes
                if (sameItem.size <= 1) {
                    plaidRepository.removeItem(itemId)
                }
            }
        }
        accountDao.deleteById(accountId)
    }

    // Reads the bitcoin accounts, fetches the BTC price and each address balance, stores
    // snapshots and holdings, and falls back to last known balances when a fetch fails; each
    // failure is added to errors, which syncAll reports.
    suspend fun syncBitcoin(errors: MutableList<String> = mutableListOf()): Pair<Double, List<AccountWithBalance>> {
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
            Log.w(TAG, "Failed to fetch BTC price", e)
            errors.add("Bitcoin sync failed: ${e.message}")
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
                        rawBalance = balance.balanceSats.toDouble(),
                        timestamp = now
                    )
                )

                // Existing holdings are cleared first, so after a successful sync the account
                // keeps a single BTC holding row.
                holdingDao.deleteForAccount(account.id)
                holdingDao.insert(
                    Holding(
                        accountId = account.id,
                        symbol = "BTC",
                        quantity = balance.balanceBtc,
                        valueUsd = balance.balanceUsd,
                        lastUpdated = now
                    )
                )

                results.add(
                    AccountWithBalance(
                        account = account,
                        balanceUsd = balance.balanceUsd,
                        balanceBtc = balance.balanceBtc,
                        holdings = listOf(
                            HoldingDisplay(
                                symbol = "BTC",
                                name = "Bitcoin",
                                quantity = balance.balanceBtc,
                                valueUsd = balance.balanceUsd
                            )
                        ),
                        lastUpdated = now
                    )
                )
                totalBtcUsd += balance.balanceUsd
            } catch (e: Exception) {
                // A failure here affects only this account. Its last known balance is still added
                // to the list and the total, and the loop goes on.
                Log.w(TAG, "Failed to fetch ${account.label}", e)
                errors.add("Bitcoin sync failed for ${account.label}: ${e.message}")
                val (usd, awb) = getLastKnownForAccount(account)
                results.add(awb)
                totalBtcUsd += usd
            }
        }
        return Pair(totalBtcUsd, results)
    }

    // ---------------------------------------------------------------------------
    // Plaid sync
    // ---------------------------------------------------------------------------

    /**
     * Fetches current holdings from Plaid for all accounts with accountType "plaid".
     * Identifier format: "itemId|plaidAccountId"
     *
     * Deduplicates itemId to minimise API requests: the other accounts of a fetched item are
     * stored from the same response and later reported with their last known value.
     * On error, falls back to last known value and adds the failure to errors.
     *
     * Returns Pair(totalPlaidUsd, List<AccountWithBalance>).
     */
    suspend fun syncPlaid(errors: MutableList<String> = mutableListOf()): Pair<Double, List<AccountWithBalance>> {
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
                        balanceUsd = matchingInfo.totalValue,
                        rawBalance = matchingInfo.totalValue,
                        timestamp = syncTime
                    ))

                    // Replace holdings
                    holdingDao.deleteForAccount(account.id)
                    for (h in matchingInfo.holdings) {
                        holdingDao.insert(Holding(
                            accountId = account.id,
                            symbol = h.symbol,
                            quantity = h.quantity,
                            valueUsd = h.value,
                            lastUpdated = syncTime
                        ))
                    }

                    results.add(AccountWithBalance(
                        account = account,
                        balanceUsd = matchingInfo.totalValue,
                        balanceBtc = null,
                        holdings = matchingInfo.holdings.map { h ->
                            HoldingDisplay(h.symbol, h.name, h.quantity, h.value)
                        },
                        lastUpdated = syncTime
                    ))
                    // totalValue is counted as USD, matching the snapshot's balanceUsd.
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
                            balanceUsd = info.totalValue,
                            rawBalance = info.totalValue,
                            timestamp = syncTime
                        ))

                        // Same replace rule as for the matched account.
                        holdingDao.deleteForAccount(other.id)
                        for (h in info.holdings) {
                            holdingDao.insert(Holding(
                                accountId = other.id,
                                symbol = h.symbol,
                                quantity = h.quantity,
                                valueUsd = h.value,
                                lastUpdated = syncTime
                            ))
                        }
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "Failed to sync Plaid item $itemId", e)
                errors.add("Plaid sync failed: ${e.message}")
                val (lastKnown, fallbackAwb) = getLastKnownForAccount(account)
                results.add(fallbackAwb)
                totalPlaidUsd += lastKnown
            }
        }

        return totalPlaidUsd to results
    }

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
                    type = "scraped",
                    label = sa.accountName,
                    identifier = "${sa.institution}|${sa.accountName}",
                    institutionName = sa.institution.replaceFirstChar { it.uppercase() },
                )
                val accountId = accountDao.insert(account).toInt()
                // A missing read-back ends the whole transaction block early, so the remaining
                // accounts are skipped while the rows written so far still commit and are
                // returned.
                val inserted = accountDao.getAccountById(accountId) ?: return@withTransaction
                balanceSnapshotDao.insert(
                    BalanceSnapshot(
                        accountId = accountId,
                        balanceUsd = sa.balanceUsd,
                        rawBalance = sa.balanceUsd,
                        timestamp = scrapedAt,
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
                            lastUpdated = scrapedAt,
                        )
                    )
                }
                results.add(
                    AccountWithBalance(
                        account = inserted,
                        balanceUsd = sa.balanceUsd,
                        balanceBtc = null,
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
            Log.w(TAG, "Failed to parse Supabase timestamp: $raw", e)
            null
        }
    }

    /**
     * Sync all data sources and save a snapshot.
     *
     * @param syncPlaid When false, Plaid is not synced; its last known balances are used
     *   via [getLastKnownPlaidBalances].
     *
     * Each source is independent: if Bitcoin, Supabase or Plaid fails, its last known data is used
     * so it doesn't drop to $0 in the total or the high watermark. Any failure is collected into
     * the errors, and the first one is reported in the result.
     */
    suspend fun syncAll(syncPlaid: Boolean): SyncResult {
        val allAccounts = mutableListOf<AccountWithBalance>()
        val errors = mutableListOf<String>()

        // Sync Bitcoin — on failure, fall back to last known balances so total doesn't drop to $0
        val (bitcoinUsd, bitcoinAccounts) = try {
            syncBitcoin(errors)
        } catch (e: Exception) {
            errors.add("Bitcoin sync failed: ${e.message}")
            getLastKnownBitcoinBalances()
        }
        allAccounts.addAll(bitcoinAccounts)

        // Sync Supabase scraper — on failure, fall back to last known balances
        val (supabaseUsd, supabaseAccounts) = try {
            syncSupabase()
        } catch (e: Exception) {
            errors.add("Supabase sync failed: ${e.message}")
            getLastKnownScrapedBalances()
        }
        allAccounts.addAll(supabaseAccounts)

        // Without a Plaid sync, use the last known Plaid balances.
        val (plaidUsd, plaidAccounts) =
            if (!syncPlaid) {
                // Skipping Plaid adds no error, so success can stay true while Plaid figures are
                // stale.
                getLastKnownPlaidBalances()
            } else {
                try {
                    // The this qualifier selects the member function rather than the Boolean
                    // parameter that shares its name.
                    this.syncPlaid(errors)
                } catch (e: Exception) {
                    errors.add("Plaid sync failed: ${e.message}")
                    getLastKnownPlaidBalances()
                }
            }
        allAccounts.addAll(plaidAccounts)

        // Load manual balances
        val (manualUsd, manualAccounts) = getManualBalances()
        // getManualBalances has no fallback, so if it throws, syncAll fails and no snapshot is
        // saved.
        allAccounts.addAll(manualAccounts)

        // Combined USD total (bitcoin + Supabase + Plaid + manual) — recorded as daily snapshot
        val totalUsd = bitcoinUsd + supabaseUsd + plaidUsd + manualUsd

        // Save daily snapshot
        saveDailySnapshot(totalUsd, bitcoinUsd, supabaseUsd + plaidUsd, manualUsd)

        // Get high watermark
        val watermark = getHighWatermark(totalUsd)

        // success is false if any source failed, even though the totals still include fallback
        // balances. Only the first error message is returned. plaidUsd here includes Supabase,
        // matching the split passed to saveDailySnapshot.
        return SyncResult(
            success = errors.isEmpty(),
            totalUsd = totalUsd,
            bitcoinUsd = bitcoinUsd,
            plaidUsd = plaidUsd + supabaseUsd,
            manualUsd = manualUsd,
            highWatermarkUsd = watermark.totalUsd,
            highWatermarkDate = watermark.date,
            accounts = allAccounts,
            error = errors.firstOrNull()
        )
    }

    /**
     * Returns the last synced balances for all accounts from the database.
     *
     * Combines the last known bitcoin, scraped, plaid and manual account balances:
     * - totalUsd: sum of all sources in USD
     * - bitcoinUsd: total bitcoin account value in USD
     * - plaidUsd: total plaid and scraped account value in USD
     * - manualUsd: total manual account value in USD
     * - highWatermarkUsd / highWatermarkDate: high watermark for the computed total
     * - accounts: list of all accounts with their last known balances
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
            bitcoinUsd = btcUsd,
            plaidUsd = plaidUsd + scrapedUsd,
            manualUsd = manualUsd,
            highWatermarkUsd = highWatermark.totalUsd,
            highWatermarkDate = highWatermark.date,
            accounts = accountsWithBalances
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

    private suspend fun getLastKnownForAccount(account: Account): Pair<Double, AccountWithBalance> {
        val snapshot = balanceSnapshotDao.getLatestForAccount(account.id)
        val holdings = holdingDao.getHoldingsForAccountOnce(account.id)

        // Without a snapshot the balance is 0.0, and both balanceBtc and lastUpdated stay null.
        val balance = snapshot?.balanceUsd ?: 0.0
        // Bitcoin raw balances are stored in satoshis.
        val btcBalance = if (account.type == "bitcoin" && snapshot != null) {
            // For example, a raw balance of 150000000 gives 1.5.
            snapshot.rawBalance / 1e8
        } else null

        val display = AccountWithBalance(
            account = account,
            balanceUsd = balance,
            balanceBtc = btcBalance,
            holdings = holdings.map { h ->
                HoldingDisplay(
                    symbol = h.symbol,
                    name = h.symbol,
                    quantity = h.quantity,
                    valueUsd = h.valueUsd,
                )
            },
            lastUpdated = snapshot?.timestamp,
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
            date = today,
            totalUsd = totalUsd,
            bitcoinUsd = btcUsd,
            plaidUsd = plaidTotal,
            manualUsd = manualTotal,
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
            return HighWatermarkSnapshot(totalUsd = currentTotal, date = todayDate())
        }
        val storedDate = dailySnapshotDao.getHighWatermarkDate()
        return HighWatermarkSnapshot(totalUsd = storedHigh, date = storedDate)
    }

    private fun todayDate(): String {
        // Same pattern as saveDailySnapshot, so watermark dates match stored date values.
        return SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
    }
}
