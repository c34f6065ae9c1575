package com.calteria.cyrven.theftguard

import android.Manifest
import android.app.Application
import android.app.KeyguardManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.security.keystore.KeyGenParameterSpec
import androidx.test.core.app.ApplicationProvider
import com.calteria.cyrven.security.faceguard.FaceGuardLocalFeatures
import com.calteria.cyrven.security.faceguard.FaceGuardStore
import com.calteria.cyrven.security.theftguard.TheftGuardDeviceAdminReceiver
import com.calteria.cyrven.security.theftguard.TheftGuardOverlayService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSettings
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * Test device for the theft guard: an in-memory "AndroidKeyStore" (the JVM has none) so the face
 * template can be stored, and the system states the guard checks (camera, secure lock, device
 * admin, overlay permission).
 */
object TheftGuardTestDevice {
    val app: Application get() = ApplicationProvider.getApplicationContext()

    private val keys = HashMap<String, Key>()

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetCertificateChain(alias: String?): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String?): Certificate? = null
        override fun engineGetCreationDate(alias: String?): Date? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) { keys[alias] = key }
        override fun engineSetKeyEntry(alias: String?, key: ByteArray?, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String?, cert: Certificate?) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases(): java.util.Enumeration<String> = Collections.enumeration(keys.keys)
        override fun engineContainsAlias(alias: String): Boolean = alias in keys
        override fun engineSize(): Int = keys.size
        override fun engineIsKeyEntry(alias: String): Boolean = alias in keys
        override fun engineIsCertificateEntry(alias: String?): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate?): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineLoad(param: KeyStore.LoadStoreParameter?) = Unit
    }

    class Generator : KeyGeneratorSpi() {
        private var alias = ""
        override fun engineInit(random: SecureRandom?) = Unit
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) { alias = (params as KeyGenParameterSpec).keystoreAlias }
        override fun engineInit(keysize: Int, random: SecureRandom?) = Unit
        override fun engineGenerateKey(): SecretKey =
            SecretKeySpec(ByteArray(32).also(SecureRandom()::nextBytes), "AES").also { keys[alias] = it }
    }

    private fun installKeyStore() {
        keys.clear()
        Security.removeProvider("AndroidKeyStore")
        Security.addProvider(object : Provider("AndroidKeyStore", "1.0", "in-memory test key store") {
            init {
                put("KeyStore.AndroidKeyStore", Store::class.java.name)
                put("KeyGenerator.AES", Generator::class.java.name)
            }
        })
    }

    /** Owner face stored, camera granted, secure lock screen, device admin active, overlay allowed. */
    fun ready() {
        installKeyStore()
        val descriptor = FloatArray(FaceGuardLocalFeatures.DIMENSION).also { d ->
            for (block in 0 until d.size / FaceGuardLocalFeatures.BINS) d[block * FaceGuardLocalFeatures.BINS] = 1f
        }
        FaceGuardStore(app).saveTemplate(List(9) { descriptor }, 0.85f, List(9) { 0f }, List(9) { 0f })
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        shadowOf(app.getSystemService(DevicePolicyManager::class.java))
            .setActiveAdmin(ComponentName(app, TheftGuardDeviceAdminReceiver::class.java))
        ShadowSettings.setCanDrawOverlays(true)
    }

    /** Intents the code started for the overlay service so far, delivered to one running service. */
    fun deliverToOverlayService(service: ServiceController<TheftGuardOverlayService>? = null): ServiceController<TheftGuardOverlayService> {
        val controller = service ?: Robolectric.buildService(TheftGuardOverlayService::class.java).create()
        var id = 0
        while (true) {
            val intent: Intent = shadowOf(app).nextStartedService ?: break
            if (intent.component?.className == TheftGuardOverlayService::class.java.name) controller.withIntent(intent).startCommand(0, ++id)
        }
        shadowOf(Looper.getMainLooper()).idle()
        return controller
    }
}
