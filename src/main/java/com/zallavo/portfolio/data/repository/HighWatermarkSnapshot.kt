package com.zallavo.portfolio.data.repository

/**
 * Snapshot of high-watermark state.
 */
internal data class HighWatermarkSnapshot(
    val totalUsd: Double,
    val date: String?
)
