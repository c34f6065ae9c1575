/*
 * Remediates findings. File removal goes through VerifiedFileRemovalV54 with canonical storage
 * roots. Uninstall is allowed only after the installed package is re-read and its APK re-hashed.
 */
package com.calteria.cyrven.security.homescan

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.os.storage.StorageManager
import android.os.storage.StorageVolume
import java.io.File
import java.io.IOException

internal object AntivixDeviceRemediationV39 {
    @Throws(IOException::class)
    fun deleteVerified(context:Context,finding:HomeScanFinding):Boolean=removeVerifiedV54(context,finding)==FileRemovalV54.DELETED
    @Throws(IOException::class)
    internal fun removeVerifiedV54(context:Context,finding:HomeScanFinding):FileRemovalV54{
        // On API 30+ every volume with a directory is added as a root too.
        val roots=mutableListOf(Environment.getExternalStorageDirectory())
        if(Build.VERSION.SDK_INT>=30){
            context.getSystemService(StorageManager::class.java)?.storageVolumes?.mapNotNull(StorageVolume::getDirectory)?.let(roots::addAll)
        }
        return VerifiedFileRemovalV54.remove(finding,roots.map{it.canonicalPath},context.packageName)
    }
    /**
     * Only a missing-package error counts as uninstalled; other errors return false.
     */
    internal fun isUninstalledV54(context:Context,packageName:String):Boolean=try{
        context.packageManager.getPackageInfo(packageName,0); false
    }catch(e:PackageManager.NameNotFoundException){true}catch(e:Exception){false}
    // Only allowed when the installed package still matches the verified identity, version and APK hash.
    fun canUninstall(context:Context,finding:HomeScanFinding):Boolean=runCatching{
        val packageName=finding.packageName?:return false
        if(!finding.canRemediate||finding.packageIdentityV39.isEmpty()||!AntivixDevicePolicyV39.validHash(finding.verifiedHashV39))return false
        val info=DevicePackageIdentityV39.get(context,packageName)
        // Any thrown error, such as an unreadable APK, yields false through getOrDefault.
        DevicePackageIdentityV39.identity(info)==finding.packageIdentityV39&&DevicePackageIdentityV39.version(info)==finding.packageVersionV39&&
            AntivixDevicePolicyV39.hash(File(info.applicationInfo?.sourceDir?:return false))==finding.verifiedHashV39
    }.getOrDefault(false)
}
