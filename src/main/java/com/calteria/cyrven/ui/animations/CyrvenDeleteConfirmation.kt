/*
 * Shows a delete confirmation only for the SUSPICIOUS and THREAT states, with a fixed title, a
 * subtitle chosen by state, and a row of cancel and delete buttons that call the caller's
 * callbacks. Any other state returns before anything is laid out. The code keeps no state of its
 * own, so the caller decides what deleting or cancelling does.
 */
package com.calteria.cyrven.ui.animations

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.calteria.cyrven.ui.components.CyrvenPrimaryButton

@Composable
fun CyrvenDeleteConfirmation(
    state: CyrvenAnimationState,
    onDelete: () -> Unit,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier
) {
    when (state) {
        CyrvenAnimationState.SUSPICIOUS, CyrvenAnimationState.THREAT -> {
            // The caller's modifier comes first in the chain and is applied only here; the inner
            // Row and the buttons start from a fresh Modifier.
            Column(
                modifier = modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start
            ) {
                val title = "YOK EDİLSİN Mİ?"
                Text(
                    text = title,
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.titleMedium
                )
                
                // Both states share the same layout, so this subtitle is the only text that tells
                // the user which risk level was found.
                val subtitle = when (state) {
                    CyrvenAnimationState.SUSPICIOUS -> "Bu dosya şüpheli güvenlik sinyalleri içeriyor."
                    CyrvenAnimationState.THREAT -> "Bu dosya yüksek riskli güvenlik sinyalleri içeriyor."
                    else -> ""
                }
                Text(
                    text = subtitle,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium
                )
                
                // Both buttons have weight 1f, so they split the width left after the 12dp gap
                // equally. For example, a 360dp column minus 20dp of padding on each side leaves
                // 320dp, and each button gets (320 − 12) / 2 = 154dp.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Cancel comes first and is outlined, and the destructive action follows in
                    // the primary style.
                    OutlinedButton(
                        onClick = onCancel,
                        modifier = Modifier.weight(1f)
                    ) {
                            Text("İPTAL")
                    }
                    CyrvenPrimaryButton(
                        text = "YOK ET",
                        onClick = onDelete,
                        modifier = Modifier.weight(1f)
                    )
                }
            }
        }
        // No confirmation is shown for other states
        else -> return
    }
}
