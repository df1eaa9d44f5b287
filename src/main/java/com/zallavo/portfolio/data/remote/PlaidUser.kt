/*
 * Holds one caller-chosen user identifier string in client_user_id.
 */
package com.zallavo.portfolio.data.remote

data class PlaidUser(
    val client_user_id: String
)
