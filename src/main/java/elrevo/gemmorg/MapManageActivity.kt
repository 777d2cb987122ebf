/*
 * Runs the main map list screen: it builds the toolbar, drawer, bottom navigation and floating
 * buttons, keeps a size-bounded bitmap cache, and turns shared or opened content into new maps or
 * a data restore. onCreate works in a fixed order: locale, layout, fragments looked up from that
 * layout, the cache, a welcome map for an empty map folder, restored tags and sort order, the
 * listeners, and last the handling of the incoming intent, which runs only on a fresh start. The
 * selected tags, the related-map id and the sort order are the shared state, and the methods here
 * that change the tags or the related id then call RecyclerViewFragment.filterRecyclerView. A
 * static active-instance reference and a configuration-change flag let a fresh launch take over
 * the previous screen's tag selection and finish that screen.
 */
package elrevo.gemmorg

import android.app.ActivityManager
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.provider.MediaStore
import android.view.Menu
import android.view.View
import androidx.activity.addCallback
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.collection.LruCache
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.lifecycleScope
import app.background.StatsExportJob
import callback.TaskCallback
import com.google.android.gms.internal.measurement.g3
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.navigation.NavigationView
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import app.ui.BitmapCache
import app.ui.ChangesDialog
import app.ui.MapListUpdateListener
import app.ui.EmptyMarkerInterface
import app.ui.SortOrder
import app.menu.MenuDrawerListener
import elrevo.gemmorg.lite.R
import elrevo.gemmorg.ui.RecyclerViewFragment
import elrevo.gemmorg.ui.TagListViewFragment
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.mapedit.AppBarOffsetListener
import app.mapedit.MapManageClickListener as FloatingButtonClickListener
import app.mapedit.FabTooltipLongClickListener as FloatingButtonLongClickListener
import app.mapedit.MapManageHolder
import app.mapedit.MapManageTask
import app.mapedit.ViewLayoutMenuListener as MenuViewClickListener
import app.html.HtmlUtil as BitmapUtil
import app.html.MapTaskCoroutine as HtmlCoroutine
import app.html.HtmlUtil
import app.html.MapFiles
import app.html.TextUtil
import app.html.ConnectionUtil
import android.view.Window
import java.util.regex.Pattern

/** The text helpers this screen uses, under the names it calls them by. */
private object RegexPatterns {
    /**
     * Used in onCreate to find the first page address inside shared plain text.
     */
    val urlPattern: Pattern = ConnectionUtil.URL_PATTERN

    /**
     * Called from onResume with the stored preference, so the status bar setting is applied again
     * every time the screen comes back to the front.
     */
    fun hideStatusBar(window: Window, hide: Boolean) = ConnectionUtil.setFullscreen(window, hide)
}

/**
 * Shared subjects and texts pass through this before they become map titles.
 */
private fun String.collapseWhitespace(): String = TextUtil.collapseWhitespace(this)

/**
 * Besides being the screen, it serves as the bitmap cache and the list-update listener for other
 * code, so those callbacks reach this instance's fragments and cache.
 */
class MapManageActivity : AppCompatActivity(), EmptyMarkerInterface, MapListUpdateListener, BitmapCache {

    private lateinit var mDrawerLayout: DrawerLayout
    lateinit var mNavigationView: NavigationView
    private lateinit var mBottomNavigationView: BottomNavigationView
    private lateinit var mRecyclerViewFragment: RecyclerViewFragment
    lateinit var mTagListViewFragment: TagListViewFragment
    lateinit var mMemoryCache: LruCache<String, Bitmap>
    // Exposed as a field so Java-side code can read the activity directly.
    @JvmField val mSelf = this
    var mSortOrder = SortOrder.DATE
    // Holds the tags the list is filtered by; it is carried over from the previous active
    // instance, saved across recreation and passed as tags to shared-text maps.
    @JvmField var mSelectedTags = mutableListOf<String>()
    // Passed as the second argument of every filterRecyclerView call here; showRelatedMaps fills
    // it and leaveRelatedMode empties it.
    @JvmField var mTags = arrayListOf<String>()
    // An empty value means the screen is not in related mode (see isRelatedMode).
    private var mRelatedMapId = ""
    @JvmField val mAnalyticsHolder = g3(this, 20)
    companion object {
        // Holds a strong reference to the live screen, so a later launch can reach it and finish
        // it in onCreate.
        @JvmField var sActiveInstance: MapManageActivity? = null
        // Set in onConfigurationChanged and cleared by the next onCreate, so only one recreate
        // skips the takeover of the active instance.
        var sConfigChanging = false

        @JvmStatic
        fun setSortOrder(activity: MapManageActivity, sortOrder: SortOrder) {
            // The in-memory order is changed first, so updateSortMenu and later reads agree with
            // the stored value.
            activity.mSortOrder = sortOrder
            val prefs = PreferenceManager.getDefaultSharedPreferences(activity.mSelf)
            val editor = prefs.edit()
            // onCreate reads this back with SortOrder.valueOf, so the stored text has to be the
            // constant's name or the screen falls back to DATE on the next start.
            editor?.putString("map_sort_order", activity.mSortOrder.toString())
            editor?.apply()
            // Needs the fragment set up by onCreate; calling this on an activity before onCreate
            // throws because the property is lateinit.
            activity.recyclerViewFragment.sort(activity.mSortOrder, 150)
        }
    }

    fun restoreData(intent: Intent) {
        FirebaseCrashlytics.getInstance().log("MapManageActivity: restoreData")

        val activity = mSelf
        if (activity != null) {
            // The restore runs on the activity's lifecycle scope, so it is cancelled if the screen
            // is destroyed first.
            this.lifecycleScope.launch(block = HtmlCoroutine(this, activity, intent, null, 6))
        }
    }

    fun isSearchIconified(): Boolean {
        // Any failure on the way to the search view (no toolbar, no item, another action view
        // type) is reported as iconified, so callers treat the search as collapsed.
        return try {
            (findViewById<View>(R.id.toolbar) as androidx.appcompat.widget.Toolbar)
                .menu
                .findItem(R.id.menu_search)
                .actionView
                .let { view ->
                    (view as SearchView).isIconified
                }
        } catch (e: Exception) {
            true
        }
    }

    fun updateSortMenu(menu: Menu) {
        // All five sort entries are unchecked first, so at most one stays checked after the when
        // below.
        var menuItemIds = arrayOf(
            R.id.item_sort_by_date,
            R.id.item_sort_by_title,
            R.id.item_sort_by_rating,
            R.id.item_sort_by_random,
            R.id.item_sort_by_recently_viewed
        ).toList()

        menuItemIds.forEach { id ->
            menu.findItem(id).isChecked = false
        }

        // A sort order without a matching entry here leaves every entry unchecked.
        when (mSortOrder) {
            SortOrder.DATE -> {menu.findItem(R.id.item_sort_by_date).isChecked = true}
            SortOrder.TITLE -> {menu.findItem(R.id.item_sort_by_title).isChecked = true}
            SortOrder.RATING -> {menu.findItem(R.id.item_sort_by_rating).isChecked = true}
            SortOrder.RANDOM -> {menu.findItem(R.id.item_sort_by_random).isChecked = true}
            SortOrder.RECENTLY_VIEWED -> {menu.findItem(R.id.item_sort_by_recently_viewed).isChecked = true}
            else -> {}
        }
    }

    override fun remove(mapId: String) {
        // Removal happens only when an entry exists for the id; a missing id is a no-op.
        if (getBitmap(mapId) != null) {
            mMemoryCache.remove(mapId)
        }
    }

    override fun getBitmap(mapId: String): Bitmap? {
        // Backed by the LruCache built in onCreate, so a hit also moves the entry to most recently
        // used.
        return mMemoryCache.get(mapId)
    }

    override fun putBitmap(mapId: String, bitmap: Bitmap) {
        // An id that is already cached keeps its first bitmap and the new one is ignored.
        if (getBitmap(mapId) == null) {
            // LruCache.put returns any value it displaced for the same key; that bitmap is
            // recycled unless it already was, to free its pixel memory.
            mMemoryCache.put(mapId, bitmap)?.let {
                if (!it.isRecycled) {
                    it.recycle()
                }
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        FirebaseCrashlytics.getInstance().log("MapManageActivity: onActivityResult")
        super.onActivityResult(requestCode, resultCode, intent)
        // Only a successful result with request code 1 and a non-null intent reaches restoreData;
        // a null intent returns from the whole method.
        if (RESULT_OK == resultCode) {
            when (requestCode) {
                1 -> {
                    restoreData(intent ?: return)
                }
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        FirebaseCrashlytics.getInstance().log("MapManageActivity: onConfigurationChanged")

        // This marks an upcoming recreate as a configuration change, so onCreate keeps the
        // current instance registration instead of finishing it; a change handled in place has none.
        sConfigChanging = isChangingConfigurations

        // The task is posted with a 500 ms delay rather than run at once, so it runs after the
        // configuration change has been handled.
        val handler = Handler()
        handler.postDelayed(MapManageTask(this, 0), 500)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        FirebaseCrashlytics.getInstance().log("MapManageActivity: onCreate")

        super.onCreate(savedInstanceState)

        // On a fresh launch the new screen takes the old screen's selected tags, finishes the old
        // screen and registers itself; after a configuration change the flag is only cleared.
        if (!sConfigChanging) {
            mSelectedTags = sActiveInstance?.mSelectedTags ?: mSelectedTags

            sActiveInstance?.finish()
            sActiveInstance = this

        } else {
            sConfigChanging = false
        }

        // Obtain the FirebaseAnalytics instance.
        mAnalyticsHolder.q = FirebaseAnalytics.getInstance(mAnalyticsHolder.p as MapManageActivity)

        // set preset language preference
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val editor = prefs.edit()
        // The device language is stored as the default language only when none has been chosen yet.
        if (!prefs.contains("pref_default_language")) editor?.putString("pref_default_language", Locale.getDefault().language)
        editor?.apply()
        HtmlUtil.applyLocale(this)

        // Must come before the fragment and view lookups below, which are found in this layout.
        setContentView(R.layout.map_manage_activity)

        supportFragmentManager.beginTransaction().commit()

        // Both fragments are declared in the layout, so they are found by id instead of being
        // added by a transaction.
        mRecyclerViewFragment = supportFragmentManager.findFragmentById(R.id.fragmentDrawer) as RecyclerViewFragment
        mTagListViewFragment = supportFragmentManager.findFragmentById(R.id.fragmentTagList) as TagListViewFragment

        mDrawerLayout = findViewById(R.id.drawerLayout)
        mNavigationView = findViewById(R.id.navigationView)
        mBottomNavigationView = findViewById(R.id.bottomNavigationView)

        val am = getSystemService(ACTIVITY_SERVICE) as? ActivityManager
        val memoryClass = am?.memoryClass ?: 0
        // Use 1/8th of the available memory for this memory cache.
        val cacheSize = 1024 * 1024 * memoryClass / 8

        mMemoryCache = object : LruCache<String, Bitmap>(cacheSize) {
            // Sizes each entry by its pixel byte count, so the limit is a byte budget and not a
            // number of bitmaps.
            override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
        }

        MapFiles.initCacheDir(cacheDir)

        try {
            // Create `welcome` map if required
            resources.openRawResource(R.raw.welcome_map).use { inputStream ->
                MapFiles.getMapDir(this)?.let {
                    // The welcome map is written only when the map folder has no entries, so it
                    // appears on a first start and is not written again while any map exists.
                    if (it.list().isEmpty()) {
                        BufferedOutputStream(FileOutputStream(File(MapFiles.getMapDir(this), getString(R.string.welcome_map)))).use { bf ->
                            val buffer = ByteArray(8192)

                            // Copies the raw resource in 8 KB chunks until read returns -1 at end
                            // of stream; the last chunk writes only its len bytes.
                            do {
                                var len = inputStream.read(buffer)
                                if (len != -1) {
                                    bf.write(buffer, 0, len)
                                }
                            } while (len != -1)
                        }
                    }
                }
            }
        }
        catch (e: Exception) {
            // Any failure while copying the welcome map is printed and onCreate goes on without
            // it.
            e.printStackTrace()
        }

        if (savedInstanceState != null) {
            try {
                // A restored selection replaces the tags taken over from the previous active
                // instance above.
                mSelectedTags = savedInstanceState.getStringArrayList("selectedTagList") ?: arrayListOf()

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Read sort order
        val sortOrderPrefs = PreferenceManager.getDefaultSharedPreferences(mSelf)
        // A missing preference reads as "DATE"; an unknown stored name makes valueOf throw and the
        // order falls back to DATE.
        mSortOrder = try {
            SortOrder.valueOf(
                sortOrderPrefs.getString("map_sort_order", "DATE") ?: "")
        } catch (e: Exception) {
            SortOrder.DATE
        }

        // Filter the recycler view to show only the maps that match the current selection.
        mRecyclerViewFragment.filterRecyclerView(mSelectedTags, mTags)

        FirebaseCrashlytics.getInstance().log("MapManageActivity: setToolbar")

        val toolbar = findViewById<View>(R.id.toolbar) as androidx.appcompat.widget.Toolbar
        toolbar.inflateMenu(R.menu.map_manager_toolbar_menu)

        // The two zero arguments are the open and close description resources; syncState then
        // matches the drawer icon to the drawer's current open or closed state.
        val mActionBarDrawerToggle = ActionBarDrawerToggle(
            this,
            drawerLayout,
            toolbar,
            0,
            0
        )

        mActionBarDrawerToggle.syncState()

        val searchView = toolbar
            .menu
            .findItem(R.id.menu_search)
            .actionView as SearchView
        // Query changes go to a TaskCallback that also gets the toolbar; closing the search and
        // the drawer and bottom navigation selections each get their own MapManageHolder.
        searchView.setOnQueryTextListener(
            TaskCallback(this, 21, toolbar)
        )

        searchView.setOnCloseListener(
            MapManageHolder(this)
        )

        toolbar
            .menu
            .findItem(R.id.menu_view).setOnMenuItemClickListener(
                MenuViewClickListener(this)
            )

        val appBarLayout = findViewById<AppBarLayout>(R.id.appBarLayout)
        appBarLayout.addOnOffsetChangedListener(
            AppBarOffsetListener(this)
        )

        FirebaseCrashlytics.getInstance().log("MapManageActivity: setNavigationView")

        mNavigationView.setNavigationItemSelectedListener(
            MapManageHolder(this)
        )

        drawerLayout.addDrawerListener(
            MenuDrawerListener(this, 2)
        )

        FirebaseCrashlytics.getInstance().log("MapManageActivity: setBottomBottomNavigationView")

        // Update the current sort menu item
        updateSortMenu(bottomNavigationView.menu)

        bottomNavigationView.setOnNavigationItemSelectedListener(
            MapManageHolder(this)
        )

        findViewById<FloatingActionButton>(R.id.floatingButtonNewMap).also { floatingButton ->
            floatingButton.setOnClickListener(
                FloatingButtonClickListener(this, 0)
            )

            floatingButton.setOnLongClickListener (
                FloatingButtonLongClickListener(floatingButton, 0)
            )

        }

        // Uses a safe call, so a layout without the tag button skips this wiring, while the
        // new-map button above is required.
        findViewById<FloatingActionButton>(R.id.floatingButtonTag)?.also { floatingButton ->
            floatingButton.setOnClickListener(
                FloatingButtonClickListener(this, 1)
            )

            floatingButton.setOnLongClickListener(
                FloatingButtonLongClickListener(floatingButton, 1)
            )

        }

        // Run the analytics job on a background scope
        CoroutineScope(Dispatchers.Default).launch(block = StatsExportJob(mAnalyticsHolder, null, 1))

        val intent = intent
        val isRecreated = savedInstanceState != null

        // Handle incoming Intents
        HtmlUtil.log("MapManageActivity", "handleIncomingIntent")
        HtmlUtil.log("MapManageActivity", "action: ${intent.action}")
        HtmlUtil.log("MapManageActivity", "type: ${intent.type}")
        HtmlUtil.log("MapManageActivity", "isRecreated: $isRecreated")

        // Incoming intents are handled only on a fresh start, so recreating the screen with saved
        // state does not create the same map or run the same restore again.
        if (!isRecreated) {
            val type = intent.type
            if (type != null) {
                // A zip opened with ACTION_VIEW may carry only its data URI and no extras.
                val extras = intent.extras ?: Bundle.EMPTY
                if (extras != null) {
                    val action = intent.action
                    if (action != null) {
                        when (action) {

                            Intent.ACTION_VIEW -> {
                                if (intent.type != null) {
                                    when {
                                        // Only an exact "application/zip" type starts a restore;
                                        // other types under ACTION_VIEW are ignored.
                                        intent.type!! == "application/zip" -> {
                                            restoreData(intent)
                                        }
                                    }
                                }
                            }

                            Intent.ACTION_SEND -> {

                                when {
                                    // A shared image becomes a new map with only the scaled image;
                                    // if the image cannot be read, the IOException is printed and
                                    // no map is made.
                                    type.startsWith(prefix = "image/") -> {

                                        // Print out extra data fields....
                                        extras.keySet()
                                            .iterator()
                                            .forEach { key -> FirebaseCrashlytics.getInstance().log("MapManageActivity: key: $key") }

                                        // Read as Uri
                                        val imageUri: Uri? = extras.get(Intent.EXTRA_STREAM) as Uri?

                                        FirebaseCrashlytics.getInstance().log("MapManageActivity: Uri: $imageUri")

                                        var bitmap: Bitmap? = null

                                        if (imageUri != null) {
                                            try {
                                                bitmap = BitmapUtil.scaleBitmap(MediaStore.Images.Media.getBitmap(contentResolver, imageUri), 256, 4)
                                            } catch (e: IOException) {
                                                e.printStackTrace()
                                            }
                                        }

                                        if (bitmap != null) {
                                            mRecyclerViewFragment.newMapWithDefaults(
                                                bitmap = bitmap)
                                        }
                                    }
                                    type.startsWith(prefix = "text/plain") -> {

                                        try {
                                            // Print out extra data fields....
                                            extras.keySet()
                                                .iterator()
                                                .forEach { key -> FirebaseCrashlytics.getInstance().log("MapManageActivity: key: $key") }

                                            // Subject and text are read as CharSequence and turned
                                            // into strings, so styled text arrives without its
                                            // spans.
                                            val subject: String? = extras.getCharSequence(Intent.EXTRA_SUBJECT)?.toString()
                                            var text: String? = extras.getCharSequence(Intent.EXTRA_TEXT)?.toString()
                                            val imageUri: Uri? = intent.getParcelableExtra("share_screenshot_as_stream")

                                            HtmlUtil.log("MapManageActivity", "subject: $subject")
                                            HtmlUtil.log("MapManageActivity", "text: $text")
                                            HtmlUtil.log("MapManageActivity", "imageUri: $imageUri")

                                            // With a screenshot attached, the map gets the scaled
                                            // image, the cleaned subject as title, the text as
                                            // body, and the selected tags.
                                            if (imageUri != null) {
                                                val sharedBitmap = MediaStore.Images.Media.getBitmap(contentResolver, imageUri)

                                                if (sharedBitmap != null) {
                                                    val bitmap = BitmapUtil.scaleBitmap(sharedBitmap, 256, 4)
                                                    mRecyclerViewFragment.newMapWithDefaults(
                                                        title = subject?.collapseWhitespace(),
                                                        bitmap = bitmap,
                                                        text = "$text",
                                                        tags = mSelectedTags)
                                                }
                                            }
                                            else {
                                                // If the text contains a page address, the new map
                                                // is made from that page.
                                                val m = RegexPatterns.urlPattern.matcher(text)

                                                // Only the first address found becomes the map's
                                                // text, so any other words in the shared text are
                                                // dropped; the subject, if any, is the title.
                                                if (m.find()) {
                                                    mRecyclerViewFragment.newMapWithDefaults(
                                                        title = subject?.collapseWhitespace(),
                                                        bitmap = null,
                                                        text = m.group(),
                                                        tags = mSelectedTags
                                                    )
                                                }
                                                else if (subject.isNullOrEmpty()) {
                                                    mRecyclerViewFragment.newMapWithDefaults(
                                                        title = text?.collapseWhitespace(),
                                                        tags = mSelectedTags
                                                    )
                                                }
                                                else {
                                                    mRecyclerViewFragment.newMapWithDefaults(
                                                        title = "$subject\n$text",
                                                        tags = mSelectedTags
                                                    )
                                                }
                                            }

                                        } catch (e: Exception) {
                                            // Any failure while building a map from shared text is
                                            // printed and the screen still opens.
                                            e.printStackTrace()
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Show list of changes dialog, if app version changes
        val showChangesPref = PreferenceManager.getDefaultSharedPreferences(mSelf)
        val currentShownVersion = showChangesPref.getString("pref_show_changes_version", "")
        // The version is the resource string without its last character, e.g. "abcd" becomes
        // "abc".
        val latestVersion = getString(R.string.latest_version).subSequence(0, getString(R.string.latest_version).lastIndex).toString()

        // A first start reads "" from preferences, so the dialog shows then, and again once for
        // each new version value; the new value is stored before the dialog shows.
        if (latestVersion != currentShownVersion) {
            val newEditor = showChangesPref.edit()
            newEditor.putString("pref_show_changes_version", latestVersion)
            newEditor.apply()
            ChangesDialog().show(supportFragmentManager, "ChangesDialog")
        }

        // Handle back presses
        onBackPressedDispatcher.addCallback(this, onBackPressed = BackPressedAction(7, this))
    }

    override fun onResume() {
        FirebaseCrashlytics.getInstance().log("MapManageActivity: onResume")

        super.onResume()
        // Applying the locale again on each resume picks up a language chosen while another screen
        // was in front.
        HtmlUtil.applyLocale(this)
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        RegexPatterns.hideStatusBar(window, prefs.getBoolean("pref_hide_status_bar", false))
    }

    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        super.onSaveInstanceState(savedInstanceState)

        FirebaseCrashlytics.getInstance().log("MapManageActivity: onSaveInstanceState")

        // Copied into an ArrayList because the Bundle call takes only that type; onCreate reads it
        // back under the same key.
        savedInstanceState.putStringArrayList("selectedTagList", ArrayList(mSelectedTags))
    }

    fun onListViewItemUpdated() {
        FirebaseCrashlytics.getInstance().log("MapManageActivity: onListViewItemUpdated")

        // Refilters with the current tags and related tags, so an edited item is shown or hidden
        // by the same rules as the rest.
        mRecyclerViewFragment.filterRecyclerView(mSelectedTags, mTags)
    }

    fun refreshMapList() = onListViewItemUpdated()

    /**
     * Logs the app's settings as the "startApp" event (StatsExportJob case 1).
     */
    fun logAppStats(bundle: Bundle) {
        mAnalyticsHolder.C("startApp", bundle)
    }

    /**
     * Shows the maps related to [mapId] (those sharing one of [tags]).
     */
    fun showRelatedMaps(mapId: String, tags: ArrayList<String>) {
        // Setting a non-empty id turns on related mode, which setToolbarTitle checks before the
        // selected tags.
        mRelatedMapId = mapId
        mTags = tags
        mRecyclerViewFragment.filterRecyclerView(mSelectedTags, mTags)
    }

    fun leaveRelatedMode() {
        // Clearing both the id and the related tags returns the list to filtering by the selected
        // tags only.
        mRelatedMapId = ""
        mTags = arrayListOf()
        mRecyclerViewFragment.filterRecyclerView(mSelectedTags, mTags)
    }

    override fun refreshToolbarTitle() = setToolbarTitle()

    override fun onRecyclerViewUpdated() {
        FirebaseCrashlytics.getInstance().log("MapManageActivity: onRecyclerViewUpdated")

        // Gives the tag list the fragment's addedFiles before the title is rebuilt.
        mTagListViewFragment.sortFiles(mRecyclerViewFragment.addedFiles)
        setToolbarTitle()
    }

    private fun setToolbarTitle() {
        FirebaseCrashlytics.getInstance().log("MapManageActivity: setToolbarTitle")

        try {
            // Set Toolbar title
            val toolbar = findViewById<View>(R.id.toolbar) as androidx.appcompat.widget.Toolbar

            // Related mode wins over selected tags, and the app name is used only when neither
            // applies.
            var toolbarTitle = when {
                isRelatedMode() -> {
                    getString(R.string.menu_related_maps)
                }
                mSelectedTags.isNotEmpty() -> {
                    var title = ""

                    mSelectedTags.forEach {
                        var tag = it

                        // A leading "-" is dropped from the tag before it is shown; the tag is
                        // still filtered by its full value.
                        if (tag.matches(Regex("^-.*"))) {
                            tag = tag.drop(1)
                        }

                        title += "$tag + "
                    }

                    val str = title
                    // Removes the final " + "; e.g. tags "work" and "-old" build "work + old + "
                    // (13 characters), cut to 10 as "work + old".
                    var count = str.length - 3
                    count = if (count < 0) 0 else count
                    str.substring(
                        0,
                        count.coerceAtMost(str.length)
                    )
                }
                else -> {
                    getString(R.string.app_name)
                }
            }

            toolbar.setTitle(toolbarTitle)
        } catch (e: Exception) {
            // A missing toolbar or wrong view type leaves the title as it was.
            e.printStackTrace()
        }
    }

    fun reset() {
        FirebaseCrashlytics.getInstance().log("MapManageActivity: reset")

        mRecyclerViewFragment.filterRecyclerView(mSelectedTags, mTags)
        // LruCache.trimToSize(-1) evicts every entry, since no size can be at or below -1, so all
        // cached bitmaps are dropped after refiltering.
        mMemoryCache.trimToSize(-1)
    }

    fun isRelatedMode() = mRelatedMapId.length > 0

    fun isSearchExpanded() = !isSearchIconified()

    fun clearSearchQuery() {
        val searchView = (findViewById<View>(R.id.toolbar) as androidx.appcompat.widget.Toolbar)
            .menu
            .findItem(R.id.menu_search)
            .actionView as SearchView

        if (!isSearchIconified()) {
            // The empty query is submitted, so the query listener sees the cleared search before
            // the view collapses.
            searchView.setQuery("", true)

            searchView.isIconified = true
        }
    }

    // These read lateinit fields, so using them before onCreate has run throws.
    val bottomNavigationView: BottomNavigationView
        get() = mBottomNavigationView

    val drawerLayout: DrawerLayout
        get() = mDrawerLayout

    val recyclerViewFragment: RecyclerViewFragment
        get() = mRecyclerViewFragment
}
