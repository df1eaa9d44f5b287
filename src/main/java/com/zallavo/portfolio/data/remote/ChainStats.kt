/*
 * Counts and sums of funded and spent outputs, plus a transaction count, for one address.
 */
package com.zallavo.portfolio.data.remote

data class ChainStats(
    val funded_txo_count: Int,
    val funded_txo_sum: Long,
    val spent_txo_count: Int,
    val spent_txo_sum: Long,
    val tx_count: Int
)
