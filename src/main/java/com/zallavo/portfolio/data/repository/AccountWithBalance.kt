package com.zallavo.portfolio.data.repository

import com.zallavo.portfolio.data.model.Account

/**
 * Account with live balance data.
 */
data class AccountWithBalance(
    val account: Account,
    val balanceUsd: Double,
    val balanceBtc: Double?,
    val holdings: List<HoldingDisplay>,
    val lastUpdated: Long?
)
