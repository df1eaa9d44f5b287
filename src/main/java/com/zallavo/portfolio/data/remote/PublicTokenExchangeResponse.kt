/*
 * Carries access_token, item_id and request_id, all non-null strings.
 */
package com.zallavo.portfolio.data.remote

data class PublicTokenExchangeResponse(
    val access_token: String,
    val item_id: String,
    val request_id: String
)
