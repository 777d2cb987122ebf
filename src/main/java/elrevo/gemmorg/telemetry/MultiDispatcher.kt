/*
 * Routes many unrelated callback interfaces through one class. The integer `kind` picks the
 * behaviour where a method branches on it, and `target` is cast to whatever that behaviour
 * expects: a ContentInfo.Builder, Toolbar, CascadingPopup, FragmentManager, StringBuilder and so
 * on. Each secondary constructor fixes a `kind` and builds a matching `target`, so a method called
 * on an instance made for a different purpose fails its cast. `target` is mutable:
 * `registerHandler` replaces it, and `onEvent` later reads it to turn analytics events into
 * breadcrumbs through `buildEventJson`.
 */
package elrevo.gemmorg.telemetry

import accessibility.ClipDataHandler
import elrevo.gemmorg.telemetry.MultiAdapter
import analytics.ReportCallback
import android.app.Service
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.ContentInfo
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.appcompat.widget.ActionMenuView
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.a0_2
import androidx.fragment.app.e0_2
import androidx.fragment.app.s0_2
import androidx.fragment.app.strictmode.SetRetainInstanceUsageViolation
import androidx.fragment.app.t_2
import androidx.profileinstaller.ProfileInstallReceiver
import breadcrumbs.SettingsCallback
import callbacks.MultiCallback
import collectors.GuardedCollector
import com.google.android.gms.internal.measurement.g3
import com.google.android.material.bottomnavigation.BottomNavigationView
import compat.ContentInfoBuilders
import app.measurement.ComponentHolder
import app.measurement.ComponentLogger
import app.measurement.ComponentRegistry
import app.measurement.ComponentState
import content.ContentInfoBuilder
import content.ContentInfoHolder
import coroutines.CoroutineLauncher
import crash.AnalyticsReceiver
import crash.CrashReportContext
import crash.CrashSettingsTask
import app.ui.OptionCallback
import app.ui.RatingDialog
import app.ui.SortOrder
import app.ui.TagSortDialog
import dialogs.ValueSupplierAdapter
import dispatchers.CoroutineContextKey
import app.html.MapFiles
import factories.ObjectFactory
import flow.SuspendingCallback
import flow.SuspendingFlow
import futures.AsyncFailure
import futures.AsyncResult
import elrevo.gemmorg.MapEditActivity
import elrevo.gemmorg.MapManageActivity
import elrevo.gemmorg.SettingsActivity
import elrevo.gemmorg.lite.R
import app.mapedit.MapManageHolder
import app.mapedit.MenuItemSelectListener
import hooks.ViewCallback
import inject.ProviderCallback
import inject.ProviderSource
import java.util.Arrays
import java.util.concurrent.CopyOnWriteArrayList
import jobs.ActivityResultCallbackAdapter
import app.background.StatsExportJob
import kotlin.coroutines.coroutineContext
import markup.HtmlElement
import markup.MarkupNode
import markup.MarkupText
import menu.CascadingPopup
import menu.MenuBuilder
import menu.MenuInfo
import menu.MenuItemEntry
import menu.MenuPresenterCallback
import menu.MenuRunnable
import menus.NavigationState
import org.json.JSONException
import org.json.JSONObject
import profiling.ScrollListener
import providers.ContextProvider
import providers.PackageNameProvider
import results.ResultFuture
import signals.ConsumerCallback
import strictmode.StrictModeChecks
import taskutil.TaskUtils
import tasks.ResultMapper
import tasks.SignalHandler
import tasks.Task
import tasks.TaskCallbackMarker
import traversal.EventSink
import widget.ToolbarCallback

/**
 * Shared callback object: [kind] selects which behaviour a callback runs,
 * [target] holds the object that behaviour works on.
 */
class MultiDispatcher(@JvmField val kind: Int, @JvmField var target: Any?) :
    ClipDataHandler, EventSink, ActivityResultCallback<Any?>, ConsumerCallback, OptionCallback, ViewCallback,
    SettingsCallback, ReportCallback, SuspendingCallback, MenuPresenterCallback,
    ToolbarCallback, ResultMapper, ProviderCallback, ContentInfoBuilder, ScrollListener,
    SignalHandler {

    /**
     * Static state shared by every instance. It holds a volatile instance slot and the JSON
     * serializer that `onEvent` uses for breadcrumbs.
     */
    companion object {
        /**
         * Volatile, so a reference written on one thread is visible to readers on other threads
         * without extra locking.
         */
        @Volatile
        @JvmField
        var instance: MultiDispatcher? = null

        /**
         * Builds a two-field JSON object. For example, name "onItemPng" with an empty Bundle gives
         * {"name":"onItemPng","parameters":{}}. A JSONException from `put` is declared rather than
         * caught here, and `onEvent` handles it.
         */
        @JvmStatic
        @Throws(JSONException::class)
        fun buildEventJson(name: String, params: Bundle): String {
            val event = JSONObject()
            val parameters = JSONObject()
            // Copies every Bundle key with its raw value. With Android's JSONObject, putting a
            // null value removes the key, so null Bundle entries do not appear in the output.
            for (key in params.keySet()) {
                parameters.put(key, params.get(key))
            }
            event.put("name", name)
            event.put("parameters", parameters)
            return event.toString()
        }
    }

    /**
     * Uses kind 7 with the analytics object as the target, then registers a MultiCallback wrapping
     * this instance on the adapter. The registration happens after `this` is fully constructed.
     */
    constructor(adapter: MultiAdapter, analytics: g3) : this(7, analytics) {
        adapter.addListener(MultiCallback(1, this))
    }

    /**
     * Takes only a kind. Kind 16 starts with a null target, and every other kind gets its own
     * fresh empty HashSet.
     */
    constructor(kind: Int) : this(
        kind,
        when (kind) {
            16 -> null
            else -> HashSet<Any?>()
        }
    )

    /**
     * Uses kind 8 with a g3 built around the given EditText.
     */
    constructor(text: EditText) : this(8, g3(text))

    /**
     * Uses kind 17 and stores the suspend block itself. `invokeSafely` casts `target` back to this
     * function type, so only instances made here can serve it.
     */
    constructor(block: suspend (SuspendingFlow) -> Any?) : this(17, block)

    /**
     * Uses kind 22 and stores only the context, which `map` reads its settings task from. The name
     * argument is not kept.
     */
    constructor(context: CrashReportContext, name: String) : this(22, context)

    /**
     * Uses kind 27 and stores the result of `ContentInfoBuilders.create`. `build`, `setLinkUri`,
     * `setExtras` and `addSource` all cast `target` to ContentInfo.Builder, so they depend on this
     * target.
     */
    constructor(data: ClipData, source: Int) : this(27, ContentInfoBuilders.create(data, source))

    private fun ignoreMenuEvent(menu: MenuBuilder?) {}

    private fun ignoreMenuChange(menu: MenuBuilder?) {}

    /**
     * Requires the target to be a Service. It looks up the registry with null extra arguments and
     * runs `ensureInitialized` before returning, so callers never receive a state that has not
     * gone through initialization.
     */
    fun serviceState(): ComponentState {
        val state = ComponentRegistry.getInstance(target as Service, null, null).componentState
        ComponentRegistry.ensureInitialized(state)
        return state
    }

    /**
     * Replaces whatever target was set before. Events reaching `onEvent` before this call are
     * dropped because the target is still null. The debug line is written only when the tag is
     * loggable at level 3 (Log.DEBUG).
     */
    override fun registerHandler(handler: AnalyticsReceiver?) {
        target = handler
        if (Log.isLoggable("FirebaseCrashlytics", 3)) {
            Log.d("FirebaseCrashlytics", "Registered Firebase Analytics event receiver for breadcrumbs", null)
        }
    }

    /**
     * Finishes the builder and wraps the resulting ContentInfo in a MultiAdapter inside a
     * ContentInfoHolder. Later builder calls on the same target are not seen by this result.
     */
    override fun build(): ContentInfoHolder {
        return ContentInfoHolder(MultiAdapter((target as ContentInfo.Builder).build()))
    }

    /**
     * Returns true only when it has called `c(view, true)` on the drawer layout. Both the static
     * check and the state check must pass; otherwise it returns false with no side effect.
     */
    override fun closeDrawerIfOpen(view: View?): Boolean {
        val drawerLayout = target as DrawerLayout
        if (DrawerLayout.n(view) && drawerLayout.i(view) != 2) {
            drawerLayout.c(view, true)
            return true
        }
        return false
    }

    /**
     * Removes every pending message posted with `menu` as its token. This cancels the delayed
     * hover runnable that `scheduleMenuHover` posts with the same token.
     */
    override fun removeMenuCallbacks(menu: MenuBuilder?, menuItem: MenuItem?) {
        (target as CascadingPopup).handler.removeCallbacksAndMessages(menu)
    }

    /**
     * Matches results to launches in first-in, first-out order by polling the oldest queued launch
     * record. A result with no queued record, or whose fragment id no longer resolves, is logged
     * as a warning and dropped.
     */
    override fun onActivityResult(result: Any?) {
        val activityResult = result as ActivityResult
        val fragmentManager = target as FragmentManager
        val launched = fragmentManager.C.pollFirst() as e0_2?
        if (launched == null) {
            Log.w("FragmentManager", "No Activities were started for result for $this")
            return
        }
        val who = launched.o
        val requestCode = launched.p
        val fragment = fragmentManager.c.i(who)
        if (fragment == null) {
            Log.w("FragmentManager", "Activity result delivered for unknown Fragment $who")
            return
        }
        // Forwards the request code saved at launch time together with both fields of the
        // ActivityResult.
        fragment.onActivityResult(requestCode, activityResult.o, activityResult.p)
    }

    /**
     * Kinds 18 and 24 ignore the call, and kind 23 forwards it to the ActionMenuView's listener
     * when one is set. Every other kind treats the target as a Toolbar: it returns early when the
     * presenter's check is true, otherwise it notifies each registered provider. Iterating a
     * CopyOnWriteArrayList walks a snapshot, so providers added during the loop are not visited.
     */
    override fun dismissMenus(menu: MenuBuilder?) {
        when (kind) {
            18 -> return
            23 -> {
                val callback = (target as ActionMenuView).I
                if (callback != null) {
                    callback.dismissMenus(menu)
                }
                return
            }
            24 -> {}
            else -> {
                val toolbar = target as Toolbar
                val presenter = toolbar.o.H
                if (presenter != null && presenter.f()) {
                    return
                }
                for (provider in toolbar.U.q as CopyOnWriteArrayList<*>) {
                    (provider as a0_2).a.s()
                }
            }
        }
    }

    /**
     * Kind 15 returns the package name of the factory's Context and turns a null into a
     * NullPointerException. Every other kind wraps the source's ContextProvider in a new
     * PackageNameProvider on each call.
     */
    override fun get(): Any {
        when (kind) {
            15 -> {
                val packageName = ((target as ObjectFactory).get() as Context).packageName
                    ?: throw NullPointerException("Cannot return null from a non-@Nullable @Provides method")
                return packageName
            }
            else -> {
                val contextProvider = (target as ProviderSource).get() as ContextProvider
                return PackageNameProvider(contextProvider)
            }
        }
    }

    /**
     * `handled` starts true and is set to false only where a listener is missing. Unknown kinds
     * return false.
     */
    override fun onMenuItemSelected(menu: MenuBuilder?, menuItem: MenuItem?): Boolean {
        var handled = true
        when (kind) {
            18 -> {
                val listener = (target as BottomNavigationView).s
                if (listener != null) {
                    val activity = (listener as MapManageHolder).activity
                    val analytics = activity.analytics
                    // A null `menuItem` (through `!!`) or any other NullPointerException in the
                    // sort branches is caught, and the method still returns true.
                    try {
                        when (menuItem!!.itemId) {
                            // Each sort branch follows the same three steps: store the order,
                            // rebuild the sort menu from the bottom navigation's current menu,
                            // then log an analytics event with an empty Bundle. An unrecognised
                            // item id changes nothing but is still reported as handled.
                            R.id.item_sort_by_date -> {
                                MapManageActivity.setSortOrder(activity, SortOrder.DATE)
                                val sortMenu = activity.bottomNavigation().menu
                                activity.updateSortMenu(sortMenu)
                                analytics.C("itemSortByDate", Bundle())
                            }
                            R.id.item_sort_by_random -> {
                                MapManageActivity.setSortOrder(activity, SortOrder.RANDOM)
                                val sortMenu = activity.bottomNavigation().menu
                                activity.updateSortMenu(sortMenu)
                                analytics.C("itemSortByRandom", Bundle())
                            }
                            R.id.item_sort_by_rating -> {
                                MapManageActivity.setSortOrder(activity, SortOrder.RATING)
                                val sortMenu = activity.bottomNavigation().menu
                                activity.updateSortMenu(sortMenu)
                                analytics.C("itemSortByRating", Bundle())
                            }
                            R.id.item_sort_by_recently_viewed -> {
                                MapManageActivity.setSortOrder(activity, SortOrder.RECENTLY_VIEWED)
                                val sortMenu = activity.bottomNavigation().menu
                                activity.updateSortMenu(sortMenu)
                                analytics.C("itemSortByRecentlyViewed", Bundle())
                            }
                            R.id.item_sort_by_title -> {
                                MapManageActivity.setSortOrder(activity, SortOrder.TITLE)
                                val sortMenu = activity.bottomNavigation().menu
                                activity.updateSortMenu(sortMenu)
                                analytics.C("itemSortByTitle", Bundle())
                            }
                            else -> {}
                        }
                    } catch (ignore: NullPointerException) {
                    }
                } else {
                    handled = false
                }
                return handled
            }
            // Returns true as soon as one provider on the listener's Toolbar reports that it
            // handled the item. It returns false when no provider does or when no click listener
            // is set.
            23 -> {
                val clickListener = (target as ActionMenuView).N
                if (clickListener != null) {
                    val toolbar = (clickListener as MultiAdapter).target as Toolbar
                    for (provider in toolbar.U.q as CopyOnWriteArrayList<*>) {
                        if ((provider as a0_2).a.o()) {
                            return handled
                        }
                    }
                    return false
                }
                return false
            }
            // Every recognised item returns true and anything else returns false. Unlike kind 18,
            // a null `menuItem` here throws out of the method, because nothing catches the `!!`
            // failure.
            24 -> {
                val selectListener = (target as NavigationState).listener as MenuItemSelectListener?
                if (selectListener != null) {
                    val mapEditActivity = selectListener.activity
                    val appContext = mapEditActivity.appContext
                    val analytics = mapEditActivity.analytics
                    when (menuItem!!.itemId) {
                        R.id.item_help -> {
                            val helpUrl = appContext.getString(R.string.help_url)
                            val uri = Uri.parse(helpUrl)
                            // Opens the help URL from resources in a browsable VIEW intent,
                            // started in a new task.
                            val intent = Intent("android.intent.action.VIEW", uri)
                            intent.addCategory("android.intent.category.BROWSABLE")
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            mapEditActivity.startActivity(intent)
                            return handled
                        }
                        R.id.item_pdf -> {
                            val map = mapEditActivity.currentMap()
                            // Launches the export job on a scope built from the pool context and
                            // returns at once. The analytics event below is therefore logged at
                            // launch, not when the export finishes.
                            CoroutineLauncher.launch(
                                CoroutineLauncher.scopeOf(CoroutineContextKey.pool),
                                null,
                                StatsExportJob(map, null, 5),
                                3
                            )
                            analytics.C("onItemPdf", Bundle())
                            return handled
                        }
                        R.id.item_png -> {
                            MapFiles.exportImage(mapEditActivity.currentMap(), "png", 4.0f)
                            analytics.C("onItemPng", Bundle())
                            return handled
                        }
                        R.id.item_rating -> {
                            // Sets both dialog callbacks before the dialog is shown, so neither is
                            // missing when the dialog reacts to user input.
                            val ratingDialog = RatingDialog()
                            ratingDialog.onRated = ActivityResultCallbackAdapter(mapEditActivity, 6, ratingDialog)
                            ratingDialog.onDismissed = ValueSupplierAdapter(2)
                            // Reports the retain-instance violation and looks up the dialog's
                            // strict-mode policy before the flag updates below.
                            StrictModeChecks.report(
                                SetRetainInstanceUsageViolation(
                                    ratingDialog,
                                    "Attempting to set retain instance for fragment $ratingDialog"
                                )
                            )
                            StrictModeChecks.policyFor(ratingDialog)
                            ratingDialog.O = true
                            // Only one of the two updates runs, depending on whether the dialog
                            // already has a fragment manager.
                            val dialogFragmentManager = ratingDialog.F
                            if (dialogFragmentManager != null) {
                                dialogFragmentManager.L.b(ratingDialog)
                            } else {
                                ratingDialog.P = true
                            }
                            // Attaches the current map's rating under "rating" before `show()`, so
                            // the dialog can read it from its arguments once it is created.
                            val args = Bundle()
                            args.putInt("rating", mapEditActivity.currentMap().rating)
                            ratingDialog.setArguments(args)
                            val supportFragmentManager = mapEditActivity.supportFragmentManager
                            // Shows the dialog under the tag "statusDialog", which is what a later
                            // lookup by tag would use.
                            ratingDialog.show(supportFragmentManager, "statusDialog")
                            return handled
                        }
                        R.id.item_settings -> {
                            // Request code 3 identifies the settings result when it comes back to
                            // MapEditActivity.
                            mapEditActivity.startActivityForResult(Intent(appContext, SettingsActivity::class.java), 3)
                            return handled
                        }
                        R.id.item_svg -> {
                            MapFiles.exportImage(mapEditActivity.currentMap(), "svg", 1.0f)
                            analytics.C("onItemSvg", Bundle())
                            return handled
                        }
                        else -> {}
                    }
                }
                return false
            }
            else -> {
                return false
            }
        }
    }

    /**
     * Ignores the result value and finishes the task held by the marker inside the adapter's
     * target.
     */
    override fun onSuccess(result: Any?) {
        ((target as MultiAdapter).target as TaskCallbackMarker).task.finish()
    }

    /**
     * Called before a node's children when extracting text. Text nodes are appended directly. An
     * element whose tag flags have bit value 4, or a `br`, first gets one separating space, but
     * only if the builder is non-empty and does not already end in whitespace. For example,
     * "Hello" followed by `<br>` gives "Hello ", while a `<br>` at the very start adds nothing.
     */
    override fun head(node: MarkupNode?, depth: Int) {
        val builder = target as StringBuilder
        if (node is MarkupText) {
            HtmlElement.appendText(builder, node)
            return
        }
        if (node is HtmlElement) {
            if (builder.length > 0 && ((node.tag.flags and 4) != 0 || node.hasName("br")) &&
                !MarkupText.endsWithSpace(builder)
            ) {
                builder.append(' ')
            }
        }
    }

    /** Posts a delayed hover action for the menu that follows the hovered one. */
    override fun scheduleMenuHover(menu: MenuBuilder?, item: MenuItemEntry?) {
        // Clears all pending messages first (a null token removes everything), so at most one
        // hover action stays queued. Then it finds the hovered menu by identity. For example, with
        // showing menus [A, B, C], hovering in B targets C, hovering in C passes null, and a menu
        // not in the list posts nothing.
        val popup = target as CascadingPopup
        val handler = popup.handler
        handler.removeCallbacksAndMessages(null)
        val showingMenus = popup.showingMenus
        val size = showingMenus.size
        var index = 0
        while (true) {
            if (index >= size) {
                index = -1
                break
            }
            if (menu === (showingMenus[index] as MenuInfo).menu) {
                break
            }
            index++
        }
        if (index == -1) {
            return
        }
        index++
        val nextInfo = if (index < showingMenus.size) showingMenus[index] as MenuInfo else null
        // Posts the runnable 200 ms ahead with `menu` as its token, which lets
        // `removeMenuCallbacks(menu)` cancel it.
        handler.postAtTime(MenuRunnable(this, nextInfo, item, menu, 0), menu, SystemClock.uptimeMillis() + 200L)
    }

    /**
     * Applies the dialog's option as soon as it changes; this method does no other work.
     */
    override fun onOptionChanged() {
        (target as TagSortDialog).applyOption()
    }

    /**
     * Only logs a fixed diagnostic line at debug level.
     */
    override fun logCompressedProfile() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED")
    }

    /**
     * Converts a result code to its constant name. Code 9 and unknown codes produce an empty
     * message. Codes 6, 7 and 8 are logged as errors with `data` cast to a Throwable; the rest are
     * logged at debug level. The code is stored on the receiver in every case. For example, 7 logs
     * "RESULT_IO_EXCEPTION" as an error along with its exception.
     */
    override fun logInstallResult(resultCode: Int, data: Any?) {
        val logMessage = when (resultCode) {
            1 -> "RESULT_INSTALL_SUCCESS"
            2 -> "RESULT_ALREADY_INSTALLED"
            3 -> "RESULT_UNSUPPORTED_ART_VERSION"
            4 -> "RESULT_NOT_WRITABLE"
            5 -> "RESULT_DESIRED_FORMAT_UNSUPPORTED"
            6 -> "RESULT_BASELINE_PROFILE_NOT_FOUND"
            7 -> "RESULT_IO_EXCEPTION"
            8 -> "RESULT_PARSE_EXCEPTION"
            10 -> "RESULT_INSTALL_SKIP_FILE_SUCCESS"
            11 -> "RESULT_DELETE_SKIP_FILE_SUCCESS"
            else -> ""
        }
        if (resultCode != 6 && resultCode != 7 && resultCode != 8) {
            Log.d("ProfileInstaller", logMessage)
        } else {
            Log.e("ProfileInstaller", logMessage, data as Throwable?)
        }
        (target as ProfileInstallReceiver).setResultCode(resultCode)
    }

    /**
     * Forwards to the builder helper; the value takes effect only when `build` is called.
     */
    override fun setLinkUri(uri: Uri?) {
        ContentInfoBuilders.setLinkUri(target as ContentInfo.Builder, uri)
    }

    /**
     * Cancels by calling `a()` on the s0_2 target.
     */
    override fun onCancel() {
        (target as s0_2).a()
    }

    /**
     * Called after a node's children. It adds a space after an element with tag flag bit value 4
     * only when the next sibling is text or an element without that bit, and the builder does not
     * already end in whitespace. For example, `<p>a</p>b` gives "a b". Between two flagged
     * elements, `head` of the second one adds the space instead, and with no next sibling nothing
     * is added.
     */
    override fun tail(node: MarkupNode?, depth: Int) {
        val builder = target as StringBuilder
        if (node is HtmlElement) {
            val next = node.nextSibling()
            if ((node.tag.flags and 4) == 0) {
                return
            }
            if (next !is MarkupText) {
                if (next !is HtmlElement) {
                    return
                }
                if ((next.tag.flags and 4) != 0) {
                    return
                }
            }
            if (!MarkupText.endsWithSpace(builder)) {
                builder.append(' ')
            }
        }
    }

    /** Runs the stored block against a guarded collector and always releases it afterwards. */
    override suspend fun invokeSafely(collector: SuspendingFlow) {
        // The guarded wrapper shares the caller's coroutine context. It is released in `finally`,
        // so an exception or cancellation inside the block still releases it.
        val guarded = GuardedCollector(collector, coroutineContext)
        try {
            @Suppress("UNCHECKED_CAST")
            (target as suspend (SuspendingFlow) -> Any?).invoke(guarded)
        } finally {
            guarded.release()
        }
    }

    /**
     * A null settings value logs a warning and yields an already-completed task holding null.
     * Otherwise it combines submitting pending reports and uploading on the worker executor into
     * one task that completes when both do. The settings value itself is not passed to either
     * task.
     */
    override fun map(value: Any?): Task {
        val settingsTask = (target as CrashReportContext).settingsTask
        if (value == null) {
            Log.w("FirebaseCrashlytics", "Received null app settings, cannot send reports at crash time.", null)
            return TaskUtils.completed(null)
        }
        return TaskUtils.allOf(
            Arrays.asList(
                CrashSettingsTask.submitPending(settingsTask),
                settingsTask.uploader.upload(settingsTask.workers.executor, null)
            )
        )
    }

    /**
     * Does nothing while no receiver is registered. Otherwise it logs the event as a breadcrumb:
     * "$A$:" followed by the JSON from `buildEventJson`. A serialization failure is logged as a
     * warning and the event is dropped.
     */
    override fun onEvent(name: String, params: Bundle) {
        val handler = target as AnalyticsReceiver?
        if (handler != null) {
            try {
                val breadcrumb = "\$A\$:" + buildEventJson(name, params)
                handler.core.log(breadcrumb)
                return
            } catch (e: JSONException) {
                Log.w("FirebaseCrashlytics", "Unable to serialize Firebase Analytics event to breadcrumb.", null)
                return
            }
        }
    }

    /**
     * Forwards the extras to the builder held in `target`.
     */
    override fun setExtras(extras: Bundle?) {
        ContentInfoBuilders.setExtras(target as ContentInfo.Builder, extras)
    }

    /**
     * Forwards the source value to the builder held in `target`.
     */
    override fun addSource(source: Int) {
        ContentInfoBuilders.addSource(target as ContentInfo.Builder, source)
    }

    fun executePendingTransactions() {
        (target as t_2).s.M()
    }

    /**
     * Completes the future with the failure only if it still holds no value. The compare-and-set
     * lets exactly one completion win, and a future that is already done is left untouched without
     * calling `complete`.
     */
    fun setTaskFailure(error: Exception) {
        val future = target as ResultFuture
        val failure = AsyncFailure(error)
        if (AsyncResult.atomicHelper.compareAndSetValue(future, null, failure)) {
            AsyncResult.complete(future)
        }
    }

    /**
     * Runs `ensureInitialized` on the state before reading any logger from it.
     */
    fun logWithArgs(level: Int, message: String, args: List<*>, monitored: Boolean, general: Boolean) {
        val registry = (target as ComponentHolder).registry as ComponentRegistry
        val state = registry.componentState
        ComponentRegistry.ensureInitialized(state)
        // Maps `level - 1` as follows: 0 is debug, 1 is error, 3 is verbose, 4 is warn, and
        // anything else (level 3 included) is info. For error and warn, `monitored` takes priority
        // over `general`; for example, level 5 with monitored false and general true picks
        // `state.warn`.
        val logger: ComponentLogger = when (level - 1) {
            0 -> state.debug
            1 -> if (monitored) {
                state.errorMonitored
            } else if (!general) {
                state.errorNotMonitored
            } else {
                state.error
            }
            3 -> state.verbose
            4 -> if (monitored) {
                state.warnMonitored
            } else if (!general) {
                state.warnNotMonitored
            } else {
                state.warn
            }
            else -> state.info
        }
        // One to three arguments go to the matching overload; note that the three-argument form
        // takes the message first. Zero arguments, or more than three, log only the message and
        // drop the arguments.
        when (args.size) {
            1 -> logger.logWithArg(args[0], message)
            2 -> logger.logWithTwoArgs(args[0], args[1], message)
            3 -> logger.logWithThreeArgs(message, args[0], args[1], args[2])
            else -> logger.log(message)
        }
    }
}
