package com.zallavo.portfolio.data.repository

/**
 * One position of a linked or scraped account, in US dollars.
 */
data class PlaidHoldingInfo(
    val symbol: String,
    val name: String,
    val quantity: Double,
    val value: Double
)
