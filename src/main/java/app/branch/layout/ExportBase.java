package app.branch.layout;

import elrevo.gemmorg.map.Map;

/**
 * Base of the map's modules (drawing, sorting, aligning, SVG export): each works on the map it
 * was built for.
 */
public class ExportBase {
    public final Map map;

    public ExportBase(Map map) {
        this.map = map;
    }

    public final Map getMap() {
        return this.map;
    }

    /** Returns the map as SVG text; only the SVG module renders it. */
    public String toSvg() {
        // This throws unless a subclass overrides it; the message names the actual class.
        throw new UnsupportedOperationException(getClass().getName() + " does not render SVG");
    }
}
