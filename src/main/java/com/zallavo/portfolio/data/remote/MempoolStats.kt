package com.zallavo.portfolio.data.remote

/**
 * mempool.space address-stats shape.
 */
data class MempoolStats(
    val funded_txo_count: Int,
    val funded_txo_sum: Long,
    val spent_txo_count: Int,
    val spent_txo_sum: Long,
    val tx_count: Int,
)
