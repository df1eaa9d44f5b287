/*
 * One position: quantity with the institution's price and value, plus optional cost basis and
 * currency.
 */
package com.zallavo.portfolio.data.remote

data class PlaidHolding(
    val account_id: String,
    val security_id: String,
    val quantity: Double,
    val institution_value: Double,
    val institution_price: Double,
    val cost_basis: Double?,
    val iso_currency_code: String?,
)
