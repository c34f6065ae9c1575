/*
 * Returns to the home route: does nothing when already there, pops back when home is on the back
 * stack, and otherwise navigates to home fresh.
 */
package com.calteria.cyrven.ui.navigation

import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController

fun NavHostController.returnHomeV54() {
    val currentDestination = currentDestination

    if (currentDestination?.route == CyrvenDestination.Home.route) {
        return
    }

    val didPopIntoHome = popBackStack(
        route = CyrvenDestination.Home.route,
        inclusive = false
    )

    if (didPopIntoHome) return

    navigate(CyrvenDestination.Home.route) {
        // Clears the entries above the start destination so home lands just above it.
        popUpTo(graph.findStartDestination().id) {
            inclusive = false
        }
        launchSingleTop = true
        restoreState = false
    }
}
