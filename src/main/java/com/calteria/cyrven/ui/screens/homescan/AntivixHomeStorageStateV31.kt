/*
 * Pairs the current storage-access flag with the action that requests access.
 */
package com.calteria.cyrven.ui.screens.homescan

class AntivixHomeStorageStateV31(
    val granted: Boolean,
    val requestAccess: () -> Unit,
)
