/*
 * Declares a Retrofit GET that puts the given address into the path and returns its
 * MempoolAddressResponse.
 */
package com.zallavo.portfolio.data.remote

import retrofit2.http.GET
import retrofit2.http.Path

interface BitcoinApi {
    @GET("api/address/{address}")
    suspend fun getAddressInfo(@Path("address") address: String): MempoolAddressResponse
}
