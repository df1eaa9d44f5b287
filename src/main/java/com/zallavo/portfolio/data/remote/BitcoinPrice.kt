/*
 * Holds one price as a Double in the usd field.
 */
package com.zallavo.portfolio.data.remote

data class BitcoinPrice(
    val usd: Double
)
