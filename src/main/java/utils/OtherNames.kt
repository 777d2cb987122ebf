package utils

// Other name MapEditActivity uses for the paste dialog's OK action (app.html.MapActionTask, task 1).
typealias PasteDialogCallback = app.html.MapActionTask
