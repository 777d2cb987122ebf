package app.html

import android.view.View
import androidx.activity.q_2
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
		map.mapId = readMapProperty(mapFile, "MAPID", "")
		val parseState = q_2(map, progressBar, true)
		val file = File(xmlFile.absolutePath)
		if (file.exists()) {
			try {
				val handler = MapSaxHandler(parseState)
				SAXParserFactory.newInstance().newSAXParser().parse(file, handler)
				parseState.e()
			} catch (exc: Exception) {
				exc.printStackTrace()
				return
			}
			map.cursorElement = map.root
			activity.editMode = EditMode.MAP
			map.filePath = mapFile.absolutePath
			map.rating = readRating(mapFile)
			map.tagList = readTags(mapFile).toMutableList()
			map.root.restoreState(readNodeState(mapFile))
			val graphicModule = map.graphicModule
			graphicModule.updateLayout()
			for (node in graphicModule.nodes) {
				node.layoutCache.clear()
			}
			// Hand the loaded map back to the UI thread
			withContext(Dispatchers.Main) {
				progressBar.visibility = View.GONE
				map.invalidate()
				onLoaded()
			}
		}
	}
