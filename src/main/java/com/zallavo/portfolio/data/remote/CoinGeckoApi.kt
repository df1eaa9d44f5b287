/*
 * Declares a Retrofit GET for a price lookup; called with no arguments, it sends ids=bitcoin and
 * vs_currencies=usd and returns a PriceResponse.
 */
package com.zallavo.portfolio.data.remote

import retrofit2.http.GET
import retrofit2.http.Query

interface CoinGeckoApi {
    @GET("api/v3/simple/price")
    suspend fun getBtcPrice(
        @Query("ids") ids: String = "bitcoin",
        @Query("vs_currencies") vsCurrencies: String = "usd"
    ): PriceResponse
}
