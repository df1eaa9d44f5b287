/*
 * Collects a label, an optional institution and a balance, checks them on Save and creates a
 * manual account through the repository before calling onSuccess. The three inputs are saveable,
 * so they survive recreation, while the error message is not.
 */
package com.zallavo.portfolio.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import com.zallavo.portfolio.data.repository.PortfolioRepository
import kotlinx.coroutines.launch

/** A manual account: label (required), institution and a balance in US dollars (must be a number). */
@Composable
fun ManualEntryScreen(portfolioRepository: PortfolioRepository, onSuccess: () -> Unit, onBack: () -> Unit) {
    var label by rememberSaveable { mutableStateOf("") }
    var institution by rememberSaveable { mutableStateOf("") }
    var balance by rememberSaveable { mutableStateOf("") }
    var message by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    BackScaffold("Manual Entry", onBack) {
        OutlinedTextField(label, { label = it }, Modifier.fillMaxWidth(), label = { Text("Label") }, singleLine = true)
        OutlinedTextField(
            institution, { institution = it }, Modifier.fillMaxWidth(), label = { Text("Institution") }, singleLine = true
        )
        OutlinedTextField(
            balance, { balance = it }, Modifier.fillMaxWidth(), label = { Text("Balance (USD)") }, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
        )
        message?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // The label is checked before the amount, so with both wrong only "Enter a label" shows; a
        // message stays until a later press sets another or the screen is left.
        Button(onClick = {
            val amount = balance.trim().toDoubleOrNull()
            when {
                label.isBlank() -> message = "Enter a label"
                amount == null -> message = "Enter the balance as a number"
                else -> scope.launch {
                    // Label and institution are stored trimmed, so a blank institution becomes an
                    // empty string; onSuccess waits for the insert.
                    portfolioRepository.addManualAccount(label.trim(), institution.trim(), amount)
                    onSuccess()
                }
            }
        }) { Text("Save") }
    }
}
