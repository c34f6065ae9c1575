/*
 * Shows a dialog asking whether to continue a device scan whose stored result is waiting for a
 * continuation decision. It loads DeviceRuntimeV39 from storage, observes its state, and appears
 * only when no scan is running and the result carries the pending flag. Each answer is first saved
 * to the stored report. Only after a successful save does a "continue" answer start the scan
 * service with the report's scan mode. A failed save keeps the dialog open with a retry message.
 */
package com.calteria.cyrven.ui.screens.homescan

import android.content.Context
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.calteria.cyrven.security.homescan.AntivixDeviceScanServiceV39
import com.calteria.cyrven.security.homescan.DeviceRuntimeV39
import kotlinx.coroutines.launch

@Composable
fun DeviceScanContinuationPromptV54() {
    val context = LocalContext.current
    val applicationContext = context.applicationContext
    // The effect is keyed on the application context, so loading runs again only if that context
    // changes and not on every recomposition.
    LaunchedEffect(applicationContext) {
        DeviceRuntimeV39.hydrate(context)
    }
    val state by DeviceRuntimeV39.state.collectAsState()
    val result = state.result
    val prompt = if (!state.isRunning && result?.continuationPendingV54 == true) {
        result
    } else {
        null
    } ?: return
    val scope = rememberCoroutineScope()
    // Keying by scan id gives a newly pending scan fresh busy and message state.
    val answering = remember(prompt.scanIdV39) {
        mutableStateOf(false)
    }
    val message = remember(prompt.scanIdV39) {
        mutableStateOf<String?>(null)
    }
    fun answer(continueScan: Boolean) {
        // Blocks a second tap from launching another save while one is in flight. The finally
        // block resets the flag.
        if (answering.value) return
        answering.value = true
        scope.launch {
            try {
                // Clears the pending flag on the stored report before acting on the decision.
                val saved = DeviceRuntimeV39.updateReportV54(
                    context,
                    prompt.scanIdV39
                ) { current ->
                    current.copy(continuationPendingV54 = false)
                }
                // When the update returns false, no scan starts even if the user chose to
                // continue.
                if (!saved) {
                    message.value =
                        "Karar kaydedilemedi. Yeniden deneyebilirsin."
                } else if (continueScan) {
                    AntivixDeviceScanServiceV39.start(context, prompt.scanModeV44)
                }
            } catch (_: Exception) {
                message.value = "Karar kaydedilemedi. Yeniden deneyebilirsin."
            } finally {
                answering.value = false
            }
        }
    }
    // Dismissing the dialog counts as declining, unless an answer is already being saved.
    AlertDialog(
        onDismissRequest = {
            if (!answering.value) answer(continueScan = false)
        },
        shape = RoundedCornerShape(26.dp),
        containerColor = Color(0xFF0A1623),
        titleContentColor = Color(0xFFF1F6FC),
        textContentColor = Color(0xFFB3C6D9),
        title = {
            Text(text = "Taramaya devam edilsin mi?")
        },
        text = {
            Text(
                text = message.value ?: "Tarama bir saat sürdü ve henüz tamamlanmadı." +
                    " Tamamlanan sonuçlar korundu. Devam edersen kalan öğeler yeni bir saatlik" +
                    " oturumda incelenir; değişmeyen doğrulanmış sonuçlar yeniden kullanılır."
            )
        },
        confirmButton = {
            TextButton(
                onClick = { answer(continueScan = true) },
                enabled = !answering.value
            ) {
                // The label changes while the save is running.
                Text(
                    text = if (answering.value) "Hazırlanıyor…" else "Devam et"
                )
            }
        },
        dismissButton = {
            TextButton(
                onClick = { answer(continueScan = false) },
                enabled = !answering.value
            ) {
                Text(text = "Şimdi değil")
            }
        }
    )
}
