/*
 * Deletes the file named by a home-scan finding only after rechecking that it is in scope and
 * unchanged, then reports the outcome as a FileRemovalV54 value. Scope comes from the finding's
 * flags and hash and from the storage and exclusion checks in AntivixDevicePolicyV39. Identity
 * comes from comparing the hash with the finding and from comparing two attribute reads, taken
 * without following links, before and after hashing.
 */
package com.calteria.cyrven.security.homescan

import java.io.File
import java.nio.file.AccessDeniedException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.NoSuchFileException
import java.nio.file.attribute.BasicFileAttributes

object VerifiedFileRemovalV54 {
    // Rechecks the storage boundary and file metadata immediately before removal.
    fun remove(
        finding: HomeScanFinding,
        roots: List<String>,
        ownPackage: String
    ): FileRemovalV54 {
        // Only remediable file findings whose hash passes validHash go further.
        if (!finding.canRemediate||finding.target!=HomeFindingTarget.FILE||
            !AntivixDevicePolicyV39.validHash(finding.verifiedHashV39)) {
            return FileRemovalV54.OUT_OF_SCOPE
        }
        val path=finding.path?: return FileRemovalV54.OUT_OF_SCOPE
        val source=File(path)
        return try {
            val canonical=source.canonicalPath
            // A canonical path that differs from the absolute path indicates a link or a relative
            // segment, so the file is refused.
            if (canonical!=source.absolutePath||
                !AntivixDevicePolicyV39.insideStorage(canonical,roots)||
                AntivixDevicePolicyV39.excludedDirectory(canonical,roots,ownPackage)) {
                return FileRemovalV54.OUT_OF_SCOPE
            }
            val location=source.toPath()
            val first=try {
                Files.readAttributes(
                    location,
                    BasicFileAttributes::class.java,
                    LinkOption.NOFOLLOW_LINKS
                )
            } catch (e: NoSuchFileException) {
                // A file that is already gone is reported as absent, not as an error.
                return FileRemovalV54.ALREADY_ABSENT
            }
            if (!first.isRegularFile||first.isSymbolicLink) return FileRemovalV54.OUT_OF_SCOPE
            if (AntivixDevicePolicyV39.hash(source)!=finding.verifiedHashV39) {
                return FileRemovalV54.CHANGED
            }
            val second=Files.readAttributes(
                location,
                BasicFileAttributes::class.java,
                LinkOption.NOFOLLOW_LINKS
            )
            // A change in type, resolved path, file key, size or modified time between the two
            // reads means the file may have been replaced while it was being hashed.
            if (!second.isRegularFile||second.isSymbolicLink||
                source.canonicalPath!=canonical||
                first.fileKey()!=second.fileKey()||
                first.size()!=second.size()||
                first.lastModifiedTime()!=second.lastModifiedTime()) {
                return FileRemovalV54.CHANGED
            }
            Files.delete(location)
            // Deletion counts only once the path is confirmed to be gone.
            if (Files.notExists(location,LinkOption.NOFOLLOW_LINKS)) {
                FileRemovalV54.DELETED
            } else FileRemovalV54.FAILED
        } catch (failure: Exception) {
            // Permission errors are kept apart; any other exception becomes FAILED.
            if (failure is SecurityException||failure is AccessDeniedException) {
                FileRemovalV54.ACCESS_DENIED
            } else FileRemovalV54.FAILED
        }
    }
}
