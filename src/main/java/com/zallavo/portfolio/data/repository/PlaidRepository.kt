package com.zallavo.portfolio.data.repository

import android.content.Context
import com.google.gson.Gson
import com.zallavo.portfolio.BuildConfig
import com.zallavo.portfolio.data.remote.InvestmentsGetRequest
import com.zallavo.portfolio.data.remote.LinkTokenCreateRequest
import com.zallavo.portfolio.data.remote.PlaidApi
import com.zallavo.portfolio.data.remote.PlaidError
import com.zallavo.portfolio.data.remote.PlaidUser
import com.zallavo.portfolio.data.remote.PublicTokenExchangeRequest
import retrofit2.HttpException
import java.util.UUID

/**
 * Plaid calls with the client id and secret from BuildConfig; each item's access token and
 * institution name stay in private preferences, keyed by item id.
 */
class PlaidRepository(context: Context, private val plaidApi: PlaidApi) {

    private val packageName = context.packageName
    private val prefs = context.getSharedPreferences("plaid_items", Context.MODE_PRIVATE)

    /** Created once and kept, so Plaid sees the same user on every link. */
    private val clientUserId: String
        get() = prefs.getString("client_user_id", null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString("client_user_id", it).apply() }

    suspend fun createLinkToken(): String = plaidCall {
        plaidApi.createLinkToken(
            LinkTokenCreateRequest(
                client_id = BuildConfig.PLAID_CLIENT_ID,
                secret = BuildConfig.PLAID_SECRET,
                user = PlaidUser(clientUserId),
                client_name = "Portfolio Tracker",
                products = listOf("investments"),
                country_codes = listOf("US"),
                language = "en",
                android_package_name = packageName,
            )
        ).link_token
    }

    /** Stores the item's access token and institution name; returns the item id. */
    suspend fun exchangePublicToken(publicToken: String, institutionName: String): String {
        val response = plaidCall {
            plaidApi.exchangePublicToken(
                PublicTokenExchangeRequest(BuildConfig.PLAID_CLIENT_ID, BuildConfig.PLAID_SECRET, publicToken)
            )
        }
        prefs.edit()
            .putString("token_${response.item_id}", response.access_token)
            .putString("institution_${response.item_id}", institutionName)
            .apply()
        return response.item_id
    }

    /** One entry per account of the item; a missing current balance falls back to the holdings' sum. */
    suspend fun getHoldings(itemId: String): List<PlaidAccountInfo> {
        val accessToken = prefs.getString("token_$itemId", null)
            ?: throw IllegalStateException("No access token stored for Plaid item $itemId; link the account again")
        val institutionName = prefs.getString("institution_$itemId", null) ?: ""
        val response = plaidCall {
            plaidApi.getInvestmentHoldings(
                InvestmentsGetRequest(BuildConfig.PLAID_CLIENT_ID, BuildConfig.PLAID_SECRET, accessToken)
            )
        }
        val securities = response.securities.associateBy { it.security_id }
        return response.accounts.map { account ->
            val holdings = response.holdings.filter { it.account_id == account.account_id }.map { h ->
                val security = securities[h.security_id]
                val symbol = security?.ticker_symbol ?: security?.name ?: h.security_id
                PlaidHoldingInfo(symbol, security?.name ?: symbol, h.quantity, h.institution_value)
            }
            PlaidAccountInfo(
                itemId = itemId,
                institutionName = institutionName,
                accountId = account.account_id,
                accountName = account.name,
                totalValue = account.balances.current ?: holdings.sumOf { it.value },
                holdings = holdings,
            )
        }
    }

    fun removeItem(itemId: String) {
        prefs.edit().remove("token_$itemId").remove("institution_$itemId").apply()
    }

    /** Rethrows an HTTP error with the Plaid error body's text to show. */
    private suspend fun <T> plaidCall(block: suspend () -> T): T = try {
        block()
    } catch (e: HttpException) {
        val error = runCatching {
            Gson().fromJson(e.response()?.errorBody()?.string(), PlaidError::class.java)
        }.getOrNull()
        throw Exception(error?.display_message ?: error?.error_message ?: e.message, e)
    }
}
