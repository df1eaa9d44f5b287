package com.zallavo.portfolio.data.repository

/**
 * One balance row scraped into Supabase; updatedAt is the row's ISO-8601 timestamp text.
 */
data class ScrapedBalance(
    val institution: String,
    val accountName: String,
    val balanceUsd: Double,
    val holdings: List<PlaidHoldingInfo>,
    val updatedAt: String?
)
