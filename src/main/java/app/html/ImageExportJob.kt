/*
 * Writes a map into the app cache directory under a name built from the root's single-line text,
 * either as UTF-8 SVG text or as a compressed bitmap. On the main thread it then shows the file
 * name in a toast. It returns the file, or null when writing threw or the file does not exist.
 */
package app.html

import android.graphics.Bitmap
import android.widget.Toast
import elrevo.gemmorg.map.Map
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream

	public suspend fun exportImage(map: Map, format: String, scale: Float): File? {
		var dest: File? = null
		try {
			dest = File(map.context.cacheDir, MapFiles.sanitizeFilename(map.root.getSingleLineText() + "." + format))
			FileOutputStream(dest).use { stream ->
				if ("svg" == format) {
					val bytes: ByteArray = map.svgModule.buildSvg().toByteArray(Charsets.UTF_8)
					stream.write(bytes)
				} else {
					var pos: Bitmap? = null
					var pivot: Float = scale
					// Halve the scale until the bitmap fits in memory
					while (pos == null && pivot > 0.25f) {
						pos = map.graphicModule.renderBitmap(pivot)
						// With scale 2 the tries are 2, 1 and 0.5; none is made at or below 0.25,
						// and if every try returns null the file stays empty.
						pivot = pivot / 2f
					}
					if (pos != null) {
						when (format) {
							"jpeg" -> pos.compress(Bitmap.CompressFormat.JPEG, 95, stream)
							"jpg" -> pos.compress(Bitmap.CompressFormat.JPEG, 95, stream)
							"png" -> pos.compress(Bitmap.CompressFormat.PNG, 100, stream)
							"webp" -> pos.compress(Bitmap.CompressFormat.WEBP, 95, stream)
						}
					}
				}
			}
		} catch (exc: Exception) {
			exc.printStackTrace()
			// A file left partial by the failure is not reported as exported.
			dest = null
		}
		// Copied into a val so the null check smart-casts inside the lambda.
		val exported: File? = dest
		withContext(Dispatchers.Main) {
			if (exported != null && exported.exists()) {
				Toast.makeText(map.context, exported.name, Toast.LENGTH_SHORT).show()
			}
		}
		return if (exported != null && exported.exists()) exported else null
	}
