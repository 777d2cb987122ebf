package app.html

import android.view.View
import app.branch.Branch
import app.mapedit.EditMode
import elrevo.gemmorg.MapEditActivity
import elrevo.gemmorg.map.Map
import elrevo.gemmorg.ui.ProgressBar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import javax.xml.parsers.SAXParserFactory

	public suspend fun loadMap(
		onStart: () -> Unit,
		map: Map,
		mapFile: File,
		progressBar: ProgressBar,
		xmlFile: File,
		activity: MapEditActivity,
		onLoaded: () -> Unit
	) {
		onStart()
		map.mapId = MapFiles.readEntry(mapFile, "MAPID", "")
		val parseState = ParseState(map, progressBar, true)
		val file = File(xmlFile.absolutePath)
		// With no XML file there is no parse, the editor stays open and onLoaded is never called.
		if (file.exists()) {
			try {
				val handler = MapXmlHandler(parseState)
				SAXParserFactory.newInstance().newSAXParser().parse(file, handler)
				// finish runs only after the whole document has been parsed.
				parseState.finish()
			} catch (exc: Exception) {
				exc.printStackTrace()
				// An unreadable map closes the editor, as a missing map file does.
				withContext(Dispatchers.Main) {
					progressBar.visibility = View.GONE
					activity.finish()
				}
				return
			}
			// Editing starts with the cursor on the root.
			map.cursorElement = map.root
			activity.editMode = EditMode.MAP
			map.filePath = mapFile.absolutePath
			map.rating = MapFiles.readRating(mapFile)
			map.tagList = MapFiles.readTags(mapFile).toMutableList()
			map.root.updateLayout()
			// The nodes took their colours from the file after they were built: lay out their shapes,
			// the arrows and the clouds again.
			for (node in map.root.descendants(false)) {
				(node as? Branch)?.styleRenderer?.refreshShape()
			}
			map.refreshAllArrows()
			map.layoutClouds()
			// Hand the loaded map back to the UI thread
			withContext(Dispatchers.Main) {
				// View changes must run on the main thread, and onLoaded runs only after the map
				// is redrawn.
				progressBar.visibility = View.GONE
				map.invalidate()
				onLoaded()
			}
		}
	}
