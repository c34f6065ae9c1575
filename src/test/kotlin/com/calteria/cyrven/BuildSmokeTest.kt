package com.calteria.cyrven

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.test.core.app.ApplicationProvider
import android.content.pm.PackageManager
import com.calteria.cyrven.security.privacy.PrivacyAnalyzer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BuildSmokeTest {
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Test
    fun resourcesAndInstalledPackagesReachTheAppCode() {
        assertEquals("Cyrven", context.getString(R.string.app_name))

        shadowOf(context.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.example.sms"
            requestedPermissions = arrayOf("android.permission.READ_SMS", "android.permission.ACCESS_FINE_LOCATION")
            applicationInfo = ApplicationInfo().apply { packageName = "com.example.sms" }
        })

        val installed = context.packageManager.getPackageInfo("com.example.sms", PackageManager.GET_PERMISSIONS)
        val assessments = PrivacyAnalyzer().analyze(installed.requestedPermissions!!.toList())
        assertEquals(2, assessments.size)
        assertTrue(assessments.all { it.sensitivity > 0 })
    }
}
