/*
 * Downloads content packages over HTTPS and unpacks them. URLs are pinned to one host and path,
 * redirects are followed by hand and checked again, and each downloaded or extracted file is
 * compared with a SHA-256 hex digest. A ContentTransfer instance holds the live connection and a
 * stopped flag that pause can set from another thread. Each read loop calls checkRunning, so a
 * pause or a thread interrupt shows up as InterruptedIOException. download fills a partial file
 * and can resume it with a Range request, and the extract methods then unpack a ZIP while bounding
 * each entry's size.
 */
package com.renvanix.fabvault

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.InterruptedIOException
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Collections
import java.util.zip.ZipFile
import org.json.JSONObject

const val CONTENT_BASE = "https://content.example/rathe-dict/"

// Accepts only HTTPS URLs on the content host below the app's content path.
fun checkedContentUrl(value: String): URL {
    // Parsing throws MalformedURLException for unparseable input before any of the checks below
    // run.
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
 * Streams the file through SHA-256 in 64 KiB chunks and returns lowercase hex, the same form that
 * download's regex requires.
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
    // Masking with 0xff makes a signed byte such as -1 print as "ff" rather than "ffffffff".
    return digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
}
// Resolves a card image path inside root, rejecting traversal and empty segments.
fun safeImageFile(root: File, path: String): File {
    // Splitting on '/' also rejects doubled or trailing slashes, because "images/cards/a//b.png"
    // yields an empty segment.
    if (!path.startsWith("images/cards/") || path.contains('\\') || path.split('/').any { it == ".." || it.isEmpty() })
        throw IllegalArgumentException("Unsafe image path")
    // canonicalFile resolves symlinks, so the prefix check below compares real locations.
    val resolved = File(root, path).canonicalFile
    // Path.startsWith compares whole name components, so a sibling such as "root-other" does not
    // count as inside "root".
    if (!resolved.toPath().startsWith(root.canonicalFile.toPath())) throw IllegalArgumentException("Image path outside package")
    return resolved
}
/**
 * Fails before writing the chunk that would cross the limit: with limit 100 and 96 bytes buffered,
 * an 8-byte read throws.
 */
private fun InputStream.readBytesLimited(limit: Int): ByteArray {
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(8192)
    while (true) {
        val read = read(buffer)
        if (read < 0) break
        if (output.size() + read > limit) throw IllegalStateException("Metadata exceeds size limit")
        output.write(buffer, 0, read)
    }
    return output.toByteArray()
}

class ContentTransfer(private val open: (URL) -> HttpURLConnection = { it.openConnection() as HttpURLConnection }) {
    // Holds the connection in use so that pause can disconnect it from another thread; manifest
    // and download reset it to null when they finish.
    @Volatile private var connection: HttpURLConnection? = null
    @Volatile var stopped = false
    // Disconnecting ends a read that is blocked on the connection, and the stopped flag makes the
    // next checkRunning throw.
    fun pause() { stopped = true; connection?.disconnect() }
    fun checkRunning() { if (stopped || Thread.currentThread().isInterrupted) throw InterruptedIOException("Download paused; tap Retry to resume") }
    // Makes up to four requests. Each Location is resolved against the current URL and checked
    // again, and a positive offset adds an open-ended Range header to every hop.
    private fun connect(value: String, offset: Long = 0): HttpURLConnection {
        var url = checkedContentUrl(value)
        repeat(4) {
            checkRunning()
            val next = open(url)
            connection = next
            next.connectTimeout = 15_000; next.readTimeout = 30_000; next.instanceFollowRedirects = false; next.setRequestProperty("Accept-Encoding", "identity")
            if (offset > 0) next.setRequestProperty("Range", "bytes=$offset-")
            // Reading responseCode sends the request. Any status that is not a redirect is
            // returned to the caller to judge.
            if (next.responseCode !in listOf(301, 302, 303, 307, 308)) return next
            val location = next.getHeaderField("Location") ?: error("Missing redirect location")
            next.disconnect(); url = checkedContentUrl(URL(url, location).toString())
        }
        // Reached only when all four responses were redirects.
        error("Too many redirects")
    }
    fun manifest(): String = connect("${CONTENT_BASE}manifest.json").let {
        // Only HTTP 200 is accepted. The body is capped at 2 MiB and decoded as UTF-8, and finally
        // releases the connection even on failure.
        try { if (it.responseCode != 200) error("Update server returned HTTP ${it.responseCode}"); it.inputStream.use { input -> String(input.readBytesLimited(2_097_152), Charsets.UTF_8) } }
        finally { it.disconnect(); connection = null }
    }

    fun download(url: String, expectedBytes: Long, expectedSha: String, part: File, progress: (Long, Long) -> Unit): File {
        require(expectedBytes > 0 && expectedSha.matches(Regex("[a-f0-9]{64}")))
        part.parentFile!!.mkdirs()
        // A part file longer than the package is deleted. The check fails if the delete fails.
        check(part.length() <= expectedBytes || part.delete())
        // A complete part file with the right digest is returned without any network access.
        if (part.length() == expectedBytes && sha256(part) == expectedSha) return part
        // A full-length file with the wrong digest is discarded, so the download restarts from
        // zero.
        check(part.length() != expectedBytes || part.delete())
        var offset = part.length(); val next = connect(url, offset)
        try {
            val code = next.responseCode
            if (code != 200 && code != 206) error("Download failed: HTTP $code")
            if (code == 206) {
                // A resumed response must continue exactly where the partial file ends.
                val range = Regex("bytes (\\d+)-(\\d+)/(\\d+)").matchEntire(next.getHeaderField("Content-Range") ?: "") ?: error("Invalid resumed response")
                // With offset 1000 and expectedBytes 5000, only "bytes 1000-4999/5000" or a
                // shorter end such as "bytes 1000-2999/5000" passes.
                if (range.groupValues[1].toLong() != offset || range.groupValues[3].toLong() != expectedBytes || range.groupValues[2].toLong() >= expectedBytes) error("Resumed response does not match this package")
            } else { offset = 0 }
            FileOutputStream(part, offset > 0).use { out ->
                next.inputStream.use { input ->
                    val buffer = ByteArray(65_536); var last = 0L
                    while (true) {
                        checkRunning(); val count = input.read(buffer); if (count < 0) break
                        if (offset + count > expectedBytes) error("Package exceeds declared size")
                        out.write(buffer, 0, count); offset += count
                        // Progress is reported at most once per 200 ms while downloading, plus a
                        // final call when the file checks out.
                        val now = System.currentTimeMillis(); if (now - last >= 200) { progress(offset, expectedBytes); last = now }
                    }
                }
                // The data is synced to disk before hashing, so a later resume starts from bytes
                // that were really written.
                out.fd.sync()
            }
            // A short body keeps the part file, so the next call can resume from its length.
            if (offset != expectedBytes) error("Connection interrupted; Retry resumes the download")
            checkRunning(); if (sha256(part) != expectedSha) { part.delete(); error("Checksum mismatch; corrupted download discarded. Please retry") }
            progress(expectedBytes, expectedBytes); return part
        } finally { next.disconnect(); connection = null }
    }
    fun extractImages(zip: File, destination: File, pack: RemotePack): List<String> {
        destination.mkdirs(); ZipFile(zip).use { file ->
            val manifestEntry = file.getEntry("manifest.json") ?: error("Image package has no manifest")
            val manifestText = file.getInputStream(manifestEntry).use { String(it.readBytesLimited(16_777_216), Charsets.UTF_8) }
            val manifest = JSONObject(manifestText); if (manifest.getString("set_code") != pack.code) error("Wrong series package")
            val entries = manifest.getJSONArray("files"); check(entries.length() == pack.imageCount)
            // The ZIP must hold exactly the listed files plus manifest.json, with no repeated
            // entry names.
            if (Collections.list(file.entries()).size != entries.length() + 1 || Collections.list(file.entries()).map { it.name }.distinct().size != Collections.list(file.entries()).size) error("Unexpected ZIP entries")
            val paths = LinkedHashSet<String>(); var total = 0L
            for (index in 0 until entries.length()) {
                checkRunning(); val item = entries.getJSONObject(index); val path = item.getString("path")
                if (!paths.add(path)) error("Duplicate image path")
                val target = safeImageFile(destination, path); val expected = item.getLong("bytes")
                // Each image must be 1 to 20,000,000 bytes, and the running total may not pass the
                // pack's unpacked size.
                if (expected !in 1..20_000_000L || total + expected > pack.unpackedBytes) error("Invalid image size")
                val entry = file.getEntry(path) ?: error("Missing image in ZIP")
                // The size declared in the ZIP must match the manifest, and copyLimited then
                // enforces the bytes actually read.
                check(entry.size == expected && !entry.isDirectory)
                target.parentFile!!.mkdirs(); file.getInputStream(entry).use { input -> FileOutputStream(target).use { output -> copyLimited(input, output, expected) } }
                if (sha256(target) != item.getString("sha256")) error("Image checksum mismatch")
                total += expected
            }
            // Returns the paths in manifest order, since LinkedHashSet keeps insertion order.
            if (total != pack.unpackedBytes) error("Incomplete image package"); return paths.toList()
        }
    }
    fun extractDatabase(zip: File, destination: File, remote: RemoteDatabase) {
        ZipFile(zip).use { file ->
            check(file.size() == 1); val entry = file.getEntry("fab_cards.db") ?: error("Missing database")
            check(entry.size == remote.unpackedBytes && !entry.isDirectory)
            file.getInputStream(entry).use { input -> FileOutputStream(destination).use { output -> copyLimited(input, output, remote.unpackedBytes); output.fd.sync() } }
        }
        // The digest is computed after the ZIP is closed, from the synced file on disk.
        if (sha256(destination) != remote.entrySha256) error("Database checksum mismatch")
    }
    // Copies exactly expected bytes. Extra data aborts mid-copy, a short entry fails after EOF,
    // and each chunk checks for a pause first.
    private fun copyLimited(input: InputStream, output: OutputStream, expected: Long) {
        val buffer = ByteArray(65_536); var total = 0L
        while (true) { checkRunning(); val count = input.read(buffer); if (count < 0) break; total += count; if (total > expected) error("ZIP size limit exceeded"); output.write(buffer, 0, count) }
        if (total != expected) error("Truncated ZIP entry")
    }
}
