/*
 * Local state starts from the stored settings and mirrors each edit at once, while every change is
 * written straight into AppSettings with no save step. The switch row writes its value on each
 * toggle, and the threshold field writes only text that parses to a positive number.
 */
package com.zallavo.portfolio.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardType
import com.zallavo.portfolio.data.AppSettings
import com.zallavo.portfolio.data.repository.PortfolioRepository

/** Change notifications on or off and their threshold in percent, written to [appSettings] as they change. */
@Composable
fun SettingsScreen(appSettings: AppSettings, portfolioRepository: PortfolioRepository, onBack: () -> Unit) {
    var enabled by remember { mutableStateOf(appSettings.notificationsEnabled) }
    // The float is shown with a trailing ".0" removed, so a stored 5.0 reads as "5" while 2.5
    // stays "2.5".
    var threshold by remember { mutableStateOf(appSettings.notificationThresholdPercent.toString().removeSuffix(".0")) }

    BackScaffold("Settings", onBack) {
        Row(
            Modifier.fillMaxWidth().toggleable(enabled, role = Role.Switch) {
                enabled = it
                appSettings.notificationsEnabled = it
            },
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("Change notifications", Modifier.weight(1f))
            Switch(checked = enabled, onCheckedChange = null)
        }
        OutlinedTextField(
            threshold,
            { text ->
                threshold = text
                // Only a positive number is stored; anything else leaves the saved threshold as it was.
                text.trim().toFloatOrNull()?.takeIf { it > 0 }?.let { appSettings.notificationThresholdPercent = it }
            },
            Modifier.fillMaxWidth(),
            label = { Text("Threshold (%)") },
            singleLine = true,
            isError = threshold.trim().toFloatOrNull()?.takeIf { it > 0 } == null,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
        )
    }
}
