/*
 * Carries the accounts, holdings and securities lists together with the item and request_id.
 */
package com.zallavo.portfolio.data.remote

data class InvestmentsHoldingsResponse(
    val accounts: List<PlaidAccount>,
    val holdings: List<PlaidHolding>,
    val securities: List<PlaidSecurity>,
    val item: PlaidItem,
    val request_id: String
)
