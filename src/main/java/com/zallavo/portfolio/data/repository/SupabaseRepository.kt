package com.zallavo.portfolio.data.repository

import com.google.gson.Gson
import com.zallavo.portfolio.data.remote.SupabaseApi

/**
 * Reads the scraped balances table; each row's holdings column is JSON text of
 * [{symbol, name, quantity, value}], or null/blank for none.
 */
class SupabaseRepository(private val supabaseApi: SupabaseApi, private val apiKey: String) {

    private val gson = Gson()

    suspend fun getScrapedBalances(): List<ScrapedBalance> =
        supabaseApi.getBalances(apiKey).map { row ->
            // Gson gives null for null, blank or "null" text, so each of those is no holdings.
            val holdings = gson.fromJson(row.holdings, Array<PlaidHoldingInfo>::class.java)?.toList().orEmpty()
            ScrapedBalance(row.institution, row.account_name, row.balance_usd, holdings, row.updated_at)
        }
}
