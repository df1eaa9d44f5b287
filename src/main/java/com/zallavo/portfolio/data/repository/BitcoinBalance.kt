package com.zallavo.portfolio.data.repository

/**
 * Bitcoin balance response with USD value
 */
data class BitcoinBalance(
    val address: String,
    val balanceSats: Long,
    val balanceBtc: Double,
    val balanceUsd: Double
)
