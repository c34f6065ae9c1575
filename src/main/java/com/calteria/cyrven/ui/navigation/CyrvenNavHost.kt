/*
 * Builds the app's single Compose navigation graph, starting at the home destination. Each route
 * maps to one screen, and most screens get small lambdas that call the controller rather than the
 * controller itself; ScanScreen is the exception and receives it directly. One ScanViewModel is
 * created above the graph and handed to both the device-scan detail and APK-scan screens, so they
 * share its state. Routes come from CyrvenDestination, from the private constants below, and from
 * literal strings.
 */
package com.calteria.cyrven.ui.navigation

import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import com.calteria.cyrven.ui.screens.AppsScreen
import com.calteria.cyrven.ui.screens.HomeActionMode
import com.calteria.cyrven.ui.screens.HomeActionScreen
import com.calteria.cyrven.ui.screens.HomeScreen
import com.calteria.cyrven.ui.screens.NetworkScreen
import com.calteria.cyrven.ui.screens.ReportsScreen
import com.calteria.cyrven.ui.screens.SettingsScreenHost
import com.calteria.cyrven.ui.screens.TimelineScreen
import com.calteria.cyrven.ui.screens.WeeklyReportScreen
import com.calteria.cyrven.ui.screens.scan.ApkScanScreen
import com.calteria.cyrven.ui.screens.scan.ScanDetailScreen
import com.calteria.cyrven.ui.screens.scan.ScanMode
import com.calteria.cyrven.ui.screens.scan.ScanScreen
import com.calteria.cyrven.ui.screens.scan.ScanViewModel
import com.calteria.cyrven.ui.screens.theftguard.PhysicalProtectionScreen

/**
 * These routes are not CyrvenDestination entries, so they can only be reached with these exact
 * strings.
 */
private const val HOME_SANITIZE_ROUTE = "home-sanitize"
private const val HOME_SECURITY_SCAN_ROUTE = "home-security-scan"
private const val PHYSICAL_PROTECTION_ROUTE = "physical-protection"

@Composable
fun CyrvenNavHost(navController: NavHostController) {
    // Created outside NavHost, so it is scoped to the caller's ViewModelStoreOwner rather than to
    // a back stack entry, and it outlives moves between scan routes.
    val scanViewModel: ScanViewModel = viewModel()

    NavHost(
        navController = navController,
        startDestination = CyrvenDestination.Home.route,
    ) {
        composable(CyrvenDestination.Home.route) {
            HomeScreen(
                onOpenScan = { navController.navigate(HOME_SECURITY_SCAN_ROUTE) },
                onOpenSanitize = { navController.navigate(HOME_SANITIZE_ROUTE) },
                onOpenSettings = {
                    navController.navigate(CyrvenDestination.Settings.route) {
                        // If Settings is already on top, no second copy is pushed.
                        launchSingleTop = true
                    }
                },
                videoHostedV54 = true
            )
        }
        // Scan and sanitize use the same screen and differ only in the mode passed in.
        composable(HOME_SECURITY_SCAN_ROUTE) {
            HomeActionScreen(
                mode = HomeActionMode.SCAN,
                onBack = { navController.popBackStack() }
            )
        }
        composable(HOME_SANITIZE_ROUTE) {
            HomeActionScreen(
                mode = HomeActionMode.SANITIZE,
                onBack = { navController.popBackStack() }
            )
        }
        composable(CyrvenDestination.Apps.route) {
            AppsScreen()
        }

        // ── Scan ───────────────────────────────────────────────────────────
        composable(CyrvenDestination.Scan.route) {
            // A device tap opens the home security-scan route, not "scan/device"; launchSingleTop
            // stops repeated taps from stacking copies.
            ScanScreen(
                navController,
                onDeviceClick = {
                    navController.navigate(HOME_SECURITY_SCAN_ROUTE) {
                        launchSingleTop = true
                    }
                },
            )
        }

        // Literal routes: any navigate call to them must match these strings exactly.
        composable("scan/device") {
            ScanDetailScreen(
                mode      = ScanMode.DEVICE,
                onBack    = { navController.popBackStack() },
                vm        = scanViewModel,
            )
        }

        composable("scan/apk") {
            ApkScanScreen(
                onBack = { navController.popBackStack() },
                vm = scanViewModel,
            )
        }

        composable(CyrvenDestination.Network.route) {
            NetworkScreen()
        }
        composable(CyrvenDestination.Timeline.route) {
            // These navigate calls set no launchSingleTop, so each call pushes a new entry.
            TimelineScreen(
                onOpenReports = { navController.navigate(CyrvenDestination.Reports.route) }
            )
        }
        composable(CyrvenDestination.Reports.route) {
            ReportsScreen(
                onOpenWeeklyReport = { navController.navigate(CyrvenDestination.WeeklyReport.route) }
            )
        }
        composable(CyrvenDestination.WeeklyReport.route) {
            WeeklyReportScreen()
        }
        composable(CyrvenDestination.Settings.route) {
            SettingsScreenHost(
                onOpenPhysicalProtection = { navController.navigate(PHYSICAL_PROTECTION_ROUTE) },
                onBack = { if (!navController.popBackStack()) navController.returnHomeV54() },
            )
        }
        composable(PHYSICAL_PROTECTION_ROUTE) {
            PhysicalProtectionScreen(onBack = { navController.popBackStack() })
        }
    }
}
