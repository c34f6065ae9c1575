/*
 * Finds a ZIP archive's end record and central directory by direct seeks, checks each central
 * entry against its local header and data bounds, and returns a ZipLayoutV25 with every record
 * plus the raw end-record bytes. All file access goes through read, which checks the range first.
 * layout calls budget.check once per entry, so a large directory can be stopped. Multi-disk
 * archives, ZIP64, encrypted entries and methods other than stored or deflated raise
 * ScanProblemV25 instead of being skipped.
 */
package com.calteria.cyrven.security.apk

import java.io.File
import java.io.RandomAccessFile

/**
 * Reads a ZIP's end record and central directory straight from the file, so the layout the
 * signature check covers is the one the entries are read from.
 */
object AntivixZipV25 {
    /**
     * Standard ZIP signatures for the end record, a central directory header and a local file
     * header, compared with values from BytesV25.u32.
     */
    private const val EOCD = 0x06054b50L
    private const val CENTRAL = 0x02014b50L
    private const val LOCAL = 0x04034b50L

    fun read(raf: RandomAccessFile, offset: Long, length: Int): ByteArray {
        // Out-of-file ranges are rejected before any allocation, so a bogus offset or length taken
        // from a header becomes a ScanProblemV25. offset + length is a Long, so an Int length
        // cannot overflow it.
        if (offset < 0 || length < 0 || offset + length > raf.length()) throw ScanProblemV25("Arşiv konumu dosya sınırlarının dışında.")
        val bytes = ByteArray(length)
        raf.seek(offset)
        raf.readFully(bytes)
        return bytes
    }

    fun layout(archive: File, budget: ScanBudgetV25): ZipLayoutV25 = RandomAccessFile(archive, "r").use { raf ->
        val length = raf.length()
        if (length < 22) throw ScanProblemV25("Arşiv sonu kaydı bulunamadı.")
        // The end record is 22 bytes plus a comment of at most 65535 bytes.
        val tailStart = maxOf(0L, length - 22 - 65_535)
        val tail = BytesV25(read(raf, tailStart, (length - tailStart).toInt()))
        // The scan starts at the last position where a full 22-byte record fits and moves
        // backward. For a 1,000-byte file, tailStart is 0 and the scan begins at 978.
        var at = tail.size - 22
        // The last end record whose comment runs exactly to the end of the file is taken.
        while (at >= 0 && !(tail.u32(at) == EOCD && at + 22 + tail.u16(at + 20) == tail.size)) at--
        if (at < 0) throw ScanProblemV25("Arşiv sonu kaydı bulunamadı.")
        val eocd = tailStart + at
        val diskEntries = tail.u16(at + 8)
        val count = tail.u16(at + 10)
        val centralSize = tail.u32(at + 12)
        val central = tail.u32(at + 16)
        // The disk numbers at +4 and +6 must be zero, and the entry count for this disk must equal
        // the total.
        if (tail.u16(at + 4) != 0 || tail.u16(at + 6) != 0 || diskEntries != count) throw ScanProblemV25("Çok parçalı arşivler desteklenmiyor.")
        // These fields at their all-ones maximum are the ZIP64 markers, so they are rejected
        // rather than followed.
        if (count == 0xffff || centralSize == 0xffffffffL || central == 0xffffffffL) throw ScanProblemV25("ZIP64 arşivleri desteklenmiyor.")
        // The central directory must end exactly where the end record starts.
        if (central + centralSize != eocd) throw ScanProblemV25("Arşiv merkezi dizini end kaydıyla uyuşmuyor.")
        if (count > budget.limits.maxEntries) throw ScanProblemV25("Arşiv dosya sayısı sınırına ulaştı.")
        // toInt below needs the size to fit in an Int. The earlier check only ties it to the end
        // record's position.
        if (centralSize > Int.MAX_VALUE) throw ScanProblemV25("Arşiv merkezi dizini çok büyük.")
        val directory = BytesV25(read(raf, central, centralSize.toInt()))
        val names = HashSet<String>()
        val records = ArrayList<ZipRecordV25>(count)
        // p walks the directory bytes. Each record is 46 fixed bytes followed by the name, extra
        // field and comment.
        var p = 0
        repeat(count) {
            budget.check()
            if (directory.u32(p) != CENTRAL) throw ScanProblemV25("Arşiv merkezi dizin kaydı geçersiz.")
            val flags = directory.u16(p + 8)
            val method = directory.u16(p + 10)
            val crc = directory.u32(p + 16)
            val compressed = directory.u32(p + 20)
            val size = directory.u32(p + 24)
            val nameLength = directory.u16(p + 28)
            val extraLength = directory.u16(p + 30)
            val commentLength = directory.u16(p + 32)
            val local = directory.u32(p + 42)
            val name = String(directory.slice(p + 46, nameLength), Charsets.UTF_8)
            if (flags and 1 != 0) throw ScanProblemV25("$name: Şifreli arşiv girdisi desteklenmiyor.")
            if (method != 0 && method != 8) throw ScanProblemV25("$name: Arşiv sıkıştırma yöntemi desteklenmiyor.")
            // Rejecting repeated names means each name maps to exactly one record.
            if (name.isEmpty() || !names.add(name)) throw ScanProblemV25("Arşivde boş veya yinelenen girdi adı var.")
            if (method == 0 && compressed != size) throw ScanProblemV25("$name: Sıkıştırılmamış girdinin boyutları uyuşmuyor.")
            // The whole 30-byte local header must lie before the central directory.
            if (local + 30 > central) throw ScanProblemV25("$name: Yerel girdi başlığı merkezi dizinin dışında.")
            val header = BytesV25(read(raf, local, 30))
            if (header.u32(0) != LOCAL) throw ScanProblemV25("$name: Yerel girdi başlığı geçersiz.")
            val localNameLength = header.u16(26)
            // Data begins after the local header's own name and extra lengths, and its extra
            // length may differ from the central record's.
            val dataStart = local + 30 + localNameLength + header.u16(28)
            // Name bytes are compared raw, not as decoded strings.
            if (localNameLength != nameLength || !read(raf, local + 30, nameLength).contentEquals(directory.slice(p + 46, nameLength))) {
                throw ScanProblemV25("$name: Yerel ve merkezi girdi adları uyuşmuyor.")
            }
            // compressed comes from the central record. For stored entries it already equals size,
            // because of the check above.
            if (dataStart + compressed > central) throw ScanProblemV25("$name: Girdi verisi merkezi dizinle çakışıyor.")
            records += ZipRecordV25(name, flags, method, crc, compressed, size, local, dataStart)
            p += 46 + nameLength + extraLength + commentLength
        }
        // After count records, the bytes consumed must equal the declared size exactly, so
        // trailing or missing directory bytes are rejected.
        if (p.toLong() != centralSize) throw ScanProblemV25("Arşiv merkezi dizin boyutu uyuşmuyor.")
        // The kept end-record bytes run from eocd to the end of the file, comment included.
        ZipLayoutV25(central, centralSize, eocd, read(raf, eocd, (length - eocd).toInt()), records)
    }
}
