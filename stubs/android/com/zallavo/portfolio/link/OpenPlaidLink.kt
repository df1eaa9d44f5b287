// Stand-in for Plaid Link's Android SDK (com.plaid.link), which cannot run here: this contract and
// PlaidLinkActivity take its place, and its public tokens are the ones the Plaid stub server (stubs/plaid.py) accepts.
package com.zallavo.portfolio.link

import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract
import java.io.Serializable

/** What Plaid Link hands back: a public token to exchange, or the reason the user left. */
sealed interface LinkResult : Serializable {
    data class Success(val publicToken: String, val institutionName: String, val institutionId: String) : LinkResult
    data class Exit(val errorMessage: String) : LinkResult
}

/** Opens Plaid Link with a link token; the result rides in the returned intent, as the SDK's does. */
class OpenPlaidLink : ActivityResultContract<String, LinkResult>() {
    override fun createIntent(context: Context, input: String): Intent =
        Intent(context, PlaidLinkActivity::class.java).putExtra(EXTRA_LINK_TOKEN, input)

    @Suppress("DEPRECATION")
    override fun parseResult(resultCode: Int, intent: Intent?): LinkResult =
        intent?.getSerializableExtra(EXTRA_RESULT) as? LinkResult ?: LinkResult.Exit("Plaid Link was closed before an account was linked")

    companion object {
        const val EXTRA_LINK_TOKEN = "link_token"
        const val EXTRA_RESULT = "link_result"
    }
}
