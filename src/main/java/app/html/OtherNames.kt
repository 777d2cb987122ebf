package app.html

// Other names the app uses for the helper objects in this package.
typealias FileUtil = MapFiles
/**
 * The aliases add no types: ConnectionUtil and AppUtils are the same object.
 */
typealias AppUtils = ConnectionUtil
typealias TextFormatter = TextUtil
