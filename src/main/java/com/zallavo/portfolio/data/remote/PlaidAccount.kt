/*
 * One account's identifiers and type labels, with balances nested as PlaidBalances.
 */
package com.zallavo.portfolio.data.remote

data class PlaidAccount(
    val account_id: String,
    val name: String,
    val official_name: String?,
    val type: String,
    val subtype: String?,
    val balances: PlaidBalances,
)
