/*
 * Holds the created link_token with its expiration, kept as text, and request_id.
 */
package com.zallavo.portfolio.data.remote

data class LinkTokenCreateResponse(
    val link_token: String,
    val expiration: String,
    val request_id: String
)
