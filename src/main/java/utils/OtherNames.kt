package utils

// Other name MapEditActivity uses for the paste dialog's OK action (app.html.MapActionTask, task 1).
typealias PasteDialogCallback = app.html.MapActionTask

// Other name MapEditActivity uses for the helper object with the URL pattern, history and status bar.
typealias AppUtils = app.html.ConnectionUtil

// Other name MapEditActivity uses for the colour palette helper.
typealias Colors = app.html.ColorUtil
