/*
 * Defines a Retrofit suspend call that reads portfolio balance rows as a list.
 */
package com.zallavo.portfolio.data.remote

import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Query

interface SupabaseApi {

    /**
     * By default it requests all columns, sorted by institution in ascending order.
     */
    @GET("rest/v1/portfolio_balances")
    suspend fun getBalances(
        @Header("apikey") apiKey: String,
        @Query("select") select: String = "*",
        @Query("order") order: String = "institution.asc"
    ): List<SupabaseBalanceRow>
}
