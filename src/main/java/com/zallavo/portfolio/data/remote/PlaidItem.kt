/*
 * Item identifier, plus nullable institution id and consent expiration kept as unparsed text.
 */
package com.zallavo.portfolio.data.remote

data class PlaidItem(
    val item_id: String,
    val institution_id: String?,
    val consent_expiration_time: String?,
)
