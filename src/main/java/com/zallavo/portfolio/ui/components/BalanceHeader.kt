/*
 * Renders a full-width card showing the portfolio total in US dollars, an optional high-watermark
 * line and an optional last-updated time. One US currency formatter is shared by the total and the
 * watermark so both amounts look the same. The private helper turns a yyyy-MM-dd string into a
 * readable date or null. When it returns null, the header keeps the watermark amount and drops
 * only the date suffix.
 */
package com.zallavo.portfolio.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun BalanceHeader(
    totalUsd: Double,
    highWatermarkUsd: Double,
    highWatermarkDate: String?,
    lastUpdated: Long?,
    modifier: Modifier = Modifier
) {
    val formatter = NumberFormat.getCurrencyInstance(Locale.US)
    // A missing date and an unparseable date both end up null here, and the two cases are handled
    // the same way below.
    val highWatermarkDateLabel = highWatermarkDate?.let { formatHighWatermarkDate(it) }

    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.primaryContainer
    ) {
        Column(
            modifier = Modifier.padding(24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "Portfolio",
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.onPrimaryContainer
            )
            Text(
                text = formatter.format(totalUsd),
                style = MaterialTheme.typography.headlineLarge.copy(
                    fontWeight = FontWeight.Bold,
                    fontSize = 36.sp
                ),
                color = MaterialTheme.colorScheme.onPrimaryContainer
            )
            // A zero or negative watermark hides the whole line. For example, 1234.5 with no
            // usable date renders "HWM $1,234.50".
            if (highWatermarkUsd > 0) {
                val hwmText = buildString {
                    append("HWM ")
                    append(formatter.format(highWatermarkUsd))
                    if (highWatermarkDateLabel != null) {
                        append(" - ")
                        append(highWatermarkDateLabel)
                    }
                }
                Text(
                    text = hwmText,
                    style = MaterialTheme.typography.bodySmall.copy(
                        fontWeight = FontWeight.Medium,
                        fontSize = 13.sp
                    ),
                    color = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.82f)
                )
            }
            if (lastUpdated != null) {
                // lastUpdated is treated as epoch milliseconds. SimpleDateFormat shows it in the
                // device's default time zone as 12-hour time with AM/PM.
                val sdf = SimpleDateFormat("h:mm a", Locale.US)
                Text(
                    text = "Updated ${sdf.format(Date(lastUpdated))}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.7f)
                )
            }
        }
    }
}

private fun formatHighWatermarkDate(rawDate: String): String? {
    return try {
        // Non-lenient mode rejects out-of-range fields such as month 13 instead of rolling them
        // into the next year.
        val inputFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { isLenient = false }
        val parsedDate = inputFormat.parse(rawDate) ?: return null
        SimpleDateFormat("MMM d, yyyy", Locale.US).format(parsedDate)
    } catch (e: Exception) {
        null
    }
}
