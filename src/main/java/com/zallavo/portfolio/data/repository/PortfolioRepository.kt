package com.zallavo.portfolio.data.repository

import com.zallavo.portfolio.data.db.AccountDao
import com.zallavo.portfolio.data.db.AppDatabase
import com.zallavo.portfolio.data.db.BalanceSnapshotDao
import com.zallavo.portfolio.data.db.DailySnapshotDao
import com.zallavo.portfolio.data.db.HoldingDao
import com.zallavo.portfolio.data.model.Account
import com.zallavo.portfolio.data.model.BalanceSnapshot
import com.zallavo.portfolio.data.model.Holding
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
                ticker = "CASH",
                quantity = 1.0,
                valueUsd = balanceUsd,
                fetchedAt = now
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
                ticker = "CASH",
                quantity = 1.0,
                valueUsd = balanceUsd,
                fetchedAt = now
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

}
