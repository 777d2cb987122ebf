package app.html

import android.content.Intent
import android.graphics.BitmapFactory
import app.branch.Branch
import app.element.Element as MapElement
import app.map.root.RootBranch
import app.ui.ProgressDialogFragment
import app.ui.RestoreConfirmDialogFragment
import app.ui.TagSelectDialog
import com.google.firebase.crashlytics.FirebaseCrashlytics
import elrevo.gemmorg.MapEditActivity
import elrevo.gemmorg.MapManageActivity
import elrevo.gemmorg.lite.R
import elrevo.gemmorg.map.Map
import java.io.File
import java.io.IOException
import java.net.MalformedURLException
import java.net.URI
import java.net.URL
import java.util.Collections
import java.util.regex.Pattern
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jsoup.Jsoup
import org.jsoup.nodes.Element

/**
 * Ordered from largest to smallest heading, so the first entry found among a page's tags is taken
 * as that page's top heading level.
 */
private val HEADINGS: Array<String> = arrayOf("h1", "h2", "h3", "h4", "h5", "h6")

/**
 * Reports step 0 to the UI before any file work and a final step afterwards. Mode "overwrite"
 * empties the maps directory and then unzips with the merge flag false, and "merge" unzips over
 * the existing files with it true. Any other mode touches no files and still reports step 1.
 */
suspend fun restoreMaps(activity: MapManageActivity, path: String, dialog: RestoreConfirmDialogFragment) {
    withContext(Dispatchers.Main) { MapRestoreCoroutine(activity, null, 0).run() }
    var step = 1
    try {
        val file = File(path)
        val mapsDir = FileUtil.getMapsDir(activity)
        val mode = dialog.restoreMode
        if (mode == "overwrite") {
            FileUtil.deleteContents(FileUtil.getMapsDir(activity))
            FileUtil.unzip(activity, file, mapsDir, false)
        } else if (mode == "merge") {
            FileUtil.unzip(activity, file, mapsDir, true)
        }
    } catch (e: Exception) {
        e.printStackTrace()
        // An exception from deleting or unzipping turns the final report into step 2.
        step = 2
    }
    // This runs even when the restore failed, so the list always reflects what is on disk; step 2
    // tells the user the restore failed.
    withContext(Dispatchers.Main) { MapRestoreCoroutine(activity, null, step).run() }
}

/**
 * Downloads the image at most once per branch and attaches it on the main thread; nothing is
 * attached when the branch already has images or the data cannot be decoded.
 */
suspend fun loadBranchImage(branch: Branch, url: String, map: Map) {
    try {
        // A branch that already shows an image keeps it
        if (branch.images.isNotEmpty()) return
        // Converting through URI escapes non-ASCII characters so URL can open the address; a
        // string URI rejects throws an exception that the general handler below prints.
        val asciiUrl = URI(url).toASCIIString()
        // decodeStream gives null for data that is not an image, and the function then returns
        // without change; use closes the stream either way.
        val bitmap = URL(asciiUrl).openConnection().getInputStream().use { BitmapFactory.decodeStream(it) } ?: return
        withContext(Dispatchers.Main) { HtmlUtil.setBranchImage(branch, map, bitmap, asciiUrl) }
    } catch (e: MalformedURLException) {
        // Malformed image URLs are skipped silently
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

/**
 * Runs only when the root is selected. It fetches the page, filters its elements, fills a summary
 * branch by heading level, collapses crowded branches and finishes on the main thread.
 */
suspend fun summarizePage(map: Map, url: String) {
    var progressDialog: ProgressDialogFragment? = null

    // Each heading becomes a child of the nearest higher heading seen so far, and text elements go
    // under the latest parent. For example h2 "A", p "x", h3 "B" gives "A" under the summary, with
    // "x" and "B" under "A".
    fun indexHeadings(branch: Branch, elements: List<Element>, map: Map, includeAll: Boolean) {
        // Falls back to "h1" when no heading is present; foundFirstHeading then never turns true,
        // so nothing is added unless includeAll is set.
        val biggestHeading = HEADINGS.firstOrNull { heading ->
            elements.map { it.tagName() }.contains(heading)
        } ?: "h1"

        FirebaseCrashlytics.getInstance().log("HtmlUtil: " + "biggestHeading: " + biggestHeading)
        val htmlElementSize = elements.size

        // A progress dialog appears only above 64 elements, and cancelling it finishes the edit
        // activity. Each call replaces progressDialog, so the second pass can open its own dialog.
        progressDialog = if (htmlElementSize > 64) {
            ProgressDialogFragment().apply {
                onCancelListener = { map.mapEditActivity.finish() }
            }.also { dialog ->
                dialog.show(map.mapEditActivity.supportFragmentManager, "ProgressDialog")
            }
        } else {
            null
        }

        // The heading variables are never reset. After h1 A, h2 B, h1 C, a following h3 D still
        // goes under B.
        var parent: Branch? = branch
        var imageUrl = ""
        // Images already attached to the element that holds them
        val attachedImages = HashSet<Element>()
        // Once the top heading is met, every later element is processed.
        var foundFirstHeading = false
        var heading1: Branch? = null
        var heading2: Branch? = null
        var heading3: Branch? = null
        var heading4: Branch? = null
        var heading5: Branch? = null
        var heading6: Branch? = null
        for ((i, item) in elements.withIndex()) {
            // One-based, so the last processed element reports progress equal to the total.
            val index = i + 1
            val text: String = HtmlUtil.cleanText(item.text())
            val tagName = item.tagName()
            FirebaseCrashlytics.getInstance().log("HtmlUtil: " + "($tagName)" + "(" + item.childNodeSize() + ")" + text)

            if (tagName == biggestHeading) foundFirstHeading = true
            if (foundFirstHeading || includeAll) {
                when (tagName) {
                    "h1" -> {
                        heading1 = HtmlUtil.addQuoted(branch, text)
                        parent = heading1
                    }
                    "h2" -> {
                        // If the h1 branch could not be created, the h2 falls back to the summary
                        // branch; each lower level falls back the same way.
                        heading2 = HtmlUtil.addQuoted(heading1 ?: branch, text)
                        parent = heading2
                    }
                    "h3" -> {
                        heading3 = HtmlUtil.addQuoted(heading2 ?: heading1 ?: branch, text)
                        parent = heading3
                    }
                    "h4" -> {
                        heading4 = HtmlUtil.addQuoted(heading3 ?: heading2 ?: heading1 ?: branch, text)
                        parent = heading4
                    }
                    "h5" -> {
                        heading5 = HtmlUtil.addQuoted(heading4 ?: heading3 ?: heading2 ?: heading1 ?: branch, text)
                        parent = heading5
                    }
                    "h6" -> {
                        heading6 = HtmlUtil.addQuoted(heading5 ?: heading4 ?: heading3 ?: heading2 ?: heading1 ?: branch, text)
                        parent = heading6
                    }
                    "dt" -> {
                        // A dt becomes the parent of the following text but is not a heading
                        // level, so consecutive dt entries sit side by side under the same
                        // heading.
                        parent = HtmlUtil.addQuoted(heading6 ?: heading5 ?: heading4 ?: heading3 ?: heading2 ?: heading1 ?: branch, text)
                    }
                    "meta" -> {
                        val name = item.attr("name") ?: ""
                        val property = item.attr("property") ?: ""
                        // Only description meta tags are used, and their content is added under
                        // the current parent without becoming the parent.
                        if (name != "description" && property != "og:description") continue
                        val content = item.attr("content") ?: continue
                        if (parent != null) {
                            HtmlUtil.addQuoted(parent, content)
                        }
                    }
                    "img" -> {
                        // Remembered for the next text branch, unless its element already took it
                        if (item !in attachedImages) imageUrl = item.attr("abs:src")
                    }
                    else -> {
                        // The abs: prefix makes jsoup resolve the link against the page's base
                        // URL.
                        val href = item.attr("abs:href") ?: ""
                        val currentParent = parent ?: continue
                        // Elements that arrive before any parent exists, or for which no branch is
                        // created, are skipped and also skip the progress update.
                        val child = HtmlUtil.addQuoted(currentParent, text) ?: continue
                        if (href.length > 0) {
                            if (FileUtil.isValidUrl(href)) {
                                child.link = href
                                child.textColor = -16737844
                            }
                        }
                        // A pending image from an earlier img element goes to the first text
                        // branch after it and is then cleared.
                        if (imageUrl.length > 0) {
                            HtmlUtil.addImage(map, imageUrl, child)
                            imageUrl = ""
                        }
                        // Direct img children are attached here and recorded. For an a element
                        // holding an img, the a comes first in document order, takes the image,
                        // and the img element that follows is not queued again.
                        item.children().toList().filter { it.tagName() == "img" }.forEach {
                            HtmlUtil.addImage(map, it.attr("abs:src").toString(), child)
                            attachedImages.add(it)
                        }
                    }
                }
                progressDialog?.updateProgress(index, htmlElementSize, text)
            }
        }
    }

    try {
        if (map.cursorElement !is RootBranch) return
        // matches() needs the whole text to match and is case-sensitive, so "Share this" with a
        // capital S is kept.
        val textPatterns = listOf(".*share this.*", "^(http|https).*", "^(pr|ad)\\s.*", ".*(copyright|\u00a9).*")
        val classPatterns = listOf("^toc.*")
        val idPatterns = listOf("mw-navigation", "footer")
        val tagPatterns = listOf("table")
        val doc = Jsoup.connect(HtmlUtil.normalizeUrl(HtmlUtil.encodeUrl(URI(url).toASCIIString()))).get()
        // "body" qualifies only h1 in this selector list; the other tags match anywhere in the
        // document, which is how meta elements in the head are reached.
        val elements = doc.select("body h1, h2, h3, h4, h5, h6, p, a, meta, img, li, article, dt, dd")

        val seen = HashSet<String>()
        // Keeps the first occurrence only: images are compared by src, other elements by tag name
        // plus text, so two p elements with the same text give one branch.
        val filtered = elements.toList()
            .filter { seen.add(if (it.tagName() == "img") it.attr("src") else it.tagName() + it.text()) }
            .filter { !url.contains("wikipedia") || it.text() != "\u03b2" }
            .filter { it.tagName() == "img" || HtmlUtil.cleanText(it.text()).length != 0 }
            .filter { element -> textPatterns.none { Pattern.compile(it).matcher(element.text()).matches() } }
            .filter { element ->
                element.parents().none { parent -> classPatterns.any { Pattern.compile(it).matcher(parent.className()).matches() } }
            }
            .filter { element ->
                element.parents().none { parent -> idPatterns.any { Pattern.compile(it).matcher(parent.id()).matches() } }
            }
            .filter { element ->
                element.parents().none { parent -> tagPatterns.any { Pattern.compile(it).matcher(parent.tagName()).matches() } }
            }
            .filter { element -> element.parents().none { it.attr("style").contains("border:") } }
            .filter {
                // Headings, dt, dd and images always pass; any other element needs a measured text
                // length of at least 256.
                Pattern.compile("(h[1-6]|dt|dd|img)").matcher(it.tagName()).matches() ||
                    TextFormatter.measureLength(it.text()) >= 256.0f
            }

        // Reuse a random empty top-level branch, otherwise add a new one
        val summary: Branch = if (map.root.children.any { it.text.isEmpty() }) {
            // Shuffling picks a random empty top-level branch to reuse.
            val emptyBranches = map.root.children.filter { it.text.isEmpty() }.toMutableList()
            Collections.shuffle(emptyBranches)
            emptyBranches.first() as Branch
        } else {
            map.root.addBranch("", null)
        }

        map.graphicModule.setModified(true)
        val title = map.mapEditActivity.getString(R.string.summary)
        summary.text = title
        summary.updateLayout()
        // The first pass starts at the top heading. If it adds nothing, its dialog is dismissed
        // and a second pass indexes every filtered element.
        indexHeadings(summary, filtered, map, false)
        if (summary.children.isEmpty()) {
            // No heading structure found: index every element instead
            progressDialog?.dismiss()
            indexHeadings(summary, filtered, map, true)
        }
        // Every descendant with more than five children is collapsed; the summary itself is
        // expanded again after relayout.
        summary.descendants(false).asReversed()
            .filter { it.children.size > 5 }
            .forEach { it.collapsed = true }
        Branch.relayoutChildren(summary)
        summary.collapsed = false
        // Gets whichever progress dialog the last pass created, which may be null.
        withContext(Dispatchers.Main) { HtmlUtil.finishSummary(map, summary, progressDialog) }
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

/**
 * Uses the page's title element or, when none is found, the given default. It writes the result
 * into a blank or default-named root, or in quotes into an empty selected branch.
 */
suspend fun fetchPageTitle(map: Map, url: String, defaultTitle: String) {
    var title = defaultTitle
    try {
        val mapCursorElement = map.cursorElement
        val reply = HtmlUtil.normalizeUrl(HtmlUtil.encodeUrl(URI(url).toASCIIString()))
        try {
            // Only IOException falls back to defaultTitle here; other failures end the whole call
            // in the outer handler.
            val doc = Jsoup.connect(reply).get()
            val titleElement = doc.getElementsByTag("title").firstOrNull()
            if (titleElement != null) {
                val text: String? = titleElement.text()
                if (text != null) {
                    title = text
                }
            }
        } catch (e: IOException) {
            // Without a fetched title the given one is used
        }
        title = TextFormatter.collapseWhitespace(
            TextFormatter.stripQuotesAndNewlines(title)
        )
        // Runs of two or more whitespace characters that remain become one space, so "A  \t B"
        // becomes "A B".
        title = Pattern.compile("\\s{2,}").matcher(title).replaceAll(" ")
        //If map cursor element is RootBranch, inserts URL title into RootBranch
        //If map cursor element is Branch, inserts URL title into selected blank branch
        if (mapCursorElement is RootBranch) {
            // A root with its own non-empty text keeps it; only the default new-map text or an
            // empty text is replaced.
            if (mapCursorElement.text != map.mapEditActivity.resources.getString(R.string.new_map) &&
                mapCursorElement.text.length > 0
            ) {
                return
            }
            mapCursorElement.text = TextFormatter.decodeUnicodeEscapes(title) ?: ""
            mapCursorElement.link = url
            mapCursorElement.updateLayout()
            mapCursorElement.markChanged(false)
        } else {
            if (mapCursorElement !is Branch || mapCursorElement.text.length != 0) {
                return
            }
            map.graphicModule.setModified(true)
            // Branch titles are stored in quotes, while the root gets the decoded title without
            // them.
            mapCursorElement.text = "\"" + title + "\""
            mapCursorElement.updateLayout()
            Branch.relayoutChildren(mapCursorElement)
            map.mapEditActivity.sortBranchInBackground(mapCursorElement.getRoot(), false, true)
        }
        withContext(Dispatchers.Main) { map.invalidate() }
    } catch (e: Exception) {
        // An IllegalArgumentException ends the call without a trace; other exceptions are printed.
        if (e !is IllegalArgumentException) {
            e.printStackTrace()
        }
    }
}

/**
 * Each checked tag is added in quotes as a new branch on the UI thread. onTagsAdded is still
 * called when building the list throws.
 */
suspend fun showItemsOnUi(context: MapEditActivity, selectedTags: TagSelectDialog, element: MapElement) {
    try {
        val quotedTags = selectedTags.checkedTags.map { "\"" + it + "\"" }
        for (selectedTag: String in quotedTags) {
            context.runOnUiThread {
                context.addBranchTo(element, selectedTag)
            }
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
    withContext(Dispatchers.Main) { context.onTagsAdded(element) }
}

/**
 * The backup is copied on the IO dispatcher. Only after a successful copy is a confirmation dialog
 * shown, whose confirm action restores from the cached zip.
 */
suspend fun confirmRestore(activity: MapManageActivity, dialogHost: MapManageActivity, intent: Intent) {
    val copied = withContext(Dispatchers.IO) { FileUtil.copyBackupToCache(activity, intent, dialogHost) }
    if (copied) {
        // Expects the copy step to have written this fixed file name in the cache directory.
        val file = File(activity.cacheDir, "restoredFile.zip")
        val absolutePath = file.absolutePath
        val dialog = RestoreConfirmDialogFragment()
        dialog.onConfirmed = { FileUtil.restoreBackup(dialogHost, absolutePath, dialog) }
        try {
            // A failure to show the dialog is ignored, and the restore is then not offered.
            dialog.show(dialogHost.supportFragmentManager, "restoreConfirmDialog")
        } catch (e: Exception) {
        }
    }
}
