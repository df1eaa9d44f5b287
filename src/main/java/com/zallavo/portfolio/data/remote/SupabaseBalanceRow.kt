package com.zallavo.portfolio.data.remote

/**
 * A single row returned by Supabase from the portfolio_balances table.
 * holdings may be absent.
 */
data class SupabaseBalanceRow(
    val id: Int,
    val institution: String,
    val account_name: String,
    val balance_usd: Double,
    val holdings: String?,
    val updated_at: String
)
