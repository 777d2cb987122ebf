package app.mapedit

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import app.map.root.RootBranch
import elrevo.gemmorg.MapEditActivity
import image.ImageElement
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.URL

/**
 * Pastes clipboard content that needs work off the main thread: kind 9 decodes a "data:image"
 * text, kind 10 loads the image behind a URI (content, file or http). The result is placed on the
 * main thread.
 */
class PasteJob(
    val data: Any,
    val activity: MapEditActivity,
    // Unused; the callers pass null here.
    completion: Any?,
    val kind: Int
) : suspend (CoroutineScope) -> Unit {

    /**
     * Decoding and reading run on the caller's dispatcher; only the map changes are moved to
     * Dispatchers.Main.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        when (kind) {
            9 -> {
                val bitmap = try {
                    // The data URI prefix is removed, leaving only the Base64 payload to decode.
                    val textB64 = Regex("data:image/[a-z]*;base64,").replace(data as String, "")
                    val imageData = Base64.decode(textB64, Base64.DEFAULT)
                    BitmapFactory.decodeByteArray(imageData, 0, imageData.size)
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                } ?: return
                withContext(Dispatchers.Main) {
                    activity.insertImage(bitmap)
                    activity.map.modified = true
                    activity.map.invalidate()
                }
            }

            else -> {
                // Any kind other than 9 expects a Uri; other data throws here, outside the try.
                val uri = data as Uri
                val bitmap: Bitmap? = try {
                    // http and https are fetched with URL; every other scheme goes through the
                    // content resolver, and a null stream gives a null bitmap.
                    when (uri.scheme) {
                        "http", "https" -> URL(uri.toString()).openStream().use { BitmapFactory.decodeStream(it) }
                        else -> activity.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
                // Unlike kind 9, a failed load does not end the job: the URI is still stored as a
                // link.
                withContext(Dispatchers.Main) {
                    val map = activity.map
                    // Without an image, or when the cursor already is an image, the URI becomes the
                    // cursor element's link; a root keeps its text colour.
                    if (bitmap == null || map.cursorElement is ImageElement) {
                        if (map.cursorElement !is RootBranch) {
                            map.cursorElement.textColor = -16737844
                        }
                        map.cursorElement.link = uri.toString()
                    } else {
                        val imageElement = activity.insertImage(bitmap)
                        // If insertImage returns null no link is set, but the map is still marked
                        // modified.
                        imageElement?.link = uri.toString()
                    }
                    map.modified = true
                    map.invalidate()
                }
            }
        }
    }
}
