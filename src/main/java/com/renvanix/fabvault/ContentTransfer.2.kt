package com.renvanix.fabvault

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.net.URL
import java.security.MessageDigest

const val CONTENT_BASE = "https://content.example/rathe-dict/"

// Accepts only HTTPS URLs on the content host below the app's content path.
fun checkedContentUrl(value: String): URL {
    val parsed = URL(value)
    if (
        parsed.protocol != "https" ||
        parsed.host != "content.example" ||
        parsed.port !in listOf(-1, 443) ||
        parsed.userInfo != null ||
        !parsed.path.startsWith("/rathe-dict/") ||
        parsed.path.contains("..")
    ) throw IllegalArgumentException("Untrusted content URL")
    return parsed
}
/**
 * Streams the file in 64 KiB chunks so large files are never held in memory; returns 64 lowercase
 * hex characters.
 */
fun sha256(file: File): String {
    val digest = MessageDigest.getInstance("SHA-256")
    file.inputStream().buffered().use { stream ->
        val buffer = ByteArray(1 shl 16)
        while (true) {
            val read = stream.read(buffer)
            if (read < 0) break
            digest.update(buffer, 0, read)
        }
    }
    // Masking with 0xff keeps negative bytes two digits: byte -1 becomes "ff", not "ffffffff".
    return digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
}
// Resolves a card image path inside root, rejecting traversal and empty segments.
fun safeImageFile(root: File, path: String): File {
    // Empty segments reject "//" and a trailing slash.
    if (!path.startsWith("images/cards/") || path.contains('\\') || path.split('/').any { it == ".." || it.isEmpty() })
        throw IllegalArgumentException("Unsafe image path")
    val resolved = File(root, path).canonicalFile
    // Path.startsWith compares whole segments, so a sibling like "root2" does not match "root",
    // and canonicalFile has already resolved symlinks.
    if (!resolved.toPath().startsWith(root.canonicalFile.toPath())) throw IllegalArgumentException("Image path outside package")
    return resolved
}
private fun InputStream.readBytesLimited(limit: Int): ByteArray {
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(8192)
    while (true) {
        val read = read(buffer)
        if (read < 0) break
        // Checked before writing, so output never exceeds limit; exactly limit bytes is allowed.
        if (output.size() + read > limit) throw IllegalStateException("Metadata exceeds size limit")
        output.write(buffer, 0, read)
    }
    return output.toByteArray()
}
