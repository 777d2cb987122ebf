package animation

// Other name MapEditActivity uses for the editor's zoom animator listener.
typealias ZoomAnimatorListener = app.mapedit.MapEditAnimatorListener
