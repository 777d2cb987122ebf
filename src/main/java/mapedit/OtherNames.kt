package mapedit

// Other names MapEditActivity uses for the editor's classes in app.mapedit.
typealias MapEditCallback = app.mapedit.MapRestoreTask
typealias ButtonMenuClickListener = app.mapedit.ButtonMenuClickListener
typealias EditMode = app.mapedit.EditMode
