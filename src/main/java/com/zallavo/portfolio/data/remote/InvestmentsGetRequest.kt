/*
 * Groups client_id, secret and access_token into one request object.
 */
package com.zallavo.portfolio.data.remote

data class InvestmentsGetRequest(
    val client_id: String,
    val secret: String,
    val access_token: String
)
