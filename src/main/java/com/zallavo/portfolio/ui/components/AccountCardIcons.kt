/*
 * Holds two composable lambdas that draw filled Material icons, one for editing a balance and one
 * for deleting, so callers can pass them straight into icon slots.
 */
package com.zallavo.portfolio.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

// Icon content for the account card's edit and delete buttons.
internal object AccountCardIcons {
    /**
     * The tint is read from MaterialTheme when the lambda runs inside composition, so it follows
     * whatever theme wraps the caller.
     */
    val editBalanceIcon: @Composable () -> Unit = {
            Icon(
                Icons.Filled.Edit, contentDescription = "Edit balance", tint = MaterialTheme.colorScheme.primary
            )
        }

    val deleteIcon: @Composable () -> Unit = {
            Icon(
                Icons.Filled.Delete, contentDescription = "Delete", tint = MaterialTheme.colorScheme.error
            )
        }
}
