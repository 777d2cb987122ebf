/*
 * Keeps each mind map as a .gmz zip archive in the app's "Mindmap" folder and moves map data
 * between these archives, loose working folders, the cache, the network and the share or import
 * screens. Saving writes separate entries (map XML, KEYWORD, SCREENSHOT, TAG, TITLE, MAPID,
 * RATING, TIMESTAMP, img/) into a folder, and zipDirectory then packs that folder into the
 * archive. Reading opens the archive and pulls a single named entry, falling back to a default
 * when it is missing. Two shared futures hold background work: saveMap waits for the previous save
 * before it starts the next, and loadTask records the current load. Extraction can merge archives
 * by keeping whichever copy has the newer TIMESTAMP entry.
 */
package app.html

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.preference.PreferenceManager
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.crashlytics.FirebaseCrashlytics
import elrevo.gemmorg.MapManageActivity
import elrevo.gemmorg.lite.R
import elrevo.gemmorg.map.Map
import app.ui.UpgradeDialogFragment
import app.ui.MapSaveTask
import app.ui.MapSaveCallback
import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.InterruptedIOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URI
import java.net.URL
import java.text.Collator
import java.util.Calendar
import java.util.LinkedHashMap
import java.util.Locale
import java.util.Properties
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.regex.Pattern
import java.util.zip.ZipEntry
import java.util.zip.ZipException
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import javax.xml.parsers.ParserConfigurationException
import javax.xml.transform.TransformerException
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.future.future
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object MapFiles {

    /**
     * Holds the latest map-loading job, so the editor can tell whether one is still running.
     */
    @JvmField
    var loadTask: CompletableFuture<*>? = null
    /**
     * Future of the last save started by saveMap; a new save first blocks until this one
     * completes.
     */
    var pendingTask: CompletableFuture<Unit>? = null

    /**
     * Preference key for a comma-separated list of tags, read when tags are sorted by
     * RECENTLY_VIEWED.
     */
    const val prefRecentlyViewedTag = "recently_viewed_tag"
    /**
     * Matches a title ending in "(n)"; because .* is greedy, the last parenthesised number is the
     * one captured, e.g. "Trip(2)" gives group 1 = "2".
     */
    val duplicateSuffixPattern: Pattern = Pattern.compile(".*\\(([0-9]+)\\)")
    private val mapIdPattern = Pattern.compile("([0-9a-f-]+)_(\\d+)")

    @JvmStatic
    fun getMapDirectory(context: Context?): File? {
        // A null context gives null rather than throwing; the folder is created on first use under
        // the app's private files directory.
        return if (context != null) {
            val mapFolder = File(context.applicationContext.filesDir, "Mindmap")
            if (!mapFolder.exists()) {
                mapFolder.mkdir()
            }
            mapFolder
        } else {
            null
        }
    }

    @JvmStatic
    fun listMapFiles(context: Context): ArrayList<File>? {
        // Only regular files ending in .gmz are collected; subfolders and other files are skipped.
        val entries = ArrayList<File>()
        val mapFolder = getMapDirectory(context)
        if (mapFolder != null && mapFolder.exists()) {
            // If listing fails, the exception is printed and the files gathered so far are still
            // returned.
            try {
                val mapFiles = mapFolder.listFiles()!!
                for (file in mapFiles) {
                    if (file.isFile && file.name.endsWith(".gmz")) {
                        entries.add(file)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return entries
        } else {
            // Null, as opposed to an empty list, means the map folder could not be resolved.
            return null
        }
    }

    @JvmStatic
    fun listTags(context: Context, tagSortOrder: MapListMode): List<String> {
        val tagMap =  LinkedHashMap<String, Int>()
        val mapFolder = getMapDirectory(context.applicationContext)

        // Without a context folder the result is simply an empty list.
        if (mapFolder == null) {
            return tagMap.keys.toList()
        }

        // Every regular file is read, not just .gmz ones; a file that is not a zip makes readTags
        // return its "Empty" placeholder.
        val mapFiles = mapFolder.listFiles()!!.filter { it.isFile }
        val tags = mapFiles.map { readTags(it) }.flatten()
        // The first sighting of a tag stores 0 and each later sighting adds 1, so a tag found in
        // three archives maps to 2; the LinkedHashMap keeps tags in first-seen order.
        tags.forEach { tagMap[it] = if (tagMap.containsKey(it)) (tagMap[it] ?: 0) + 1 else 0 }

        val sortedTags = tagMap.keys.toMutableList()

        when (tagSortOrder) {
            MapListMode.RECENTLY_VIEWED -> try {
                val srcTags = PreferenceManager.getDefaultSharedPreferences(context)
                    .getString(prefRecentlyViewedTag, "") ?: ""
                // The preference is split on commas, and trailing empty pieces are dropped by
                // keeping items up to the last non-empty one: "a,b,," becomes [a, b], and an empty
                // preference gives [""], index -1 and an empty list.
                val tagArray = Regex(",").split(srcTags, 0)
                val taggedIndex = tagArray.indexOfLast { it != "" }
                val taggedList = if (taggedIndex >= 0) {tagArray.take(taggedIndex + 1)} else listOf()
                sortedTags.sortWith(TagOrderComparator(1, taggedList))
            } catch (e: Exception) {
                e.printStackTrace()
            }
            MapListMode.NAME -> try {
                // Collator sorts by the device locale's rules instead of raw character codes.
                sortedTags.sortWith(Collator.getInstance(Locale.getDefault()))
            } catch (e: Exception) {
                e.printStackTrace()
            }
            MapListMode.SIZE -> {
                // The comparator is given the per-tag counts built above.
                sortedTags.sortWith(TagOrderComparator(2, tagMap))
            }
            // Random order changes on each call.
            MapListMode.RANDOM -> sortedTags.shuffle()
        }

        return sortedTags
    }

    @JvmStatic
    fun getMapFile(context: Context, mapId: String): File {
        // The id becomes the file name directly, so "abc" maps to Mindmap/abc.gmz.
        return File(getMapDirectory(context), "$mapId.gmz")
    }

    @JvmStatic
    fun moveCachedImages(map:Map, mapFolder: File) {
        // Images added while editing are staged in cache/tmp/img; they are moved into the map
        // folder's img/ so they get zipped with the map.
        val tmpDir = File(map.context.cacheDir, "tmp")
        val tmpImageDir = File(tmpDir, "img")
        if (tmpDir.exists() && tmpImageDir.exists()) {
            val cachedImageDir = File(mapFolder, "img")
            if (!cachedImageDir.exists()) {
                cachedImageDir.mkdir()
            }
            for (file in tmpImageDir.listFiles()!!) {
                // renameTo moves each file rather than copying it, and its result is not checked.
                file.renameTo(File(cachedImageDir, file.name))
            }
        }
    }

    @Throws(IOException::class)
    @JvmStatic
    fun writeKeywordFile(map:Map, mapFolder: File) {
        val keywordFile = File(mapFolder, "KEYWORD")
        val stream = FileOutputStream(keywordFile)
        // Text of the root and every node, with empty texts dropped, is written one per line in
        // UTF-8.
        val nodes = Map.getNodesWithRoot(map)
            .map { it.text }.filter { it != "" }
        for (node in nodes) {
            stream.write((node+"\n").toByteArray(Charsets.UTF_8))
        }
        stream.close()
    }

    @Throws(ParserConfigurationException::class, TransformerException::class)
    @JvmStatic
    fun writeMapXml(map: Map, mapFolder: File) {
        val mapXml = File(mapFolder, sanitizeFilename("map.gem"))
        // MapXmlWriter builds the DOM; the transformer then serialises it as XML 1.0 in UTF-8 to
        // map.gem, which sanitizeFilename leaves unchanged.
        val document = MapXmlWriter(map).buildDocument()
        val path = mapXml.absolutePath
        val transformer = TransformerFactory.newInstance().newTransformer()
        val props = Properties()
        props.setProperty("version", "1.0")
        props.setProperty("encoding", "UTF-8")
        transformer.setOutputProperties(props)
        transformer.transform(DOMSource(document), StreamResult(File(path).absolutePath))
    }

    @Throws(IOException::class)
    @JvmStatic
    fun writeScreenshot(map: Map, mapFolder: File) {
        val screenshot = File(mapFolder, "SCREENSHOT")
        val output = map.graphicModule
        // Requests a garbage collection before allocating the ARGB bitmap.
        System.gc()
        val screenshotSize = 285
        val screenshotScale = 0.25f
        // The thumbnail is fixed at 285 by 285 pixels.
        Bitmap.createBitmap(screenshotSize, screenshotSize, Bitmap.Config.ARGB_8888).also { bitmap ->
            val canvas = Canvas(bitmap).apply{
                save()
                scale(screenshotScale, screenshotScale)
                // Translation is applied after scaling, so drawing coordinate x lands at (x -
                // 1438) * 0.25; the bitmap therefore shows drawing coordinates 1438 to 2578 on
                // each axis.
                translate(-1438.0f, -1438.0f)
            }
            output.drawAll(canvas)
            // Pops the save() made before scaling so the canvas transform is undone after drawing.
            canvas.restore()

            val stream = FileOutputStream(screenshot)
            // PNG ignores the quality value, so 100 only satisfies the signature.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
            stream.close()
        }
    }

    /**
     * Deletes any file in img/ that no node or map image refers to by "img/<name>". Paths must use
     * exactly that prefix, or their images are removed.
     */
    @JvmStatic
    fun deleteUnusedImages(map: Map, mapFolder: File) {
        val imgDir = File(mapFolder, "img")
        val imgFiles = imgDir.listFiles()
        if (imgFiles != null) {
            // Both lists are reduced to their file names, which are compared against "img/" plus
            // each file's name.
            val branchSet = (map.getNodeImages(false) + map.imageList)
                .map { it.fileName }
            for (file in imgFiles) {
                if (!branchSet.contains("img/" + file.name)) {
                    file.delete()
                }
            }
        }
    }

    @JvmStatic
    fun saveMap(map: Map, callback: MapSaveCallback?) {
        // Waiting here blocks the calling thread until the earlier save ends, so two saves never
        // write the map's files at the same time; a failure of the earlier save is only printed.
        if (pendingTask != null && !pendingTask!!.isDone) {
            try {
                pendingTask?.get()
            } catch (e: InterruptedException) {
                e.printStackTrace()
            } catch (e: ExecutionException) {
                e.printStackTrace()
            }
        }
        // Each call creates a new IO-dispatcher scope, so the returned future is the only handle
        // kept on the save.
        pendingTask = CoroutineScope(Dispatchers.IO).future { MapSaveTask(map, callback).run() }
    }

    @JvmStatic
    fun saveMapArchive(context: Context, mapArchive: File, tags: List<String>, removedTags: List<String>) {
        try {
            // The archive's own MAPID entry names the cache folder it is unpacked into.
            val mapFolder = extractMapToCache(context, mapArchive, readEntry(mapArchive, "MAPID", ""))
            val mergedTags = readTags(mapArchive).toMutableList().apply {
                addAll(tags)
                // removeAll drops every occurrence of each removed tag, so removal wins when a tag
                // is both added and removed.
                removeAll(removedTags)
            }
            writeTags(mergedTags, mapFolder)
            writeTimestamp(mapFolder)
            // The archive is rewritten in place from the unpacked folder, with the new TAG and
            // TIMESTAMP.
            zipDirectory(mapFolder, mapArchive)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Writes the map as an image file (png, jpeg, webp or svg) to the cache folder, off the main
     * thread.
     */
    @JvmStatic
    fun exportImage(map: Map, format: String, scale: Float) {
        CoroutineScope(Dispatchers.IO).launch { app.html.exportImage(map, format, scale) }
    }

    /**
     * Exports the map as an image (png at twice the map scale, or svg) and offers it to a share
     * target, with the title and tags as text.
     */
    @JvmStatic
    fun shareImage(map: Map, format: String) {
        CoroutineScope(Dispatchers.IO).launch {
            // Raster exports are made at scale 2.0 while svg stays at 1.0.
            val file = app.html.exportImage(map, format, if (format == "svg") 1.0f else 2.0f)
            // The share step runs on the main thread only after the export has returned its file.
            withContext(Dispatchers.Main) { BackupFileTask(file, map, format, null, 2).run() }
        }
    }

    @JvmStatic
    fun initCacheDir(cacheDir: File) {
        cacheDir.mkdirs()
    }

    @JvmStatic
    fun openMap(map: Map, shareTitle: String? = null, shareUrl: String? = null, modified:Boolean = false,
                restore:String? = null, tags:ArrayList<String>? = null, fileImage: Bitmap? = null, onBeforeOpen: () -> Unit = {}) {
        val rootElement = map.rootElement
        map.visibility = View.INVISIBLE
        map.reset()
        // The callback runs after reset but before the limit check, so it also runs when no map
        // ends up being opened.
        onBeforeOpen()

        // On the limit the upgrade dialog is shown and the method returns before the map is made
        // visible again.
        if (isMapLimitReached(map.mapEditActivity)) {
            return
        }
        if (restore == null) {
            (0..3).forEach { _ -> rootElement.addBranch("", null) }
            map.cursorElement = rootElement
            map.modified = modified
            // An explicit share title is preferred; only when it is missing is the title fetched
            // from the shared URL.
            if (shareTitle != null) {
                map.root.setText(shareTitle)
            } else if (shareUrl != null) {
                HtmlUtil.getTitle(map, shareUrl, "")
            }
            // A shared URL becomes the root's link and also supplies a main image and text
            // branches; otherwise a lone image is inserted and marks the map modified.
            if (shareUrl != null) {
                map.root.link = shareUrl
                HtmlUtil.getMainImage(map, shareUrl, fileImage)
                HtmlUtil.getTextAndAddBranch(map, shareUrl)
            } else if (fileImage != null) {
                map.mapEditActivity.insertImage(fileImage)
                map.modified = true
            }
            if (tags != null) {
                map.tagList = tags
            }
            map.root.updateLayout()
        } else {
            try {
                // Splits at the first newline only: "Title\nA\nB" gives root text "Title" and
                // pastes "A\nB" below it.
                val splitText = Regex("\n").split(restore, 2).toTypedArray<String>()
                if(splitText.size > 1) {
                    rootElement.setText(splitText[0])
                    map.mapEditActivity.pasteText(splitText[1], true)
                } else {
                    // Single-line text only sets the root, so the layout is refreshed here instead
                    // of by pasteText.
                    rootElement.setText(restore)
                    rootElement.updateLayout()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        map.visibility = View.VISIBLE
    }

    @JvmStatic
    fun pickMapArchive(context: Context) {
        try {
            val intent = Intent("android.intent.action.GET_CONTENT")
            intent.addCategory("android.intent.category.OPENABLE")
            intent.type = "application/zip"
            // The chooser is only shown when at least one app can pick a zip file.
            val activities = context.packageManager.queryIntentActivities(intent, 0)
            if (activities.size > 0) {
                // A context that is not a MapManageActivity throws ClassCastException here, which
                // the catch below prints.
                val activity = context as MapManageActivity
                // The result comes back to the activity with request code 1.
                activity.startActivityForResult(Intent.createChooser(intent,
                    activity.resources.getText(R.string.ok)), 1)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @JvmStatic
    fun directorySize(dir: File): Long {
        var sizeBytes: Long = 0

        // A missing folder counts as 0 bytes.
        if (!dir.exists()) return sizeBytes

        val children = dir.listFiles()!!
        for (child in children) {
            // Sizes are summed recursively, so nested folders count fully; folder entries
            // themselves add nothing.
            sizeBytes += if (child.isDirectory) directorySize(child) else child.length()
        }

        return sizeBytes
    }

    @JvmStatic
    fun deleteDirectory(dir: File?) {
        if (dir != null && dir.isDirectory) {
            // Children are deleted depth-first because File.delete only removes empty directories.
            val children = dir.list()!!.map { File(dir, it) }
            for (child in children) {
                if (child.isDirectory) {
                    deleteDirectory(child)
                } else {
                    child.delete()
                }
            }
            // The folder itself is removed last; null or a plain file is ignored.
            dir.delete()
        }
    }

    @JvmStatic
    fun extractMapToCache(context: Context, mapArchive: File, cacheFolderName: String): File {
        val cacheDir = context.cacheDir
        val tmpDir = File(cacheDir, cacheFolderName)
        // mkdir creates only the last level, relying on cacheDir existing; an IOException during
        // extraction is printed and the folder is returned anyway.
        tmpDir.mkdir()
        try {
            // The context must be an Activity, since extractZip needs its cacheDir.
            extractZip(context as Activity, mapArchive, tmpDir, false)
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return tmpDir
    }

    @Throws(IOException::class)
    @JvmStatic
    fun extractZip(sourceActivity: Activity, mapArchive: File, targetDir: File, cacheTags: Boolean) {
        ZipFile(mapArchive).use { zip ->
            for (entry in zip.entries().asSequence()) {
                val outFileName = entry.name
                // With cacheTags each entry is first written to the activity cache and only later
                // copied into targetDir.
                val outFile = if (cacheTags) File(sourceActivity.cacheDir, outFileName) else File(targetDir, outFileName)
                // Entries whose name would resolve outside the write folder or outside targetDir,
                // such as names containing "../", are skipped.
                if (!isWithin(if (cacheTags) sourceActivity.cacheDir else targetDir, outFile) ||
                    !isWithin(targetDir, File(targetDir, outFileName))) {
                    continue
                }
                // A directory entry only makes its folder, which may exist already.
                if (entry.isDirectory) {
                    outFile.mkdirs()
                } else {
                    if (!outFile.parentFile.exists()) {
                        outFile.parentFile.mkdirs()
                    }
                    zip.getInputStream(entry).use { inputStream ->
                        BufferedOutputStream(FileOutputStream(outFile)).use { stream -> inputStream.copyTo(stream) }
                    }
                    // Merging keeps the target copy unless it is missing or its TIMESTAMP entry is
                    // older: with target 1000 and incoming 2000 the incoming file replaces it,
                    // while equal values keep the target.
                    if (cacheTags) {
                        val targetFile = File(targetDir, outFileName)
                        if (!targetFile.exists()) {
                            copyFile(outFile, targetFile)
                        } else {
                            // readTimestamp opens each file as a zip, so this comparison assumes
                            // the entries are themselves map archives; a missing entry counts as
                            // 0.
                            val targetFileLastModified = readTimestamp(targetFile)
                            val outFileLastModified =  readTimestamp(outFile)
                            if (targetFileLastModified < outFileLastModified) {
                                copyFile(outFile, targetFile)
                            }
                        }
                        // The cache copy is removed whether or not it was copied.
                        outFile.delete()
                    }
                }
            }
        }
    }

    private fun isWithin(baseDir: File, file: File): Boolean {
        val basePath = baseDir.canonicalPath
        val filePath = file.canonicalPath
        // The separator check stops a sibling such as /data/cache2 from passing as inside
        // /data/cache.
        return filePath == basePath || filePath.startsWith(basePath + File.separator)
    }

    @JvmStatic
    fun zipDirectory(directory: File, zipFile: File) {
        // FileOutputStream truncates an existing zip, so the archive is replaced rather than
        // appended to.
        val zipStream = ZipOutputStream(FileOutputStream(zipFile))
        addDirectoryToZip(directory, directory, zipStream)
        zipStream.close()
    }

    @Throws(IOException::class)
    @JvmStatic
    fun addDirectoryToZip(dir: File, rootDir: File, zipStream: ZipOutputStream) {
        for (file in dir.listFiles()!!) {
            if (file.isDirectory) {
                addDirectoryToZip(file, rootDir, zipStream)
            } else {
                val fileStream = FileInputStream(file)
                // Entry names are relative to the root folder: root /c/x and file /c/x/img/a.png
                // give "img/a.png", the form the img/ lookups expect.
                val entry = file.path.substring(rootDir.path.length + 1)
                zipStream.putNextEntry(ZipEntry(entry))
                fileStream.copyTo(zipStream)
                fileStream.close()
            }
        }
    }

    @JvmStatic
    fun downloadBitmap(urlDisplay: URL): Bitmap? {
        var bitmap: Bitmap? = null
        try {
            val connection = urlDisplay.openConnection() as HttpURLConnection
            connection.doInput = true
            connection.connect()
            // decodeStream returns null for data it cannot decode, so null covers both I/O failure
            // and unreadable images.
            bitmap = BitmapFactory.decodeStream(connection.inputStream)
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return bitmap
    }

    @JvmStatic
    fun openUrlStream(url: String): InputStream? {
        try {
            // Going through URI percent-encodes non-ASCII characters so HttpURLConnection accepts
            // the address.
            val asciiUrl = URI(url).toASCIIString()
            val connection = URL(asciiUrl).openConnection() as HttpURLConnection
            // Reads time out after 10 seconds and connecting after 15; a timeout is an
            // InterruptedIOException and returns null silently.
            connection.readTimeout = 10000
            connection.connectTimeout = 15000
            connection.requestMethod = "GET"
            connection.doInput = true
            connection.connect()
            return connection.inputStream
        } catch (e: FileNotFoundException) {
            val msg = "FileNotFound: $url"
            // HttpURLConnection reports a 404 as FileNotFoundException; it is only logged to
            // Crashlytics and null is returned.
            FirebaseCrashlytics.getInstance().log("FileUtil: $msg")
        } catch (_: InterruptedIOException) {

        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    @Throws(IOException::class)
    @JvmStatic
    fun copyFile(src: File, dst: File) {
        // The target's folder is made first; a merged archive may hold files in subfolders.
        dst.parentFile?.mkdirs()
        try {
            // The output is opened only after the source opens, so a missing source creates no
            // empty target and is silently skipped.
            FileInputStream(src).use { `in` ->
                FileOutputStream(dst).use { out -> `in`.copyTo(out) }
            }
        } catch (e: FileNotFoundException) {
        }
    }

    @JvmStatic
    fun isValidUrl(text: String): Boolean {
        try {
            // Only the URL constructor is used: any known protocol with valid syntax passes, and
            // no connection is made.
            URL(text)
        } catch (e: MalformedURLException) {
            return false
        }

        return true
    }

    @JvmStatic
    fun readTitle(mapZip: File):String = readEntry(mapZip, "TITLE", "")

    @JvmStatic
    fun readRating(mapFile: File):Int = readEntry(mapFile, "RATING", "0").toInt()

    @JvmStatic
    fun readTags(mapZip: File): List<String> {
        val tags = ArrayList<String>()
        // A missing archive returns an empty list directly, without the "Empty" placeholder added
        // below.
        if (!mapZip.exists()) return tags
        try {
            ZipFile(mapZip).use { zipFile ->
                val metaFile = zipFile.getZipEntry("TAG")
                metaFile?.let {
                    val readTags = BufferedReader(InputStreamReader(zipFile.getInputStream(metaFile), "UTF-8")).apply {
                        forEachLine {
                            val tag = it.replace("\n", "")
                            tags.add(tag)
                        }
                    }
                    readTags.close()
                }
            }
        } catch(_: ZipException) {

        } catch (e: Exception) {
            e.printStackTrace()
        }

        // A readable archive without tags reports the single tag "Empty", and with more than one
        // tag the first "Empty" is dropped, so the placeholder never sits beside real tags.
        if (tags.isEmpty()) {
            tags.add(0, "Empty")
        } else if (tags.size>1) {
            tags.remove("Empty")
        }

        return tags.toList()
    }

    @Throws(IOException::class)
    @JvmStatic
    fun writeTags(tags: List<String>, mapFolder: File) {

        val tagFile = File(mapFolder, "TAG")
        val stream = FileOutputStream(tagFile)
        // Blank tags are dropped and the rest are written one per line in UTF-8, the format
        // readTags reads back.
        tags.filter { it != "" }.forEach { s: String ->
            stream.write((s + "\n").toByteArray(Charsets.UTF_8))
        }
        stream.close()
    }

    @JvmStatic
    fun readKeywords(mapZip: File): List<String> {
        val keywords = ArrayList<String>()
        try { // get zip file
            ZipFile(mapZip).use { zipFile ->
                // get plain text metadata entry in zip file
                val metaFile = zipFile.getZipEntry("KEYWORD")
                metaFile?.let {
                    // read plain text metadata
                    val readKeywords = BufferedReader(InputStreamReader(zipFile.getInputStream(metaFile), "UTF-8")).apply {
                        // multi-line
                        forEachLine {
                            keywords.add(it.replace("\n", ""))
                        }
                    }
                    readKeywords.close()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return keywords.toList()
    }

    @JvmStatic
    fun writeTitle(mapPath: File, mapTitle: String) {
        val titleFile = File(mapPath, "TITLE")
        if (titleFile.exists()) {
            titleFile.delete()
        }
        // Kotlin's toByteArray defaults to UTF-8, matching the UTF-8 reader in readEntry.
        titleFile.writeBytes(mapTitle.toByteArray())
    }

    @JvmStatic
    fun uniqueMapName(activity: MapManageActivity, mapTitle: String): String {
        // A title like "Trip(2)" yields base "Trip" and suffix 2, so the first candidate is
        // "Trip(3)"; "Trip" alone starts at "Trip(1)".
        val matcher = duplicateSuffixPattern.matcher(mapTitle)
        var baseName = mapTitle
        var suffixValue = 0
        if (matcher.find()) {
            suffixValue = matcher.group(1).toInt()
            // replace removes every "(2)" in the title, not just the trailing one.
            baseName = baseName.replace("(" + matcher.group(1) + ")", "")
        }
        // Titles come from each archive's TITLE entry; without a map folder the base name is
        // returned without any suffix.
        val mapList = listMapFiles(activity)?.map { readTitle(it)
        }
            ?: return baseName
        while (true) {
            // The suffix grows until no existing title matches, so the loop ends once a free
            // number is found.
            val newMapName = baseName + "(%d)".format(++suffixValue)
            if (!mapList.contains(newMapName)) {
                return newMapName
            }
        }
    }

    @JvmStatic
    fun readScreenshot(mapFile: File): Bitmap? {
        try {
            ZipFile(mapFile).use { zipFile ->
                val metaFile = zipFile.getZipEntry("SCREENSHOT")?: return null
                val stream = zipFile.getInputStream(metaFile)
                val screenshot = BitmapFactory.decodeStream(stream)
                stream.close()
                return screenshot
            }
        } catch(_: FileNotFoundException) {
            return null
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

    @JvmStatic
    fun readLargestImage(mapFile: File): Bitmap? {
        try {
            ZipFile(mapFile).use { zipFile ->
                val zipEntries = zipFile.entries().asSequence()
                // matches() must cover the whole name and is case-sensitive, so only files under
                // img/ ending in lower-case .png count.
                val pattern = Pattern.compile("^img/.*\\.png")
                val largestImage = zipEntries
                    .filter { pattern.matcher(it.name).matches() }
                    .toList()

                // ZipEntry.size is the uncompressed size, so the largest decoded file is chosen;
                // with no matching entry the result is null.
                val metaFile = largestImage.maxByOrNull { it.size }?: return null
                val stream = zipFile.getInputStream(metaFile)
                val image = BitmapFactory.decodeStream(stream)
                stream.close()
                return image
            }
        } catch(_: FileNotFoundException) {
            return null
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

    @JvmStatic
    fun isMapLimitReached(activity: AppCompatActivity):Boolean {

        val mapList = listMapFiles(activity)
        if (mapList != null) {
            val maxMapListLength = activity
                .getString(R.string.max_amount_of_maps).toInt()
            // The limit comes from a string resource; 0 or less disables it, otherwise with a
            // limit of 5 a fifth map already triggers the dialog.
            if (maxMapListLength > 0 && mapList.size >= maxMapListLength){
                UpgradeDialogFragment()
                    .show(activity.supportFragmentManager, "UpgradeDialog")
                return true
            }
        }
        return false
    }

    /**
     * A linear scan over all entries, comparing the full entry name exactly.
     */
    private fun ZipFile.getZipEntry(fileName:String):ZipEntry? = entries().asSequence().find { it.name == fileName }

    @JvmStatic
    fun readEntry(mapFile: File, entryName:String, defaultValue:String):String {
        var entryValue = defaultValue
        if (mapFile.exists()) {
            try {
                ZipFile(mapFile).use { entryFile ->
                    val metaFile = entryFile.getZipEntry(entryName) ?: return entryValue

                    // UTF-8 is read explicitly, matching the writers in this object.
                    BufferedReader(InputStreamReader(entryFile.getInputStream(metaFile), "UTF-8"))
                        .use { readEntry ->
                            val entryText = readEntry.readLines().joinToString("") { "$it\n" }
                            // entryText has one additional new line at the end
                            if (entryText.isNotEmpty()) {
                                // trim removes the appended newline and surrounding spaces, so
                                // "abc" stored as two lines "abc" and "" comes back as "abc"; an
                                // empty entry keeps the default.
                                entryValue = entryText.trim()
                            }
                        }
                }
            } catch (_: ZipException) {

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        return entryValue
    }

    @JvmStatic
    fun readTimestamp(mapFile: File) = readEntry(mapFile, "TIMESTAMP", "0").toLong()

    @JvmStatic
    fun writeMapId(mapPath: File, mapId: String) {
        val idFile = File(mapPath, "MAPID")
        if (idFile.exists()) {
            idFile.delete()
        }
        idFile.writeBytes(mapId.toByteArray())
    }

    @JvmStatic
    fun writeRating(rating: Int, mapFolder: File) {
        val ratingFile = File(mapFolder, "RATING")
        ratingFile.writeBytes(rating.toString().toByteArray())
    }

    @JvmStatic
    fun writeTimestamp(mapFolder: File) {
        val tagFile = File(mapFolder, "TIMESTAMP")
        if (tagFile.exists()) {
            tagFile.delete()
        }
        // Stores epoch milliseconds as decimal text, the value readTimestamp parses and extractZip
        // compares.
        tagFile.writeBytes(Calendar.getInstance().timeInMillis.toString().toByteArray())
    }

    @JvmStatic
    fun sanitizeFilename(filename: String):String {
        var sanitized = filename
        val reservedChars = arrayOf("\\", "/", "*", ":", "?", "<", ">", "|", "\"", ";", "%", "!", "@", "#", "^", "&", "'", "`", "{", "}", "=", ",", "$")
        reservedChars.forEach {
            sanitized = sanitized.replace(it, "_")
        }
        // Each reserved character becomes "_", e.g. "a/b:c" becomes "a_b_c", and an empty name
        // becomes "-".
        return sanitized.ifEmpty { "-" }
    }

    // The names other parts of the app call these helpers by.

    @JvmStatic
    fun copyBackupToCache(activity: MapManageActivity, intent: Intent, dialogHost: MapManageActivity): Boolean =
        BackupFileTask(activity, intent, dialogHost, null).run() == true

    @JvmStatic
    fun restoreBackup(dialogHost: MapManageActivity, path: String, dialog: app.ui.RestoreConfirmDialogFragment) {
        MapActionTask(dialogHost, path, dialog, 0).get()
    }

    /**
     * Unlike the two aliases below, this one throws when the context is null.
     */
    @JvmStatic
    fun getMapsDir(context: Context?): File = getMapDirectory(context)!!

    @JvmStatic
    fun mapsDirectory(context: Context?): File? = getMapDirectory(context)

    @JvmStatic
    fun getMapDir(context: Context?): File? = getMapDirectory(context)

    @JvmStatic
    fun deleteContents(dir: File?) = deleteDirectory(dir)

    @JvmStatic
    fun unzip(sourceActivity: Activity, mapArchive: File, targetDir: File, cacheTags: Boolean) =
        extractZip(sourceActivity, mapArchive, targetDir, cacheTags)

    @JvmStatic
    fun extract(context: Context, mapArchive: File, cacheFolderName: String): File =
        extractMapToCache(context, mapArchive, cacheFolderName)

    @JvmStatic
    fun isUrl(text: String): Boolean = isValidUrl(text)

    @JvmStatic
    fun readEntryText(mapFile: File, entryName: String, defaultValue: String): String =
        readEntry(mapFile, entryName, defaultValue)

    @JvmStatic
    fun openStream(url: String): InputStream? = openUrlStream(url)

    @JvmStatic
    fun getAllTags(context: Context, tagSortOrder: MapListMode): List<String> = listTags(context, tagSortOrder)

    @JvmStatic
    fun makeCopyTitle(activity: MapManageActivity, mapTitle: String): String = uniqueMapName(activity, mapTitle)

    @JvmStatic
    fun startImportChooser(context: Context) = pickMapArchive(context)

    /**
     * Reads and writes go straight to loadTask, so Kotlin and Java callers see the same job.
     */
    var loadJob: CompletableFuture<*>?
        get() = loadTask
        set(value) {
            loadTask = value
        }

    /**
     * Passes every argument straight to openMap, with the same defaults.
     */
    @JvmStatic
    fun newMap(map: Map, shareTitle: String? = null, shareUrl: String? = null, modified: Boolean = false,
               restore: String? = null, tags: ArrayList<String>? = null, fileImage: Bitmap? = null, onBeforeOpen: () -> Unit = {}) =
        openMap(map, shareTitle, shareUrl, modified, restore, tags, fileImage, onBeforeOpen)
}
