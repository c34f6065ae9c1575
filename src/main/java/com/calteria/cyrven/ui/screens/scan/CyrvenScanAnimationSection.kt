/*
 * Builds the scan screen's animation card: a header whose title and subtitle come from the current
 * animation state, above a dark, fixed-height panel that hosts the animation itself. The section
 * holds no state of its own; the state and all three callbacks go straight to CyrvenAnimationHost,
 * so any reaction to delete, cancel or finish comes from the caller. Two private extension
 * functions turn each state into its header text.
 */
package com.calteria.cyrven.ui.screens.scan

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.calteria.cyrven.ui.animations.CyrvenAnimationHost
import com.calteria.cyrven.ui.animations.CyrvenAnimationState

/**
 * The caller owns state changes, and this function only redraws when it gets a new state. The
 * passed modifier is applied to the outer Card alone, and inner elements use fresh Modifiers.
 */
@Composable
fun CyrvenScanAnimationSection(
    state: CyrvenAnimationState,
    onDelete: () -> Unit,
    onCancelDelete: () -> Unit,
    onAnimationFinished: () -> Unit,
    modifier: Modifier = Modifier
) {
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surface
        )
    ) {
        // The 10dp spacing is the only gap between the header block and the panel, because the
        // header has no bottom padding.
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // There is no bottom padding here because the parent Column's spacedBy already
            // separates this block from the panel below.
            Column(
                modifier = Modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp),
                verticalArrangement = Arrangement.spacedBy(3.dp)
            ) {
                Text(
                    text = "LIVE SECURITY ANALYSIS",
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelMedium
                )

                Text(
                    text = state.animationTitle(),
                    style = MaterialTheme.typography.titleMedium
                )

                Text(
                    text = state.animationSubtitle(),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }

            // The Surface and the Box paint the same fixed dark color with the same 20dp shape, so
            // the panel stays dark whatever the theme's surface color is.
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 10.dp),
                shape = RoundedCornerShape(20.dp),
                color = Color(0xFF050812),
                tonalElevation = 0.dp,
                shadowElevation = 0.dp
            ) {
                // The fixed 330dp height gives the host a bounded area. Its fillMaxSize therefore
                // resolves to the full width and exactly 330dp, not to whatever the card might
                // offer.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(330.dp)
                        .background(
                            color = Color(0xFF050812),
                            shape = RoundedCornerShape(20.dp)
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    CyrvenAnimationHost(
                        state = state,
                        onDelete = onDelete,
                        onCancelDelete = onCancelDelete,
                        onAnimationFinished = onAnimationFinished,
                        modifier = Modifier.fillMaxSize()
                    )
                }
            }
        }
    }
}

/**
 * The when is used as an expression without an else branch, so the compiler requires a branch for
 * every state. Adding a state to CyrvenAnimationState means adding a title here.
 */
private fun CyrvenAnimationState.animationTitle(): String {
    return when (this) {
        CyrvenAnimationState.IDLE -> "Ready to inspect"
        CyrvenAnimationState.SCANNING -> "Scanning selected file"
        CyrvenAnimationState.SAFE -> "Analysis completed"
        CyrvenAnimationState.SUSPICIOUS -> "Suspicious indicators found"
        CyrvenAnimationState.THREAT -> "High-risk indicators found"
        CyrvenAnimationState.CONTAINING -> "Containing the selected file"
        CyrvenAnimationState.NEUTRALIZED -> "Threat action completed"
        CyrvenAnimationState.ERROR -> "Analysis could not be completed"
    }
}

/**
 * This mirrors animationTitle branch for branch. A new state needs an entry in both functions, or
 * the build fails at this exhaustive when.
 */
private fun CyrvenAnimationState.animationSubtitle(): String {
    return when (this) {
        CyrvenAnimationState.IDLE -> {
            "Select a file to start a local security analysis."
        }

        CyrvenAnimationState.SCANNING -> {
            "CYRVEN is calculating hashes and security indicators."
        }

        CyrvenAnimationState.SAFE -> {
            "No high-confidence critical indicator was identified."
        }

        CyrvenAnimationState.SUSPICIOUS -> {
            "Review the findings below before taking action."
        }

        CyrvenAnimationState.THREAT -> {
            "High or critical risk signals require your attention."
        }

        CyrvenAnimationState.CONTAINING -> {
            "The visual containment sequence is running."
        }

        CyrvenAnimationState.NEUTRALIZED -> {
            "The visual action sequence has finished."
        }

        CyrvenAnimationState.ERROR -> {
            "Check the error details below and try again."
        }
    }
}
