package com.zallavo.portfolio.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.BottomAppBar
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.zallavo.portfolio.data.repository.AccountWithBalance
import com.zallavo.portfolio.ui.components.AccountCardIcons
import com.zallavo.portfolio.ui.components.BalanceHeader
import com.zallavo.portfolio.ui.components.BreakdownChart
import java.text.NumberFormat
import java.util.Locale

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DashboardScreen(
    viewModel: DashboardViewModel,
    onAddBitcoin: () -> Unit,
    onLinkAccount: () -> Unit,
    onManualEntry: () -> Unit,
    onEditManualBalance: (Int) -> Unit,
    onHistory: () -> Unit,
    onSettings: () -> Unit
) {
    val result by viewModel.syncResult.collectAsStateWithLifecycle()
    val isSyncing by viewModel.isSyncing.collectAsStateWithLifecycle()
    val lastSyncTime by viewModel.lastSyncTime.collectAsStateWithLifecycle()
    // Runs each time the dashboard comes back, so a balance edited elsewhere shows at once.
    LaunchedEffect(Unit) { viewModel.reload() }

    Scaffold(
        topBar = {
            TopAppBar(
                // The syncing line sits in the bar, so the content below never shifts when a sync starts or ends.
                title = {
                    Column {
                        Text("Portfolio Tracker")
                        if (isSyncing) Text("Syncing…", style = MaterialTheme.typography.bodySmall)
                    }
                },
                actions = {
                    IconButton(onClick = viewModel::refresh, enabled = !isSyncing) {
                        Icon(Icons.Filled.Refresh, contentDescription = "Refresh")
                    }
                    IconButton(onClick = onHistory) { Icon(Icons.AutoMirrored.Filled.List, contentDescription = "History") }
                    IconButton(onClick = onSettings) { Icon(Icons.Filled.Settings, contentDescription = "Settings") }
                }
            )
        },
        bottomBar = {
            BottomAppBar {
                listOf("Add Bitcoin" to onAddBitcoin, "Link Account" to onLinkAccount, "Manual Entry" to onManualEntry)
                    .forEach { (text, onClick) -> TextButton(onClick, Modifier.weight(1f)) { Text(text) } }
            }
        }
    ) { padding ->
        Column(
            Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            result?.let { r ->
                BalanceHeader(
                    totalUsd = r.totalUsd,
                    highWatermarkUsd = r.highWatermarkUsd,
                    highWatermarkDate = r.highWatermarkDate,
                    lastUpdated = r.accounts.mapNotNull { it.lastUpdated }.maxOrNull() ?: lastSyncTime
                )
                BreakdownChart(r.bitcoinUsd, r.plaidUsd, r.manualUsd)
                r.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                r.accounts.forEach { item ->
                    AccountCard(
                        item,
                        onEdit = if (item.account.type == "manual") ({ onEditManualBalance(item.account.id) }) else null,
                        onDelete = { viewModel.deleteAccount(item.account.id) }
                    )
                }
            }
        }
    }
}

/** One account: label, institution, balance (BTC too for bitcoin) and its holdings; edit is for manual accounts only. */
@Composable
private fun AccountCard(item: AccountWithBalance, onEdit: (() -> Unit)?, onDelete: () -> Unit) {
    val usd = NumberFormat.getCurrencyInstance(Locale.US)
    val quantity = NumberFormat.getNumberInstance(Locale.US).apply { maximumFractionDigits = 4 }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(item.account.label, style = MaterialTheme.typography.titleMedium)
                    item.account.institutionName?.takeIf { it.isNotBlank() }?.let {
                        Text(it, style = MaterialTheme.typography.bodySmall)
                    }
                }
                if (onEdit != null) IconButton(onClick = onEdit, content = AccountCardIcons.editBalanceIcon)
                IconButton(onClick = onDelete, content = AccountCardIcons.deleteIcon)
            }
            Text(usd.format(item.balanceUsd), style = MaterialTheme.typography.titleLarge)
            item.balanceBtc?.let { Text(String.format(Locale.US, "%.8f BTC", it)) }
            item.holdings.forEach { h ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(h.symbol, Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                    Text(quantity.format(h.quantity), style = MaterialTheme.typography.bodySmall)
                    Text(usd.format(h.valueUsd), style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}

/** The other screens' frame: a top bar with a title and a back arrow calling [onBack], then a padded column. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun BackScaffold(title: String, onBack: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title) },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
                }
            )
        }
    ) { padding ->
        Column(
            Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            content = content
        )
    }
}
