/*
 * Descriptive and pricing data for one security; every field except security_id may be null.
 */
package com.zallavo.portfolio.data.remote

data class PlaidSecurity(
    val security_id: String,
    val ticker_symbol: String?,
    val name: String?,
    val type: String?,
    val close_price: Double?,
    val iso_currency_code: String?,
)
