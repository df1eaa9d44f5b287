package com.zallavo.portfolio.data.repository

/**
 * Summary of a linked Plaid account.
 */
data class PlaidAccountInfo(
    val itemId: String,
    val institutionName: String,
    val accountId: String,
    val accountName: String,
    val totalValue: Double,
    val holdings: List<PlaidHoldingInfo>
)
