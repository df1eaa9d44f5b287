/*
 * Loads a manual account's latest balance into a text field once, then on Save checks the text and
 * writes it through the repository before calling onSuccess. The field and message live only in
 * this composition, and the save coroutine runs in its scope.
 */
package com.zallavo.portfolio.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import com.zallavo.portfolio.data.repository.PortfolioRepository
import kotlinx.coroutines.launch
import java.util.Locale

/** A new balance for a manual account, pre-filled with its latest one. */
@Composable
fun EditManualBalanceScreen(accountId: Int, portfolioRepository: PortfolioRepository, onSuccess: () -> Unit, onBack: () -> Unit) {
    var balance by remember { mutableStateOf("") }
    var message by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    LaunchedEffect(accountId) {
        portfolioRepository.getLatestBalance(accountId)?.let { balance = String.format(Locale.US, "%.2f", it.balanceUsd) }
    }

    BackScaffold("Edit Balance", onBack) {
        OutlinedTextField(
            balance, { balance = it }, Modifier.fillMaxWidth(), label = { Text("Balance (USD)") }, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
        )
        message?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Button(onClick = {
            val amount = balance.trim().toDoubleOrNull()
            if (amount == null) {
                message = "Enter the balance as a number"
            } else {
                // onSuccess runs only after updateManualBalance returns, so the caller sees the
                // stored value; leaving the screen before that cancels the coroutine and onSuccess
                // never runs.
                scope.launch {
                    portfolioRepository.updateManualBalance(accountId, amount)
                    onSuccess()
                }
            }
        }) { Text("Save") }
    }
}
