/*
 * Groups client_id, secret and public_token as three required strings.
 */
package com.zallavo.portfolio.data.remote

data class PublicTokenExchangeRequest(
    val client_id: String,
    val secret: String,
    val public_token: String
)
