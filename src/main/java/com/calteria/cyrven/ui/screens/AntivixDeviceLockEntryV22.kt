/*
 * Renders the settings device-lock entry under this older name.
 */
package com.calteria.cyrven.ui.screens

import androidx.compose.runtime.Composable
import com.calteria.cyrven.ui.screens.settings.AntivixDeviceLockEntryV37

@Composable fun AntivixDeviceLockEntryV22() = AntivixDeviceLockEntryV37()
