package app.branch.layout

import app.html.MapXmlHandler
import app.html.MapXmlWriter
import app.html.ParseState
import elrevo.gemmorg.map.Map
import org.xml.sax.InputSource
import java.io.StringReader
import java.io.StringWriter
import java.util.ArrayDeque
import java.util.concurrent.Future
import java.util.concurrent.FutureTask
import javax.xml.parsers.SAXParserFactory
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult

/**
 * Undo of the map editor. A saved state is the map's XML, the same text the map file holds
 * (map.gem); undo reads the last saved state back into the map.
 */
class UndoModule(val map: Map) {
    /**
     * The deque is used as a stack: push and poll both work at the head, so undo takes the newest
     * state.
     */
    private val states = ArrayDeque<String>()

    /** Records the map as it is now; called before each change. */
    fun saveState() {
        val xml = StringWriter()
        // The map is serialized outside the lock; only the push is guarded.
        TransformerFactory.newInstance().newTransformer()
            .transform(DOMSource(MapXmlWriter(map).buildDocument()), StreamResult(xml))
        synchronized(states) {
            states.push(xml.toString())
        }
    }

    // The same save under the names other callers use.
    fun pushState() = saveState()

    fun pushUndo() = saveState()

    fun snapshot() = saveState()

    fun getUndoRedoStatus() = saveState()

    /** Saves the state at once; the returned task is already done, so get() returns at once. */
    fun saveSnapshot(interactive: Boolean): Future<*>? = FutureTask { saveState() }.apply { run() }

    /**
     * Puts the map back into the last saved state and drops that state. Returns false when no
     * state is left.
     */
    fun undo(): Boolean {
        // poll returns null when no state is left, so undo ends with false and the map untouched.
        val xml = synchronized(states) { states.poll() } ?: return false
        // The elements are dropped but the map keeps its id, file and rating.
        val root = map.root
        root.images.clear()
        root.reset()
        map.cloudList.clear()
        map.arrowList.clear()
        map.imageList.clear()
        val parseState = ParseState(map, null, false)
        SAXParserFactory.newInstance().newSAXParser()
            .parse(InputSource(StringReader(xml)), MapXmlHandler(parseState))
        parseState.finish()
        // The cursor is reset to the root, since the element it was on may have been dropped.
        map.cursorElement = root
        root.updateLayout()
        // An undo counts as a change that needs saving.
        map.modified = true
        map.invalidate()
        return true
    }
}
