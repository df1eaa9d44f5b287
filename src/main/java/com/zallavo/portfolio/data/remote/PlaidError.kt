/*
 * Error details held as four strings, any of which may be null.
 */
package com.zallavo.portfolio.data.remote

data class PlaidError(
    val error_type: String?,
    val error_code: String?,
    val error_message: String?,
    val display_message: String?,
)
