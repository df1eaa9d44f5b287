package com.zallavo.portfolio.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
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
import com.zallavo.portfolio.data.repository.PortfolioRepository
import kotlinx.coroutines.launch

/** A label and a bitcoin address; both must be filled in before anything is saved. */
@Composable
fun AddBitcoinScreen(portfolioRepository: PortfolioRepository, onSuccess: () -> Unit, onBack: () -> Unit) {
    var label by rememberSaveable { mutableStateOf("") }
    var address by rememberSaveable { mutableStateOf("") }
    var message by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    BackScaffold("Add Bitcoin", onBack) {
        OutlinedTextField(label, { label = it }, Modifier.fillMaxWidth(), label = { Text("Label") }, singleLine = true)
        OutlinedTextField(address, { address = it }, Modifier.fillMaxWidth(), label = { Text("Address") }, singleLine = true)
        message?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Button(onClick = {
            if (label.isBlank() || address.isBlank()) {
                message = "Enter both a label and an address"
            } else {
                scope.launch {
                    portfolioRepository.addBitcoinAddress(label.trim(), address.trim())
                    onSuccess()
                }
            }
        }) { Text("Save") }
    }
}
