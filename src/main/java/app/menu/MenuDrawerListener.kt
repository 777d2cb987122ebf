/*
 * Reacts to a navigation drawer's movement, with behavior chosen by the integer mode given at
 * construction, and that mode also decides what `target` is cast to. Mode 1 treats the target as a
 * MapEditActivity: opening the drawer locks it open and schedules a delayed task, and each drag or
 * settle recomputes which menu items are enabled. Any mode other than 0 and 1 treats the target as
 * a MapManageActivity and toggles only the auto-mapping item by connectivity. The companion
 * helpers make each enable or disable change and log a NullPointerException instead of throwing
 * when an item is absent. A target that does not match its mode fails at the cast.
 */
package app.menu

import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.os.Handler
import android.view.KeyEvent
import android.view.View
import androidx.drawerlayout.widget.DrawerLayout
import app.branch.Branch
import app.html.ConnectionUtil
import arrow.Arrow
import cloud.CloudElement
import image.ImageElement
import app.map.root.RootBranch
import app.mapedit.MapEditDelayedTask
import com.google.android.material.navigation.NavigationView
import elrevo.gemmorg.MapEditActivity
import elrevo.gemmorg.MapManageActivity
import elrevo.gemmorg.lite.R
import elrevo.gemmorg.map.Map

/**
 * `target` is nullable, but mode 1 and the fallback mode dereference it through a non-null cast or
 * `!!`, so only mode 0 tolerates a null target.
 */
class MenuDrawerListener(private val target: KeyEvent.Callback?, private val mode: Int): DrawerLayout.DrawerListener {

    /**
     * Slide progress is ignored, so no work is done for each frame of drawer movement.
     */
    override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
    }

    override fun onDrawerOpened(drawerView: View) {

        // Mode values other than 0 and 1 do nothing when the drawer opens.
        when (mode) {
            0 -> {
                val navigationView = target as NavigationView?
                if (navigationView != null && drawerView === navigationView) {
                    // The library's NavigationView refreshes its own menu view when the drawer moves.
                }
            }
            1 -> {
                (target as MapEditActivity).apply {
                    // Inside `apply`, these calls and `this` resolve against the activity, so the
                    // scheduled task receives the activity itself.
                    clearSuggestion()
                    // Once the drawer is fully open, the user can no longer swipe it shut until
                    // the lock mode is changed again.
                    mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN)
                    // The no-argument Handler binds to the calling thread's Looper, so the task
                    // runs on that same thread about 600 ms later.
                    Handler().postDelayed(MapEditDelayedTask(this, 4), 600)
                }
            }
        }


    }

    /**
     * Closing the drawer has no effect for any mode other than 0.
     */
    override fun onDrawerClosed(drawerView: View) {

        if (mode == 0) {
            val navigationView = target as NavigationView?
            if (navigationView != null && drawerView === navigationView) {
                // The library's NavigationView refreshes its own menu view when the drawer moves.
            }
        }


    }

    /**
     * Menu state is rebuilt each time a drag or settle starts, which is before the drawer becomes
     * visible, so the items reflect the cursor, clipboard and network at that moment.
     */
    override fun onDrawerStateChanged(newState: Int) {

        when (mode) {

            // Mode 0 leaves the menu untouched.
            0 -> return

            1 -> {
                val activity = target as MapEditActivity?
                if (newState == DrawerLayout.STATE_DRAGGING || newState == DrawerLayout.STATE_SETTLING) {

                    // メニュー選択可に初期化
                    val navigationView = activity!!.mNavigationView
                    // Every item that the rules below may disable is re-enabled first, so a
                    // restriction from an earlier opening does not carry over. An item that any
                    // rule below disables but that is missing from this array would stay disabled
                    // for good.
                    val ids = intArrayOf(
                        R.id.item_open_link, R.id.item_search_web, R.id.item_map_link, R.id.item_remove_link,
                        R.id.item_collapse_expand, R.id.item_cut, R.id.item_copy,
                        R.id.item_paste, R.id.item_swap, R.id.item_insert, R.id.item_delete,
                        R.id.item_base_color, R.id.item_text_color, R.id.item_theme,
                        R.id.item_gradient, R.id.item_related_keywords, R.id.item_suggestion,
                        R.id.item_image, R.id.item_camera)
                    for (i in ids) setMenuItemEnabled(i, navigationView, true)

                    // リンク有無に応じたメニュー選択可/不可
                    val map = activity.map
                    val context = activity.self
                    // A link counts as present only when the string is non-empty. For example, ""
                    // disables both the open-link and remove-link items.
                    val flag = map.cursorElement.link != ""
                    setMenuItemEnabled(R.id.item_open_link, navigationView, flag)
                    setMenuItemEnabled(R.id.item_remove_link, navigationView, flag)

                    // クリップボードに要素があればペーストメニューを選択可に
                    val shared = Map.sharedBranch
                    // When a branch is held in `Map.sharedBranch`, the clipboard is not consulted
                    // and paste starts enabled. The element-type rules below can still turn it
                    // off.
                    var pasteFlag = true
                    // Clipboard trace: no primary clip gives false; an HTML clip stays true; plain
                    // text stays true unless the first item's text equals "" (null text also stays
                    // true); any other MIME type gives false.
                    if (shared == null) {
                        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        try {
                            if (clipboard.hasPrimaryClip()) {
                                // `!= true` makes a null description count as "not HTML". The
                                // plain-text check then uses `== true`, so a null description ends
                                // as false.
                                if (clipboard.getPrimaryClipDescription()?.hasMimeType(
                                        ClipDescription.MIMETYPE_TEXT_HTML) != true) {
                                    if (clipboard.getPrimaryClipDescription()?.hasMimeType(
                                            ClipDescription.MIMETYPE_TEXT_PLAIN) == true) {

                                        val clip = clipboard.getPrimaryClip()
                                        val it = clip?.getItemAt(0)
                                        val texts = it?.text

                                        if (texts == "") pasteFlag = false
                                    } else {
                                        pasteFlag = false
                                    }
                                }
                            } else {
                                pasteFlag = false
                            }
                        } catch (e: java.lang.NullPointerException) {
                            pasteFlag = false
                        } catch (e: Exception) {
                            e.printStackTrace()
                            pasteFlag = false
                        }
                    }

                    // Paste is set before the element-type rules, so the image, arrow and cloud
                    // cases can still override it to false.
                    setMenuItemEnabled(R.id.item_paste, navigationView, pasteFlag)

                    // カーソル要素の種類に応じたメニューの選択可/不可

                    val el = activity.map.cursorElement
                    // The chain stops at the first matching type, so this RootBranch test must
                    // stay ahead of any broader test the root might also satisfy. A cursor element
                    // of any unlisted type keeps every item enabled except those set by the link,
                    // paste and network rules.
                    if (el is RootBranch) {
                        setMenuItemEnabled(R.id.item_collapse_expand, navigationView, false)
                        setMenuItemEnabled(R.id.item_cut, navigationView, false)
                        setMenuItemEnabled(R.id.item_copy, navigationView, false)
                        setMenuItemEnabled(R.id.item_swap, navigationView, false)
                        setMenuItemEnabled(R.id.item_insert, navigationView, false)
                        setMenuItemEnabled(R.id.item_delete, navigationView, false)
                        setMenuItemEnabled(R.id.item_theme, navigationView, false)
                        setMenuItemEnabled(R.id.item_gradient, navigationView, false)
                    } else if (el is Branch) {
                        val b = activity.map.cursorElement as Branch
                        // Direct children of the root cannot be deleted or swapped, but they can
                        // still be cut and copied.
                        if (b.parent is RootBranch) {
                            setMenuItemEnabled(R.id.item_delete, navigationView, false)
                            setMenuItemEnabled(R.id.item_swap, navigationView, false)
                        }

                        // A branch with no children has nothing to collapse or expand.
                        if (b.children.isEmpty())
                            setMenuItemEnabled(R.id.item_collapse_expand, navigationView, false)

                    } else if (el is ImageElement) {
                        // For an image, every item except the open-link, map-link and remove-link
                        // entries ends up disabled.
                        setMenuItemEnabled(R.id.item_collapse_expand, navigationView, false)
                        setMenuItemEnabled(R.id.item_copy, navigationView, false)
                        setMenuItemEnabled(R.id.item_cut, navigationView, false)
                        setMenuItemEnabled(R.id.item_paste, navigationView, false)
                        setMenuItemEnabled(R.id.item_swap, navigationView, false)
                        setMenuItemEnabled(R.id.item_insert, navigationView, false)
                        setMenuItemEnabled(R.id.item_delete, navigationView, false)
                        setMenuItemEnabled(R.id.item_image, navigationView, false)
                        setMenuItemEnabled(R.id.item_camera, navigationView, false)
                        setMenuItemEnabled(R.id.item_base_color, navigationView, false)
                        setMenuItemEnabled(R.id.item_text_color, navigationView, false)
                        setMenuItemEnabled(R.id.item_search_web, navigationView, false)
                        setMenuItemEnabled(R.id.item_theme, navigationView, false)
                        setMenuItemEnabled(R.id.item_related_keywords, navigationView, false)
                        setMenuItemEnabled(R.id.item_gradient, navigationView, false)
                        setMenuItemEnabled(R.id.item_suggestion, navigationView, false)
                    } else if (el is Arrow) {
                        // For an arrow, the link entries, base color, text color and suggestion
                        // stay available; all editing and structure items are disabled.
                        setMenuItemEnabled(R.id.item_collapse_expand, navigationView, false)
                        setMenuItemEnabled(R.id.item_copy, navigationView, false)
                        setMenuItemEnabled(R.id.item_cut, navigationView, false)
                        setMenuItemEnabled(R.id.item_paste, navigationView, false)
                        setMenuItemEnabled(R.id.item_swap, navigationView, false)
                        setMenuItemEnabled(R.id.item_insert, navigationView, false)
                        setMenuItemEnabled(R.id.item_delete, navigationView, false)
                        setMenuItemEnabled(R.id.item_image, navigationView, false)
                        setMenuItemEnabled(R.id.item_camera, navigationView, false)
                        setMenuItemEnabled(R.id.item_search_web, navigationView, false)
                        setMenuItemEnabled(R.id.item_theme, navigationView, false)
                        setMenuItemEnabled(R.id.item_related_keywords, navigationView, false)
                        setMenuItemEnabled(R.id.item_gradient, navigationView, false)
                    } else if (el is CloudElement) {
                        // For a cloud, the link entries, web search, base color and gradient stay
                        // available.
                        setMenuItemEnabled(R.id.item_collapse_expand, navigationView, false)
                        setMenuItemEnabled(R.id.item_copy, navigationView, false)
                        setMenuItemEnabled(R.id.item_cut, navigationView, false)
                        setMenuItemEnabled(R.id.item_paste, navigationView, false)
                        setMenuItemEnabled(R.id.item_swap, navigationView, false)
                        setMenuItemEnabled(R.id.item_insert, navigationView, false)
                        setMenuItemEnabled(R.id.item_delete, navigationView, false)
                        setMenuItemEnabled(R.id.item_image, navigationView, false)
                        setMenuItemEnabled(R.id.item_camera, navigationView, false)
                        setMenuItemEnabled(R.id.item_text_color, navigationView, false)
                        setMenuItemEnabled(R.id.item_theme, navigationView, false)
                        setMenuItemEnabled(R.id.item_related_keywords, navigationView, false)
                        setMenuItemEnabled(R.id.item_suggestion, navigationView, false)
                    }

                    // 通信接続がなければ非選択可
                    if (!ConnectionUtil.isConnected(context)) {
                        // The network check runs last, so with no connection these two items are
                        // disabled whatever the element type allowed.
                        setMenuItemEnabled(R.id.item_related_keywords, navigationView, false)
                        setMenuItemEnabled(R.id.item_suggestion, navigationView, false)
                    }
                }

            }

            else -> {

                // This fallback branch handles every mode other than 0 and 1.
                if (newState == DrawerLayout.STATE_DRAGGING || newState == DrawerLayout.STATE_SETTLING) {

                    // The safe call on the next line does not protect against a null target,
                    // because the `!!` in the connectivity check still throws.
                    val mapManageActivity = target as MapManageActivity?

                    val mNavigationView = mapManageActivity?.mNavigationView

                    if (!ConnectionUtil.isConnected(mapManageActivity!!.mSelf)) {
                        // Both branches reduce to enabling auto-mapping exactly when a connection
                        // is present.
                        setAutoMappingEnabled(mNavigationView!!, false)
                    } else {
                        setAutoMappingEnabled(mNavigationView!!, true)
                    }

                }
            }


        }


    }

    private fun handleSlide(drawerView: View, slideOffset: Float) {
    }

    private fun handleState(newState: Int) {
    }

    companion object {

        /**
         * A menu id that is not found makes `findItem` yield null, and setting `isEnabled` on it
         * raises the NullPointerException that is caught and logged here. A `view` that is not a
         * NavigationView raises a ClassCastException, which is not caught.
         */
        fun setMenuItemEnabled(resId: Int, view: View, enabled: Boolean) {
            try {
                val menu = (view as NavigationView).menu
                menu.findItem(resId).isEnabled = enabled
            } catch (e: NullPointerException) {
                e.printStackTrace()
            }

        }

        /**
         * This takes a typed NavigationView, so no cast is needed, and it always targets the
         * auto-mapping item. A missing item is logged rather than thrown.
         */
        fun setAutoMappingEnabled(view: NavigationView, enabled: Boolean) {
            try {
                val menu = view.menu
                menu.findItem(R.id.item_auto_mapping).isEnabled = enabled
            } catch (e: NullPointerException) {
                e.printStackTrace()
            }

        }

    }
}
