package com.zallavo.portfolio.data.repository

/**
 * Outcome of a sync, or of reading the last synced balances. plaidUsd includes scraped balances.
 */
data class SyncResult(
    val success: Boolean,
    val totalUsd: Double,
    val bitcoinUsd: Double,
    val plaidUsd: Double,
    val manualUsd: Double,
    val highWatermarkUsd: Double,
    val highWatermarkDate: String?,
    val accounts: List<AccountWithBalance>,
    val error: String? = null
)
