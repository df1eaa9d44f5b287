/*
 * Account balance amounts and their currency code; every field may be null.
 */
package com.zallavo.portfolio.data.remote

data class PlaidBalances(
    val current: Double?,
    val available: Double?,
    val iso_currency_code: String?,
)
