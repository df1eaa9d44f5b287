/*
 * Builds the app's single navigation graph, which maps string routes to screens and starts at the
 * dashboard. The three objects passed in are handed unchanged to the screens that use them, so
 * every screen shares the same repository and settings instances. The dashboard is the hub: its
 * callbacks push each other route, and every other screen leaves by popping the back stack, which
 * returns to the entry beneath it. Only the dashboard gets a ViewModel; the other screens receive
 * repositories directly.
 */
package com.zallavo.portfolio

import android.app.Application
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.zallavo.portfolio.data.AppSettings
import com.zallavo.portfolio.data.repository.PlaidRepository
import com.zallavo.portfolio.data.repository.PortfolioRepository
import com.zallavo.portfolio.ui.screens.AddBitcoinScreen
import com.zallavo.portfolio.ui.screens.DashboardScreen
import com.zallavo.portfolio.ui.screens.DashboardViewModel
import com.zallavo.portfolio.ui.screens.EditManualBalanceScreen
import com.zallavo.portfolio.ui.screens.HistoryScreen
import com.zallavo.portfolio.ui.screens.LinkAccountScreen
import com.zallavo.portfolio.ui.screens.ManualEntryScreen
import com.zallavo.portfolio.ui.screens.SettingsScreen

@Composable
fun PortfolioNavHost(
    portfolioRepository: PortfolioRepository,
    plaidRepository: PlaidRepository,
    appSettings: AppSettings
) {
    // The remembered controller survives recomposition, and every navigate and popBackStack lambda
    // below captures this one instance.
    val navController = rememberNavController()

    NavHost(
        navController = navController,
        startDestination = "dashboard"
    ) {
        composable("dashboard") {
            // The ViewModel factory needs an Application, so the cast throws a ClassCastException
            // if the application context is not one.
            val application = LocalContext.current.applicationContext as Application
            // viewModel() scopes the instance to the dashboard's back-stack entry, so coming back
            // from another screen reuses the existing DashboardViewModel; the factory runs only
            // when none exists yet.
            val dashboardViewModel: DashboardViewModel = viewModel(
                factory = DashboardViewModel.Factory(portfolioRepository, application)
            )
            // The account id is put into the route text, so id 7 becomes "edit_balance/7", which
            // matches the pattern registered further down.
            DashboardScreen(
                viewModel = dashboardViewModel,
                onAddBitcoin = { navController.navigate("add_bitcoin") },
                onLinkAccount = { navController.navigate("link_account") },
                onManualEntry = { navController.navigate("manual_entry") },
                onEditManualBalance = { accountId -> navController.navigate("edit_balance/$accountId") },
                onHistory = { navController.navigate("history") },
                onSettings = { navController.navigate("settings") }
            )
        }
        composable("add_bitcoin") {
            // onSuccess and onBack both pop, so saving and cancelling return to the same screen.
            AddBitcoinScreen(
                portfolioRepository = portfolioRepository,
                onSuccess = { navController.popBackStack() },
                onBack = { navController.popBackStack() }
            )
        }
        composable("link_account") {
            LinkAccountScreen(
                plaidRepository = plaidRepository,
                portfolioRepository = portfolioRepository,
                onSuccess = { navController.popBackStack() },
                onBack = { navController.popBackStack() }
            )
        }
        composable("manual_entry") {
            ManualEntryScreen(
                portfolioRepository = portfolioRepository,
                onSuccess = { navController.popBackStack() },
                onBack = { navController.popBackStack() }
            )
        }
        // IntType makes navigation parse the path segment as an Int. If the arguments bundle is
        // missing, the block below returns early and the destination shows nothing.
        composable(
            "edit_balance/{accountId}",
            arguments = listOf(navArgument("accountId") { type = NavType.IntType })
        ) { backStackEntry ->
            val accountId = backStackEntry.arguments?.getInt("accountId") ?: return@composable
            EditManualBalanceScreen(
                accountId = accountId,
                portfolioRepository = portfolioRepository,
                onSuccess = { navController.popBackStack() },
                onBack = { navController.popBackStack() }
            )
        }
        // History and settings take only onBack, so they never leave through a success callback.
        composable("history") {
            HistoryScreen(
                portfolioRepository = portfolioRepository,
                onBack = { navController.popBackStack() }
            )
        }
        composable("settings") {
            // Settings is the only destination given appSettings.
            SettingsScreen(
                appSettings = appSettings,
                portfolioRepository = portfolioRepository,
                onBack = { navController.popBackStack() }
            )
        }
    }
}
