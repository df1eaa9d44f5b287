/*
 * Pairs an address with its ChainStats and MempoolStats.
 */
package com.zallavo.portfolio.data.remote

data class MempoolAddressResponse(
    val address: String,
    val chain_stats: ChainStats,
    val mempool_stats: MempoolStats
)
