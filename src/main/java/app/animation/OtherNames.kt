package app.animation

/** The editor's map animator update step under the name MapEditGestureListener imports. */
typealias ZoomUpdateListener = listeners.ZoomUpdateListener
