/*
 * Wraps a single BitcoinPrice value under the bitcoin property.
 */
package com.zallavo.portfolio.data.remote

data class PriceResponse(
    val bitcoin: BitcoinPrice
)
