package com.calteria.cyrven.security.homescan

import com.calteria.cyrven.FakeAndroidKeyStore
import android.content.Context
import androidx.lifecycle.ViewModelProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.calteria.cyrven.security.behavior.resetMovementControllerV35
import com.calteria.cyrven.security.home.HomeSecurityStore
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import android.os.Looper

/**
 * Test fixture: the device-scan singletons outlive one Robolectric test, so each test starts them
 * afresh, as a new process would: no session, no loaded history, empty stores; WorkManager is
 * initialised for this test's application (the library manifest that would do it is not merged).
 */
object HomeScanTestSupport {
    fun freshProcess(context: Context) {
        FakeAndroidKeyStore.install()
        // Environment.isExternalStorageManager() reads the first external directory.
        ShadowEnvironment.addExternalDir("emulated")
        val runtime = DeviceRuntimeV39::class.java
        fun field(name: String) = runtime.getDeclaredField(name).apply { isAccessible = true }
        (field("job").get(DeviceRuntimeV39) as Job?)?.let { runBlocking { it.cancel(); it.join() } }
        val session = field("session").get(DeviceRuntimeV39)
        session.javaClass.getDeclaredField("running").apply { isAccessible = true }.setBoolean(session, false)
        val history = field("historyV46").get(DeviceRuntimeV39)
        history.javaClass.getDeclaredField("loaded").apply { isAccessible = true }.setBoolean(history, false)
        history.javaClass.getDeclaredField("loading").apply { isAccessible = true }.set(history, null)
        @Suppress("UNCHECKED_CAST")
        (field("mutable").get(DeviceRuntimeV39) as MutableStateFlow<HomeDeepScanUiState>).value = HomeDeepScanUiState()
        HomeDeepScanStore.clear()
        HomeSecurityStore.reset()
        resetMovementControllerV35()
        // The default view-model factory keeps the first test's Application; a view model made
        // with it would read that test's files.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        WorkManagerImpl.setDelegate(null)
        WorkManager.initialize(context, Configuration.Builder().build())
    }

    fun await(timeoutMs: Long = 20_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not reached in $timeoutMs ms" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
