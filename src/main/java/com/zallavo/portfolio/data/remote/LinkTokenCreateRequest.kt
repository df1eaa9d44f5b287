/*
 * Bundles credentials, a PlaidUser, client name, product and country code lists, language and
 * Android package name for a link token request.
 */
package com.zallavo.portfolio.data.remote

data class LinkTokenCreateRequest(
    val client_id: String,
    val secret: String,
    val user: PlaidUser,
    val client_name: String,
    val products: List<String>,
    val country_codes: List<String>,
    val language: String,
    val android_package_name: String
)
