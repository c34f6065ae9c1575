/*
 * One access group's title and description, produced by appAccessV33.
 */
package com.calteria.cyrven.ui.screens

internal data class AppAccessV33(val title: String, val description: String)
