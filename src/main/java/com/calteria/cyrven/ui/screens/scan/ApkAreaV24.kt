/*
 * Groups APK notes into permission-related or code-related areas.
 */
package com.calteria.cyrven.ui.screens.scan

enum class ApkAreaV24 { PERMISSIONS, CODE }
