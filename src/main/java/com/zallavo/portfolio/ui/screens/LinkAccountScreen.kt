/*
 * Adds brokerage accounts through Plaid: a link token opens Plaid Link, its public token is
 * exchanged for an item, and the item's accounts are fetched and shown as checkable rows. Every
 * fetched account starts checked, and Add accounts stores only those still checked. Each network
 * step runs through plaidStep, which shares the busy and message state with the buttons.
 */
package com.zallavo.portfolio.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import com.zallavo.portfolio.data.repository.PlaidAccountInfo
import com.zallavo.portfolio.data.repository.PlaidRepository
import com.zallavo.portfolio.data.repository.PortfolioRepository
import com.zallavo.portfolio.link.LinkResult
import com.zallavo.portfolio.link.OpenPlaidLink
import kotlinx.coroutines.launch
import java.text.NumberFormat
import java.util.Locale

/**
 * Link token -> Plaid Link -> public token exchanged -> the item's accounts listed with their values;
 * the ones left checked are stored. Link's exit or a Plaid error shows its message and stores nothing.
 */
@Composable
fun LinkAccountScreen(
    plaidRepository: PlaidRepository,
    portfolioRepository: PortfolioRepository,
    onSuccess: () -> Unit,
    onBack: () -> Unit
) {
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    var institution by remember { mutableStateOf("") }
    // Null until an item's accounts are fetched; it chooses between the connect view and the
    // account list.
    var accounts by remember { mutableStateOf<List<PlaidAccountInfo>?>(null) }
    // Account ids to store; a snapshot state list, so ticking a row recomposes its checkbox and
    // the Add button's enabled state.
    val kept = remember { mutableStateListOf<String>() }
    val scope = rememberCoroutineScope()
    val usd = remember { NumberFormat.getCurrencyInstance(Locale.US) }

    /** Runs a Plaid step with the button disabled; a failure shows its message. */
    fun plaidStep(step: suspend () -> Unit) = scope.launch {
        // busy disables both buttons until finally resets it, whether the step succeeds, throws or
        // is cancelled; the old message is cleared so only this step's error shows, and an
        // exception without a message gets a fixed text.
        busy = true
        message = null
        try {
            step()
        } catch (e: Exception) {
            message = e.message ?: "Plaid request failed"
        } finally {
            busy = false
        }
    }

    val link = rememberLauncherForActivityResult(OpenPlaidLink()) { result ->
        when (result) {
            is LinkResult.Exit -> message = result.errorMessage
            is LinkResult.Success -> plaidStep {
                val itemId = plaidRepository.exchangePublicToken(result.publicToken, result.institutionName)
                val found = plaidRepository.getHoldings(itemId)
                // State is set only after both calls succeed, and accounts last, so a failure
                // leaves the connect view and the list never shows without its institution and
                // checks.
                institution = result.institutionName
                kept.clear()
                kept.addAll(found.map { it.accountId })
                accounts = found
            }
        }
    }

    BackScaffold("Link Account", onBack) {
        val list = accounts
        if (list == null) {
            Text("Sign in to your brokerage with Plaid to add its investment accounts.")
        } else {
            Text(institution, style = MaterialTheme.typography.titleMedium)
            list.forEach { account ->
                val checked = account.accountId in kept
                Row(
                    Modifier.fillMaxWidth().toggleable(checked, role = Role.Checkbox) {
                        if (it) kept.add(account.accountId) else kept.remove(account.accountId)
                    },
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Checkbox(checked, onCheckedChange = null)
                    Text(account.accountName, Modifier.weight(1f))
                    Text(usd.format(account.totalValue))
                }
            }
        }
        message?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        if (busy) CircularProgressIndicator()
        if (list == null) {
            // Creating the token inside plaidStep shows its failure; launch only starts Link, and
            // the outcome comes back to the launcher callback.
            Button(onClick = { plaidStep { link.launch(plaidRepository.createLinkToken()) } }, enabled = !busy) {
                Text("Connect with Plaid")
            }
        } else {
            Button(onClick = {
                plaidStep {
                    // Accounts are added one at a time; if one fails, those before it stay stored
                    // and onSuccess is not called.
                    list.filter { it.accountId in kept }.forEach {
                        portfolioRepository.addPlaidAccount(it.itemId, label = it.accountName, institution, plaidAccountId = it.accountId)
                    }
                    onSuccess()
                }
            }, enabled = !busy && kept.isNotEmpty()) { Text("Add accounts") }
        }
    }
}
