/*
 * Tests for content updates against a local HTTPS server that serves files from a temporary
 * folder: catalog parsing, downloads with resume and checksums, image and database extraction,
 * installs and rollbacks. ContentRule resets the ContentManager singleton, starts the server and
 * builds what it serves. cards copies the bundled database, changes it and zips it, and serve also
 * zips random images for each series and publishes manifest.json. done runs a job on the manager
 * and polls until it is no longer busy, and the tests then check the resulting state, the files
 * and the server's request log. ContentScreensTest runs the same jobs from the Settings and card
 * detail screens.
 */
package com.renvanix.fabvault

import ContentServer
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.time.Clock
import java.time.LocalDate
import java.time.ZoneId
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.random.Random
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * An image path that the RVA series provides, used to check whether images were installed.
 */
private const val image = "images/cards/RVA/RVA001.webp"
private val h0 = "0".repeat(64)
private const val mismatch = "Checksum mismatch; corrupted download discarded. Please retry"
/**
 * Lowercase hex SHA-256, the same form the catalog and pack manifests carry.
 */
private fun hex(data: ByteArray) = MessageDigest.getInstance("SHA-256").digest(data).joinToString("") { "%02x".format(it) }
/**
 * Compares only the exception message; if the block doesn't throw, the actual value is null and
 * the assertion fails.
 */
private fun fails(message: String, block: () -> Any?) = assertEquals(message, runCatching(block).exceptionOrNull()?.message)
/** A RemotePack or RemoteDatabase as the catalog lists it: field names are its keys. */
private fun json(value: Any) = JSONObject(value.javaClass.declaredFields.filter { '$' !in it.name }
    .associate { it.isAccessible = true; it.name to it.get(value) }.filterValues { it != null })
/**
 * app becomes minAppVersionCode, and the catalog is built from the database entry plus one object
 * for each pack.
 */
private fun catalogJson(database: RemoteDatabase, packs: List<RemotePack>, app: Int = 1) =
    JSONObject(mapOf("schemaVersion" to 1, "minAppVersionCode" to app, "database" to json(database), "packs" to packs.map(::json)))

/** A fresh ContentManager, and a temp folder that the stand-in serves as content.example. */
class ContentRule : ExternalResource() {
    // The context and manager are getters, so they are looked up on each use rather than captured
    // before before() resets the singleton.
    val context: Context get() = ApplicationProvider.getApplicationContext()
    val manager get() = ContentManager.get(context)
    val dir: File = Files.createTempDirectory("content").toFile()
    lateinit var server: ContentServer

    override fun before() {
        ContentManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // The server serves dir on port 443, using the keystore named by the content.keystore
        // system property.
        server = ContentServer(dir.toPath(), Path.of(System.getProperty("content.keystore")), "changeit".toCharArray(), 443)
    }
    // The server stops before the folder it serves is deleted.
    override fun after() { server.stop(); dir.deleteRecursively() }

    fun done(job: ContentManager.() -> Unit): ContentState {
        manager.job()
        // Checks up to 3000 times, 10ms apart, so it waits about 30 seconds at most, then returns
        // the state whether or not the job has finished.
        repeat(3000) { if (manager.state.value.busy) Thread.sleep(10) }
        return manager.state.value
    }
    // Writes the zip into the served folder under [name], so it can be downloaded from
    // CONTENT_BASE plus that name.
    fun zip(name: String, entries: Map<String, ByteArray>) = File(dir, name).also { file ->
        ZipOutputStream(file.outputStream()).use { out -> entries.forEach { (path, data) -> out.putNextEntry(ZipEntry(path)); out.write(data) } }
    }
    /** The bundled database after [sql] as 2026.11.01 (revision 2026110101), and its cards.zip. */
    fun cards(vararg sql: String): Pair<File, RemoteDatabase> {
        val file = File.createTempFile("cards", ".db", dir)
        context.assets.open("fab_cards.db").use { input -> file.outputStream().use(input::copyTo) }
        val counts = SQLiteDatabase.openDatabase(file.path, null, 0).use { db ->
            (sql.toList() + "UPDATE data_version SET version='2026.11.01',revision=2026110101").forEach(db::execSQL)
            // The card and printing counts are taken after the changes, so the catalog entry
            // matches the modified file.
            listOf("cards", "printings").map { db.compileStatement("SELECT COUNT(*) FROM $it").simpleQueryForLong() }
        }
        val zip = zip("cards.zip", mapOf("fab_cards.db" to file.readBytes()))
        // The entry carries the zip's size and hash and the unzipped database's size and hash,
        // followed by the card and printing counts.
        return file to RemoteDatabase("2026.11.01", 2026110101, "${CONTENT_BASE}cards.zip", zip.length(), hex(zip.readBytes()),
            file.length(), hex(file.readBytes()), counts[0], counts[1])
    }
    /** Serves cards.zip (with the new card Dawn Warden), CODE.zip per series and manifest.json (returned). */
    fun serve(): JSONObject {
        // Adds one card with a single RVC printing, so the updated data has a card that the
        // bundled data lacks.
        val (db, remote) = cards("INSERT INTO cards(id,display_name) VALUES('dawn-warden','Dawn Warden')",
            "INSERT INTO printings(id,card_id,set_code) VALUES('RVC060-N','dawn-warden','RVC')")
        // Gathers every non-null small, normal and large image path and groups them by set code,
        // one future pack per series.
        val paths = SQLiteDatabase.openDatabase(db.path, null, 0).use { sql ->
            sql.rawQuery(listOf("small", "normal", "large").joinToString(" UNION ") { "SELECT set_code,image_local_path_$it FROM printings" }, null)
                .use { c -> buildList { while (c.moveToNext()) if (!c.isNull(1)) add(c.getString(0) to c.getString(1)) } }
        }.groupBy({ it.first }, { it.second })
        // Noise keeps each PNG a few KB, so that a slowed download can be paused.
        fun png() = ByteArrayOutputStream().also { Bitmap.createBitmap(IntArray(1024) { Random.nextInt() }, 32, 32, Bitmap.Config.ARGB_8888)
            .compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        // A sorted map orders the packs by set code, so a pack's position in the catalog is stable
        // between runs.
        val packs = paths.toSortedMap().map { (code, list) ->
            val images = list.associateWith { png() }
            val files = images.map { (path, data) -> mapOf("path" to path, "bytes" to data.size, "sha256" to hex(data)) }
            val zip = zip("$code.zip", images + ("manifest.json" to JSONObject(mapOf("set_code" to code, "files" to files)).toString().toByteArray()))
            // The pack's unpacked size is the sum of its images' sizes, and its file count is the
            // number of images.
            RemotePack(code, "Series $code", "1", "${CONTENT_BASE}$code.zip", zip.length(), hex(zip.readBytes()), images.values.sumOf { it.size }.toLong(), images.size)
        }
        return catalogJson(remote, packs).also(::publish)
    }
    fun publish(catalog: JSONObject) = File(dir, "manifest.json").writeText(catalog.toString())
}

/** Each job through ContentManager against the stand-in, then the checks under the jobs. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ContentUpdatesTest {
    @get:Rule val content = ContentRule()
    /**
     * A new store that opens its active file and reports that file's revision, so it reflects what
     * is on disk after each job.
     */
    private val revision get() = CardDataStore(content.context).apply { activeFile() }.revision

    @Test fun deletePacksIncludingOneNoLongerListed() = with(content) {
        val catalog = serve()
        done { downloadPacks(setOf("RVA", "RVB")) }
        // Drops the second pack, RVB in code order, from the published catalog; checkUpdates then
        // sees a catalog without it.
        publish(catalog.apply { getJSONArray("packs").remove(1) })
        done { checkUpdates() }
        // RVB can still be deleted even though the catalog no longer lists it.
        assertEquals(setOf("RVA"), done { deletePack("RVB") }.installed.keys)
        assertEquals(emptyMap<String, String>(), done { deletePack("RVA") }.installed)
        assertFalse(manager.hasImage(image))
    }

    @Test fun updateKeepsSavedListsThenRollbackRestores() = with(content) {
        serve()
        FabRepository(context).run { setFavorite("ember-sigil", true); addToMyList(1, "bulwark-crash", "RVA020-N"); close() }
        done { checkUpdates() }
        assertTrue(done { updateDatabase() }.restartRequired)
        manager.acknowledgeRestart()
        FabRepository(context).run {
            assertEquals(Triple("Dawn Warden", true, listOf("RVA020-N")),
                Triple(cardDetail("dawn-warden")?.displayName, isFavorite("ember-sigil"), myListItems(1).map { it.printingId }))
            setFavorite("dawn-warden", true)
            close()
        }
        // The first rollback is refused because a favorite points to dawn-warden, which the older
        // data lacks; once it is unfavorited, the rollback goes back to 2026100802.
        assertEquals("Saved lists use new cards; retain the current data" to 2026110101L, done { rollback() }.message to revision)
        FabRepository(context).run { setFavorite("dawn-warden", false); close() }
        assertEquals(true to 2026100802L, done { rollback() }.restartRequired to revision)
    }

    @Test fun pauseThenRetryContinuesThePartialFile() = with(content) {
        serve()
        // Throttling the server keeps the download running long enough to pause it partway.
        server.bytesPerSecond = 20_000
        manager.downloadPacks(setOf("RVA"))
        // Waits until some progress is reported, or until the job is no longer busy.
        while (manager.state.value.run { busy && progress == 0f }) Thread.sleep(5)
        assertEquals("Paused. Retry resumes downloaded bytes.", done { pause() }.message)
        // The single .part file holds the bytes kept at pause; its length is where the retry must
        // resume.
        val kept = File(context.filesDir, "content-downloads").listFiles()!!.single { it.extension == "part" }.length()
        server.bytesPerSecond = 0
        assertEquals(mapOf("RVA" to "1"), done { retry() }.installed)
        // The first request has no range, and the retry asks for bytes from the kept length
        // onward.
        assertEquals(listOf("", " bytes=$kept-").map { "/rathe-dict/RVA.zip$it" }, server.requests.filter { "RVA" in it })
    }

    @Test fun failuresShowTheirMessageAndKeepInstalledData() = with(content) {
        val catalog = serve()
        done { downloadPacks(setOf("RVA")) }
        // A version of 2 makes RVA appear outdated, while the wrong checksum makes its download
        // fail after transfer.
        catalog.getJSONArray("packs").getJSONObject(0).put("version", "2").put("sha256", h0)
        catalog.getJSONObject("database").put("url", "${CONTENT_BASE}missing.zip")
        publish(catalog)
        assertEquals(mismatch, done { downloadPacks(setOf("RVA"), true) }.message)
        // The database URL now points to a file the server doesn't have.
        assertEquals("Download failed: HTTP 404", done { updateDatabase() }.message)
        publish(catalog.put("schemaVersion", 2))
        val state = done { checkUpdates() }
        // The catalog is refused yet stays in the state, with RVA still at version 2 from the
        // previous publish.
        assertEquals("This content requires a newer App" to "2", state.message to state.catalog!!.packs[0].version)
        // After all three failures, the installed pack, its image and the active revision are
        // unchanged.
        assertEquals(Triple(mapOf("RVA" to "1"), true, 2026100802L), Triple(state.installed, manager.hasImage(image), revision))
    }

    @Test fun catalogParseRefusals() {
        val pack = RemotePack("RVA", "n", "1", "${CONTENT_BASE}a", 1, h0, 1, 1)
        val db = RemoteDatabase("v", 1, "${CONTENT_BASE}c", 1, h0, 1, h0, 1, 1)
        // app is written as minAppVersionCode: 10 parses and 11 is refused.
        fun parse(packs: List<RemotePack> = listOf(pack), app: Int = 10) = ContentCatalog.parse(catalogJson(db, packs, app).toString())
        assertEquals(ContentCatalog(db, listOf(pack), ""), parse())
        fails("This content requires a newer App") { parse(app = 11) }
        fails("Invalid package size") { parse(listOf(pack.copy(bytes = 0))) }
        // Uppercase hex is refused, so checksums must be lowercase.
        fails("Invalid checksum") { parse(listOf(pack.copy(sha256 = "A".repeat(64)))) }
        fails("Duplicate series codes") { parse(listOf(pack, pack)) }
    }

    @Test fun transferChecksRedirectsRangesSizesAndChecksums() {
        fun transfer(vararg replies: Triple<Int, String?, String>) = replies.iterator().let { next ->
            ContentTransfer { url -> next.next().let { (code, header, body) -> object : HttpURLConnection(url) {
                override fun getResponseCode() = code
                override fun getHeaderField(name: String) = header
                override fun getInputStream() = body.byteInputStream()
                override fun connect() {}
                override fun disconnect() {}
                override fun usingProxy() = false
            } } } }
        // A 302 with a relative location is followed on the same host, and the second reply's body
        // is returned.
        assertEquals("{}", transfer(Triple(302, "/rathe-dict/moved", ""), Triple(200, null, "{}")).manifest())
        // A redirect to another host is refused.
        fails("Untrusted content URL") { transfer(Triple(301, "https://else.example/rathe-dict/a", "")).manifest() }
        val part = File(content.dir, "p.part").apply { writeText("abc") }
        // Every call shares the same .part file, expects 8 bytes with the hash of "abcdefgh", and
        // ignores progress.
        fun get(code: Int, range: String?, body: String) = transfer(Triple(code, range, body)).download(CONTENT_BASE, 8, hex("abcdefgh".toByteArray()), part) { _, _ -> }
        // The part holds 3 bytes, and the 206 reply starts at byte 3 and runs to byte 7 of 8, so
        // "defgh" is appended.
        assertEquals("abcdefgh", get(206, "bytes 3-7/8", "defgh").readText())
        part.writeText("abc")
        // The range starts at 2, while 3 bytes are already kept, so the reply is refused.
        fails("Resumed response does not match this package") { get(206, "bytes 2-7/8", "cdefgh") }
        // A full 200 reply of 9 bytes exceeds the declared 8, and at 681 the .part file no longer
        // exists after these failed transfers.
        fails("Package exceeds declared size") { get(200, null, "abcdefghi") }
        // 4 bytes of 8 count as an interrupted connection, which the message says Retry can
        // resume.
        fails("Connection interrupted; Retry resumes the download") { get(200, null, "abcd") }
        // The right size with a changed last byte fails only the checksum.
        fails(mismatch) { get(200, null, "abcdefgX") }
        assertFalse(part.exists())
    }

    @Test fun extractionAcceptsOnlyWhatTheManifestDeclares() = with(content) {
        val data = "png".toByteArray()
        val remote = RemotePack("RVA", "n", "1", CONTENT_BASE, 1, hex(data), 3, 1)
        val transfer = ContentTransfer()
        // Each call builds a pack with the image, one more entry and a manifest, and any argument
        // can be swapped to break one of the checks.
        fun images(code: String = "RVA", sha: String = hex(data), extra: String = image, pack: RemotePack = remote) =
            transfer.extractImages(zip("p.zip", mapOf(image to data, extra to data, "manifest.json" to JSONObject(mapOf("set_code" to code,
                "files" to listOf(mapOf("path" to image, "bytes" to 3, "sha256" to sha)))).toString().toByteArray())), File(dir, "out"), pack)
        // extra defaults to the same path as the image, so the zip has no undeclared entry and the
        // image path is returned.
        assertEquals(listOf(image), images())
        fails("Wrong series package") { images(code = "RVB") }
        fails("Unexpected ZIP entries") { images(extra = "x") }
        fails("Image checksum mismatch") { images(sha = h0) }
        // The manifest declares 3 bytes, while the pack entry claims 4 unpacked bytes.
        fails("Incomplete image package") { images(pack = remote.copy(unpackedBytes = 4)) }
        val db = File(dir, "db")
        // Only the database hash passed in varies; the size is fixed at 3, the length of "png".
        fun database(sha: String) = transfer.extractDatabase(zip("d.zip", mapOf("fab_cards.db" to data)), db, RemoteDatabase("v", 1, CONTENT_BASE, 1, h0, 3, sha, 1, 1))
        database(hex(data))
        // The image is extracted under out at its own path, and the database is written to the
        // given file.
        assertEquals("png" to "png", File(dir, "out/$image").readText() to db.readText())
        fails("Database checksum mismatch") { database(h0) }
    }

    @Test fun installRefusesOlderDataRemovedIdsAndMovedPrintings() = with(content) {
        val store = CardDataStore(context).apply { activeFile() }
        val (file, remote) = cards()
        // A revision equal to the store's own is refused as already installed.
        fails("This data version is already installed") { store.install(file, remote.copy(revision = store.revision)) }
        // Deleting a printing and moving a printing to another card are each refused with their
        // own message.
        mapOf("DELETE FROM printings WHERE id='RVC003-R'" to "Update removes saved identifiers; keep the current data",
            "UPDATE printings SET card_id='lumen-parry' WHERE id='RVC002-C'" to "Update changes existing printing identities",
        ).forEach { (sql, message) -> cards(sql).let { (file, remote) -> fails(message) { store.install(file, remote) } } }
    }
}

/** The jobs run from the screens of MainActivity against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ContentScreensTest {
    /**
     * ContentRule goes first, so the singleton is reset and the server is running before
     * MainActivity starts.
     */
    @get:Rule(order = 0) val content = ContentRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * exact is inverted to become onAllNodesWithText's substring flag.
     */
    private fun shown(text: String, exact: Boolean = false) = rule.onAllNodesWithText(text, !exact).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String, exact: Boolean = false) = rule.waitUntil(30_000) { shown(text, exact) }
    /**
     * The scroll is attempted and its failure ignored, since not every node sits in a scrollable
     * container.
     */
    private fun tap(text: String, exact: Boolean = false) =
        waitFor(text, exact).run { rule.onAllNodesWithText(text, !exact)[0].apply { runCatching { performScrollTo() } }.performClick() }

    @Test fun settingsPanelChecksDownloadsAndUpdates() = with(content) {
        serve()
        tap("Settings")
        tap("Check updates")
        tap("Choose image series (3)")
        tap("Select updates")
        tap("Download 3 series")
        waitFor("3 series installed")
        // After the download, the card's preview resolves to the RVA image, which decodes to the
        // 32-pixel width that serve generated.
        assertEquals(image to 32, manager.previewImage("warriors-oath-red", null) to manager.openImage(image).use(BitmapFactory::decodeStream).width)
        tap("Update cards & release notes")
        tap("Restart", true)
        tap("Search", true)
        waitFor("Dawn Warden")
    }

    @Test fun cardDetailOffersTheSeriesPackUntilSuppressedForToday() = with(content) {
        serve()
        tap("Bulwark Crash")
        tap("Download", true)
        waitFor("Selected image packs are ready offline.")
        tap("Done")
        tap("Search", true)
        tap("Command and Conquer")
        waitFor("Download RVB images?")
        // The only toggleable node is the prompt's checkbox, which suppresses the offer for the
        // rest of the day.
        rule.onNode(isToggleable()).performClick()
        tap("Later")
        tap("Search", true)
        tap("Ember Sigil")
        waitFor("Printings")
        rule.waitForIdle()
        assertFalse(shown("images?"))
        val zone = ZoneId.systemDefault()
        val midnight = LocalDate.now(zone).plusDays(1).atStartOfDay(zone).toInstant()
        // One millisecond before the next local midnight the prompt is still suppressed, and at
        // midnight it no longer is.
        assertEquals(listOf(true, false), listOf(midnight.minusMillis(1), midnight).map { ImagePromptPreference(context, Clock.fixed(it, zone)).suppressed() })
    }
}
