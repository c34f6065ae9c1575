/*
 * Three filter values: ALL, SUSPICIOUS and DEBUGGABLE.
 */
package com.calteria.cyrven.ui.screens

enum class AppsFilter { ALL, SUSPICIOUS, DEBUGGABLE }
