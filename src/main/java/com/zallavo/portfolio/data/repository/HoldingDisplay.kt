package com.zallavo.portfolio.data.repository

/**
 * Holding display data for UI.
 */
data class HoldingDisplay(
    val symbol: String,
    val name: String,
    val quantity: Double,
    val valueUsd: Double
)
