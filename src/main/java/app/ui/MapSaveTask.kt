package app.ui

import app.html.MapFiles
import elrevo.gemmorg.map.Map
import java.io.File

/**
 * Called on the saving thread once the archive has been written.
 */
typealias MapSaveCallback = () -> Unit

/**
 * Saves a map: the map's folder in the cache (cacheDir/<mapId>, where the archive was extracted
 * when it was opened) is brought up to date and zipped back to Mindmap/<mapId>.gmz.
 */
class MapSaveTask(private val map: Map, private val callback: MapSaveCallback?) {

    /**
     * Does file work on the calling thread, so call it off the main thread; a failure is logged
     * and leaves modified set, so the map still counts as unsaved.
     */
    fun run() {
        try {
            val context = map.context
            val mapFolder = File(context.cacheDir, map.mapId)
            if (!mapFolder.exists()) {
                mapFolder.mkdirs()
            }
            // Images are moved in and the XML written before unused images are deleted.
            MapFiles.moveCachedImages(map, mapFolder)
            MapFiles.writeMapXml(map, mapFolder)
            MapFiles.writeKeywordFile(map, mapFolder)
            MapFiles.writeScreenshot(map, mapFolder)
            MapFiles.deleteUnusedImages(map, mapFolder)
            MapFiles.writeTitle(mapFolder, map.root.getSingleLineText().trim())
            MapFiles.writeTags(map.tagList, mapFolder)
            MapFiles.writeRating(map.rating, mapFolder)
            MapFiles.writeMapId(mapFolder, map.mapId)
            MapFiles.writeTimestamp(mapFolder)
            // The zip comes last so it holds every file written above.
            MapFiles.zipDirectory(mapFolder, MapFiles.getMapFile(context, map.mapId))
            map.modified = false
            callback?.invoke()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
