/*
 * Manages downloadable image packs and card-database updates, serving images from installed packs
 * with bundled assets as the fallback. A JSON registry on disk maps each three-character set code
 * to its pack's hash, version and image paths, and rebuildImages turns it into the in-memory
 * path-to-file index that openImage, hasImage and previewImage read. Every long operation goes
 * through run, which allows one at a time and runs it on an IO coroutine with a fresh
 * ContentTransfer. Progress and results are published through the state flow. Packs are staged in
 * a pending folder and moved into a per-hash folder before the registry is rewritten atomically
 * and the set's other folders are removed.
 */
package com.renvanix.fabvault

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONArray
import org.json.JSONObject

/**
 * createTransfer is called once per run call, so each operation gets its own ContentTransfer; get
 * always uses the default factory.
 */
class ContentManager(private val context: Context,
    private val createTransfer: () -> ContentTransfer = { ContentTransfer() }) {
    companion object {
        @Volatile private var instance: ContentManager? = null
        /**
         * The first read skips the lock, and the second check inside synchronized stops two
         * threads from each creating an instance; the application context is stored rather than
         * the caller's.
         */
        fun get(context: Context) = instance ?: synchronized(this) {
            instance ?: ContentManager(context.applicationContext).also { instance = it }
        }
    }
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val root = File(context.filesDir, "image-packs").apply { mkdirs() }
    private val downloads = File(context.filesDir, "content-downloads").apply { mkdirs() }
    private val registryFile = File(root, "current.json")
    // A missing or unparsable registry becomes an empty object, so startup shows no installed
    // packs instead of throwing.
    private var registry = try { JSONObject(registryFile.readText()) } catch (_: Throwable) { JSONObject() }
    // Replaced as a whole map by rebuildImages on IO threads while other threads read it, so
    // readers always see a complete index.
    @Volatile private var images = emptyMap<String, File>()
    private val mutable = MutableStateFlow(ContentState())
    val state = mutable.asStateFlow()
    @Volatile private var transfer: ContentTransfer? = null
    // Holds the last run call, so retry() repeats it with the same label and action.
    private var retry: (() -> Unit)? = null

    init {
        // Restores the cached manifest so the catalog is known before any server check; a missing
        // or bad file leaves catalog null.
        rebuildImages()
        runCatching { ContentCatalog.parse(File(downloads, "manifest.json").readText()) }
            .getOrNull()?.let { manifest -> mutable.update { it.copy(catalog = manifest) } }
    }

    private fun rebuildImages() {
        val index = LinkedHashMap<String, File>()
        val keys = LinkedHashMap<String, String>()
        // An entry is skipped unless its key is three uppercase letters or digits, its sha256 is
        // 64 lowercase hex characters and its folder exists, which bounds the strings used to
        // build folder paths.
        registry.keys().forEach { setCode ->
            if (!setCode.matches(Regex("[A-Z0-9]{3}"))) return@forEach
            val entry = registry.getJSONObject(setCode)
            val sha256 = entry.getString("sha256")
            if (!sha256.matches(Regex("[a-f0-9]{64}"))) return@forEach
            val packDir = File(root, "$setCode/$sha256")
            if (!packDir.isDirectory) return@forEach
            val paths = entry.getJSONArray("paths")
            for (i in 0 until paths.length()) {
                val path = paths.getString(i)
                val file = safeImageFile(packDir, path)
                // Only files that exist are indexed, and the index is keyed by path alone, so a
                // path listed by two sets resolves to whichever set comes later.
                if (file.isFile) index[path] = file
            }
            keys[setCode] = entry.getString("version")
        }
        images = index
        // imageRevision grows on every rebuild so observers can reload images even when installed
        // is unchanged.
        mutable.update { it.copy(installed = keys, imageRevision = it.imageRevision + 1) }
    }
    @Throws(IOException::class)
    fun openImage(path: String): InputStream = images[path]?.inputStream() ?: context.assets.open(path)
    fun hasImage(path: String?) = path != null && (images[path]?.isFile == true)
    val imageCount get() = images.size
    private var previewRevision = -1L
    private var previewSources = emptyMap<String, List<PrintingImageCandidate>>()

    // The printings cache reloads whenever the store's revision differs, and -1 forces the first
    // load. Rows are grouped by card_id, with null image columns turned into empty strings and
    // deduplicated, so identical small and normal paths give two candidates. If no candidate
    // passes hasImage, fallback is returned.
    @Synchronized fun previewImage(cardId: String, fallback: String?): String? {
        val store = CardDataStore(context)
        if (previewRevision != store.revision) {
            previewSources = store.open().use { database ->
                database.rawQuery(
                    "SELECT card_id,id,set_code,collector_number,image_local_path_small,image_local_path_normal,image_local_path_large FROM printings",
                    null).use { cursor ->
                    buildMap<String, MutableList<PrintingImageCandidate>> {
                        while (cursor.moveToNext()) getOrPut(cursor.getString(0)) { mutableListOf() }.add(
                            PrintingImageCandidate(cursor.getString(1), cursor.getString(2), cursor.getString(3),
                                (4..6).map { cursor.getString(it).orEmpty() }.distinct()))
                    }
                }
            }
            previewRevision = store.revision
        }
        return firstAvailablePrintingImage(previewSources[cardId].orEmpty(), ::hasImage) ?: fallback
    }

    // The disk write comes first, so if it throws, the in-memory registry and index keep their old
    // contents.
    private fun saveRegistry(updated: JSONObject) {
        atomicWrite(registryFile, updated.toString())
        registry = updated
        rebuildImages()
    }
    private fun atomicWrite(file: File, text: String) {
        // The temporary file sits beside the target so ATOMIC_MOVE stays on one filesystem. sync
        // flushes the bytes before the rename, and the finally clause removes any leftover partial
        // file.
        val temporary = File(file.parentFile, file.name + ".pending")
        try {
            FileOutputStream(temporary).use { output ->
                output.write(text.toByteArray()); output.fd.sync()
            }
            Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } finally { temporary.delete() }
    }

    // A call made while busy is dropped. A failure caused by pause() shows the resume message, and
    // any other failure shows its exception text. The finally clause always clears transfer and
    // busy.
    @Synchronized private fun run(label: String, action: (ContentTransfer) -> Unit) {
        if (mutable.value.busy) return
        retry = { run(label, action) }
        mutable.update { it.copy(busy = true, message = label, progress = 0f) }
        val current = createTransfer(); transfer = current
        scope.launch {
            try { action(current) }
            catch (error: Exception) { mutable.update { it.copy(message = if (current.stopped) "Paused. Retry resumes downloaded bytes." else error.message ?: "Update failed. Please retry.") } }
            finally { transfer = null; mutable.update { it.copy(busy = false) } }
        }
    }
    // Does nothing when no operation is running.
    fun pause() { transfer?.pause() }
    fun retry() { retry?.invoke() }
    fun acknowledgeRestart() { mutable.update { it.copy(restartRequired = false) } }

    fun checkUpdates() = run("Checking server…") { current ->
        val raw = current.manifest()
        // The manifest is parsed before it is written, so one that cannot be parsed is never
        // cached.
        val manifest = ContentCatalog.parse(raw)
        atomicWrite(File(downloads, "manifest.json"), raw)
        mutable.update { it.copy(catalog = manifest, message = "") }
    }

    private fun download(current: ContentTransfer, url: String, size: Long, unpacked: Long, sha256: String): File {
        val temp = File(downloads, "$sha256.part")
        // Remaining download plus unpacked size, with extra headroom.
        val needed = (size - temp.length()).coerceAtLeast(0) + unpacked + 32_000_000
        if (downloads.usableSpace <= needed) error("Not enough storage. Delete an image pack and retry.")
        return current.download(url, size, sha256, temp) { done, total -> mutable.update { it.copy(progress = done.toFloat() / total) } }
    }

    fun downloadPacks(codes: Set<String>, refreshCatalog: Boolean = false, force: Boolean = false) {
        if (codes.isEmpty()) return
        run("Downloading image packs…") { current ->
            if (refreshCatalog || mutable.value.catalog == null) {
                val raw = current.manifest(); val manifest = ContentCatalog.parse(raw)
                atomicWrite(File(downloads, "manifest.json"), raw)
                mutable.update { it.copy(catalog = manifest) }
            }
            val selected = mutable.value.catalog?.packs?.filter { it.code in codes }.orEmpty()
            // Fails if any requested code is missing from the catalog, before anything is
            // downloaded.
            if (!selected.map { it.code }.toSet().containsAll(codes)) error("This series is not available on the server yet.")
            selected.forEachIndexed { index, pack ->
                current.checkRunning()
                // A pack whose installed version matches is skipped unless force is set.
                if (!force && mutable.value.installed[pack.code] == pack.version) return@forEachIndexed
                mutable.update { it.copy(message = "${pack.code} (${index + 1}/${selected.size})", progress = 0f) }
                val archive = download(current, pack.url, pack.bytes, pack.unpackedBytes, pack.sha256)
                val imageDir = File(root, "${pack.code}/${pack.sha256}")
                val staging = File(root, "${pack.code}/pending")
                // Clears staging left by an interrupted run before extraction.
                staging.deleteRecursively()
                try {
                    val paths = current.extractImages(archive, staging, pack)
                    current.checkRunning()
                    // When the same hash is already installed, files are moved in one at a time
                    // over the existing ones; otherwise the whole staging folder is renamed into
                    // place.
                    if (imageDir.exists()) {
                        paths.forEach { path ->
                            val finalFile = safeImageFile(imageDir, path).also { it.parentFile!!.mkdirs() }
                            Files.move(safeImageFile(staging, path).toPath(), finalFile.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
                        }
                    } else if (!staging.renameTo(imageDir)) error("Cannot install images")
                    // The registry is copied through its string form, so the live object stays
                    // unchanged until saveRegistry succeeds.
                    val updated = JSONObject(registry.toString()).put(pack.code, JSONObject()
                        .put("sha256", pack.sha256).put("version", pack.version).put("paths", JSONArray(paths)))
                    saveRegistry(updated)
                    // Once the registry points at the new hash, every other folder under the set's
                    // folder, such as older hashes, is deleted.
                    imageDir.parentFile!!.listFiles()?.filter { it != imageDir }?.forEach { it.deleteRecursively() }
                    archive.delete()
                } finally { staging.deleteRecursively() }
            }
            mutable.update { it.copy(message = "Selected image packs are ready offline.", progress = 1f) }
        }
    }

    fun deletePack(code: String) = run("Removing $code images…") {
        require(code.matches(Regex("[A-Z0-9]{3}")))
        // The registry entry is dropped first, so the index stops serving the files before they
        // are deleted; a failed deletion reaches the user through run's error message.
        val updated = JSONObject(registry.toString()); updated.remove(code); saveRegistry(updated)
        check(File(root, code).deleteRecursively()) { "Some files could not be removed" }
        mutable.update { it.copy(message = "$code images removed. Card text and personal lists are retained.") }
    }

    fun updateDatabase() {
        // Returns silently when there is no catalog or the catalog lists no database.
        val database = mutable.value.catalog?.database ?: return
        run("Downloading cards, release notes and card links…") { current ->
            val archive = download(current, database.url, database.bytes, database.unpackedBytes, database.sha256)
            val staged = File(downloads, "database.pending")
            // The staged file is always deleted, but the archive is deleted only after a
            // successful install.
            try { current.extractDatabase(archive, staged, database); current.checkRunning(); CardDataStore(context).install(staged, database) }
            finally { staged.delete() }
            archive.delete()
            // restartRequired stays set until acknowledgeRestart clears it.
            mutable.update { it.copy(restartRequired = true, message = "Cards, release notes and card links updated.") }
        }
    }
    fun rollback() = run("Restoring previous card data…") {
        CardDataStore(context).rollback(); mutable.update { it.copy(restartRequired = true) }
    }
}
