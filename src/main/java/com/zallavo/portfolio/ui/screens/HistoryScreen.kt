/*
 * Shows stored daily totals as a chart followed by one row per day, over either all days or the
 * last thirty. The filter chips set last30Days, which re-keys the effect that loads the snapshots
 * from the repository again.
 */
package com.zallavo.portfolio.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zallavo.portfolio.data.model.DailySnapshot
import com.zallavo.portfolio.data.repository.PortfolioRepository
import com.zallavo.portfolio.ui.components.PortfolioChart
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/** The chart of the daily totals, over all days or the last 30, then each day's total, newest first. */
@Composable
fun HistoryScreen(portfolioRepository: PortfolioRepository, onBack: () -> Unit) {
    // Saveable so the chosen range survives recreation; the loaded list is not saved and is
    // fetched again by the effect.
    var last30Days by rememberSaveable { mutableStateOf(false) }
    var snapshots by remember { mutableStateOf(emptyList<DailySnapshot>()) }
    LaunchedEffect(last30Days) {
        snapshots = if (last30Days) {
            // The cutoff is today's local date minus 30 days, written as yyyy-MM-dd, the same form
            // as the snapshot dates.
            val since = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -30) }.time
            portfolioRepository.getDailySnapshotsSince(SimpleDateFormat("yyyy-MM-dd", Locale.US).format(since))
        } else {
            portfolioRepository.getDailySnapshots()
        }
    }
    val usd = NumberFormat.getCurrencyInstance(Locale.US)

    BackScaffold("History", onBack) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FilterChip(selected = !last30Days, onClick = { last30Days = false }, label = { Text("All") })
            FilterChip(selected = last30Days, onClick = { last30Days = true }, label = { Text("30 days") })
        }
        PortfolioChart(snapshots)
        // The repository gives history oldest first, so asReversed, a reversed view rather than a
        // copy, lists the newest day at the top while the chart gets the stored order.
        snapshots.asReversed().forEach { s ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text(s.date)
                Text(usd.format(s.totalUsd))
            }
        }
    }
}
