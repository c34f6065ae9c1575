/*
 * Chooses which home action screen to open: scanning or sanitizing.
 */
package com.calteria.cyrven.ui.screens

enum class HomeActionMode { SCAN, SANITIZE }
