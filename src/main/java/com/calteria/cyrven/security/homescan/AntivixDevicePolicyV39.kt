/*
 * Decides which paths and apps a scan skips, types a file from its leading bytes and name, picks
 * which files to hash, computes SHA-256 values and turns finding counts into a score. Path checks
 * expect canonical paths. The result of classify is passed to candidate.
 */
package com.calteria.cyrven.security.homescan

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

internal object AntivixDevicePolicyV39 {
    private val partitions=listOf("/system","/system_ext","/vendor","/product","","","/apex")
    /**
     * Matches whole path segments only: "/system/app" is inside "/system", but "/systemx" is not.
     */
    private fun inside(path:String,root:String)=path==root||path.startsWith(root.trimEnd(*charArrayOf())+'/')
    fun isSystemPath(canonical:String)=partitions.any{inside(canonical,it)}
    /**
     * Because and binds tighter than ||, this reads as system path OR (bit 0x80 clear AND bit 0x1
     * set): flags 0x1 excludes, 0x81 does not.
     */
    fun excludeApplication(flags:Int,canonicalSource:String)=isSystemPath(canonicalSource)||(flags and 0x80)==0&&(flags and 1)!=0
    fun excludedDirectory(canonical:String,roots:List<String>,ownPackage:String):Boolean{
        if(isSystemPath(canonical))return true
        // Under each root, skips Android/data, Android/obb, Android/sandbox and only this app's
        // own Android/media folder, e.g. root /storage/emulated/0 excludes
        // /storage/emulated/0/Android/obb/x.
        return roots.any{root->listOf("Android/data","Android/obb","Android/sandbox").any{inside(canonical,"${root.trimEnd(*charArrayOf())}/$it")}||inside(canonical,"${root.trimEnd(*charArrayOf())}/Android/media/$ownPackage")}
    }
    fun insideStorage(path:String,roots:List<String>)=roots.any{inside(path,it)}
    /**
     * Bytes are compared as unsigned values, so 0xff can match; a prefix shorter than the
     * signature never matches.
     */
    private fun classifyStarts(prefix:ByteArray,vararg values:Int)=prefix.size>=values.size&&values.indices.all{(prefix[it].toInt() and 0xff)==values[it]}
    // Magic numbers are checked first; the extension only decides between ambiguous kinds.
    fun classify(prefix:ByteArray,name:String):DeviceFileKindV39{
        val extension=name.substringAfterLast('.',"").lowercase()
        return when{
            // The same PK bytes become APK only when the name ends in .apk, so a renamed APK stays
            // ZIP.
            classifyStarts(prefix,0x50,0x4b,3,4)||classifyStarts(prefix,0x50,0x4b,5,6)||classifyStarts(prefix,0x50,0x4b,7,8)->if(extension=="apk")DeviceFileKindV39.APK else DeviceFileKindV39.ZIP
            classifyStarts(prefix,0x25,0x50,0x44,0x46,0x2d)->DeviceFileKindV39.PDF
            classifyStarts(prefix,0x7f,0x45,0x4c,0x46)->DeviceFileKindV39.ELF
            classifyStarts(prefix,100,101,120,10)->DeviceFileKindV39.DEX
            classifyStarts(prefix,0xca,0xfe,0xba,0xbe)->DeviceFileKindV39.CLASS
            classifyStarts(prefix,0xd0,0xcf,0x11,0xe0,0xa1,0xb1,0x1a,0xe1)->DeviceFileKindV39.OLE
            classifyStarts(prefix,0x23,0x21)||extension in setOf("","","","","","","","")->DeviceFileKindV39.SCRIPT
            extension in setOf("","","","","","","","","","","","","","","","","","","","")->DeviceFileKindV39.OTHER
            // JPEG, PNG, GIF, an ftyp box at offset 4 (needs 12 bytes), RIFF and EBML; reached
            // only after the extension checks above.
            classifyStarts(prefix,0xff,0xd8,0xff)||classifyStarts(prefix,0x89,0x50,0x4e,0x47,0x0d,0x0a,0x1a,0x0a)||classifyStarts(prefix,0x47,0x49,0x46,0x38)||(prefix.size>=12&&String(prefix.copyOfRange(4,8),Charsets.ISO_8859_1)=="ftyp")||classifyStarts(prefix,0x52,0x49,0x46,0x46)||classifyStarts(prefix,0x1a,0x45,0xdf,0xa3)->DeviceFileKindV39.MEDIA
            else->DeviceFileKindV39.OTHER
        }
    }
    fun candidate(kind:DeviceFileKindV39,name:String):Boolean{
        // Every kind except MEDIA and OTHER is a candidate; those two qualify only by extension.
        if(kind!in setOf(DeviceFileKindV39.MEDIA,DeviceFileKindV39.OTHER))return true
        val extension=name.substringAfterLast('.',"").lowercase()
        return extension in setOf("","","","","","","","","","","","","","","","","","","","","","","","","","")
    }
    // Throws when cancelled or interrupted before the end of the stream is reached.
    @Throws(IOException::class,InterruptedException::class,NoSuchAlgorithmException::class)
    fun hash(input:InputStream,keepGoing:()->Boolean={true}):String{
        val digest=MessageDigest.getInstance("SHA-256"); val buffer=ByteArray(64*1024)
        // Stop requests are checked before each read, so hashing halts within one 64 KiB block.
        while(keepGoing()&&!Thread.currentThread().isInterrupted){
            val count=input.read(buffer)
            // A zero-byte read is retried as one single-byte read so the loop cannot spin; -1
            // falls through to finish.
            if(count==0){val byte=input.read(); if(byte>=0){digest.update(byte.toByte());continue}}
            else if(count>0){digest.update(buffer,0,count);continue}
            return digest.digest().joinToString(""){"".format(it.toInt() and 0xff)}
        }
        // Reached only when keepGoing returned false or the thread was interrupted.
        throw InterruptedException("Tarama durduruldu.")
    }
    @Throws(IOException::class,InterruptedException::class,NoSuchAlgorithmException::class)
    fun hash(file:File,keepGoing:()->Boolean={true})=file.inputStream().buffered(64*1024).use{hash(it,keepGoing)}
    fun digest(value:String)=MessageDigest.getInstance("SHA-256").digest(value.toByteArray()).joinToString(""){"".format(it.toInt() and 0xff)}
    /**
     * Accepts exactly 64 lowercase hex digits; uppercase fails.
     */
    fun validHash(value:String)=value.length==64&&value.all{it in '0'..'9'||it in 'a'..'f'}
    /**
     * The worst category wins: malicious 0, suspicious 2, deviceIssues 5 gives 55.
     */
    fun score(malicious:Int,suspicious:Int,deviceIssues:Int)=when{malicious>0->15;suspicious>0->55;deviceIssues>0->85;else->100}
}
