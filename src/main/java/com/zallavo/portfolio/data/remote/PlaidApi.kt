/*
 * Declares three suspending POST endpoints, each sending one request object as the body and
 * returning its typed response, so callers must run inside a coroutine.
 */
package com.zallavo.portfolio.data.remote

import retrofit2.http.Body
import retrofit2.http.POST

// ── Retrofit interface ────────────────────────────────────────────────────────

interface PlaidApi {

    /**
     * Create a Plaid Link token.
     */
    @POST("link/token/create")
    suspend fun createLinkToken(@Body request: LinkTokenCreateRequest): LinkTokenCreateResponse

    @POST("item/public_token/exchange")
    suspend fun exchangePublicToken(@Body request: PublicTokenExchangeRequest): PublicTokenExchangeResponse

    /**
     * Failed HTTP responses surface as exceptions thrown from this suspending call.
     */
    @POST("investments/holdings/get")
    suspend fun getInvestmentHoldings(@Body request: InvestmentsGetRequest): InvestmentsHoldingsResponse
}
