/*
 * Packs thirteen coroutine bodies into one SuspendLambda subclass, with caseIndex picking the body
 * and receiver and argument holding the values each launch site captured. A caller starts a body
 * through invoke. invoke calls create to build a fresh copy tied to the new continuation, then
 * runs that copy's invokeSuspend with a success result of Unit. For each case, create decides
 * whether the coroutine receiver handed to invoke replaces receiver or is dropped. Because
 * invokeSuspend is not a suspend function, no branch can suspend, and each branch's last
 * expression comes straight back as the result.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package androidx.lifecycle

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.widget.ListView
import android.widget.ProgressBar
import androidx.core.content.FileProvider
import app.branch.Branch
import com.google.android.gms.internal.measurement.g3
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import app.element.Element
import elrevo.gemmorg.MapEditActivity
import elrevo.gemmorg.lite.R
import elrevo.gemmorg.map.Map
import elrevo.gemmorg.ui.TagListViewFragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import app.map.root.RootBranch
import app.ui.ActionListAdapter
import app.ui.ListItemClickListener
import app.ui.SearchDialog
import app.ui.TagSortDialog
import app.ui.TouchListener
import app.html.ConnectionUtil
import app.html.SuggestHelper
import java.io.File
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.internal.Ref

// Each case index selects one of the coroutine bodies sharing this class.
internal class DispatchingSuspendLambda(
    var receiver: Any?,
    val argument: Any?,
    completion: Continuation<Any?>?,
    val caseIndex: Int
) : SuspendLambda(2, completion), Function2<Any?, Any?, Any?> {
    /**
     * Used by cases 0, 10, 11 and the default case. There, receiver starts as null and create
     * fills it from the value passed to invoke.
     */
    constructor(argument: Any?, completion: Continuation<Any?>, caseIndex: Int)
            : this(null, argument, completion, caseIndex)

    /**
     * The arity of 2 matches SuspendLambda(2, ...): p0 is the coroutine receiver and p1 the
     * caller's continuation. Every branch does the same work, so this instance acts as a template
     * that is never run itself, and each call gets its own copy.
     */
    override fun invoke(p0: Any?, p1: Any?): Any? =
        when (caseIndex) {
            // For case 0, p0 must be a CoroutineScope, because the body casts the copied receiver
            // to that type.
            0 -> (create(p0, (p1 as Continuation<*>)) as DispatchingSuspendLambda).invokeSuspend(
                    Result.success(
                        Unit
                    ))

            // Case 1's copy keeps this instance's receiver, so p0 has no effect on it.
            1 -> (create(p0, (p1 as Continuation<*>)) as DispatchingSuspendLambda).invokeSuspend(
                    Result.success(
                        Unit
                    ))

            2 -> (create(p0, (p1 as Continuation<*>)) as DispatchingSuspendLambda).invokeSuspend(
                    Result.success(
                        Unit
                    ))
            3 -> (create(p0, (p1 as Continuation<*>)) as DispatchingSuspendLambda).invokeSuspend(
                    Result.success(
                        Unit
                    ))
            4 -> (create(p0, (p1 as Continuation<*>)) as DispatchingSuspendLambda).invokeSuspend(
                    Result.success(
                        Unit
                    ))
            5 -> (create(p0, (p1 as Continuation<*>)) as DispatchingSuspendLambda).invokeSuspend(
                    Result.success(
                        Unit
                    ))
            6 -> (create(p0, (p1 as Continuation<*>)) as DispatchingSuspendLambda).invokeSuspend(
                    Result.success(
                        Unit
                    ))

            7 -> (create(p0, (p1 as Continuation<*>)) as DispatchingSuspendLambda).invokeSuspend(
                    Result.success(
                        Unit
                    ))

            8 -> (create(p0, (p1 as Continuation<*>)) as DispatchingSuspendLambda).invokeSuspend(
                    Result.success(
                        Unit
                    ))
            9 -> (create(p0, (p1 as Continuation<*>)) as DispatchingSuspendLambda).invokeSuspend(
                    Result.success(
                        Unit
                    ))
            10 -> (create(p0, (p1 as Continuation<*>)) as DispatchingSuspendLambda).invokeSuspend(
                    Result.success(
                        Unit
                    ))
            11 -> (create(p0, (p1 as Continuation<*>)) as DispatchingSuspendLambda).invokeSuspend(
                    Result.success(
                        Unit
                    ))
            else -> (create(p0, (p1 as Continuation<*>)) as DispatchingSuspendLambda).invokeSuspend(
                Result.success(
                    Unit
                ))
        }


    /**
     * The unchecked casts throw ClassCastException if a launch site stored the wrong types for its
     * case. value is the p0 passed to invoke.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> =
        when (caseIndex) {
            // The captured scope moves into the argument slot, and value becomes receiver, which
            // gives the body the launching scope and its Job.
            0 -> DispatchingSuspendLambda(
                argument as LifecycleCoroutineScopeImpl,
                completion as Continuation<Any?>, caseIndex
            ).apply {
                this.receiver =
                    value
            }

            // Cases 1 through 9 copy receiver and argument from this instance, and value is
            // ignored.
            1 -> DispatchingSuspendLambda(
                receiver as g3,
                argument as Bundle, completion as Continuation<Any?>, caseIndex
            )

            2 -> DispatchingSuspendLambda(
                receiver as g3,
                argument as Bundle, completion as Continuation<Any?>, caseIndex
            )
            3 -> DispatchingSuspendLambda(
                receiver as Ref.ObjectRef<*>,
                argument as SearchDialog, completion as Continuation<Any?>, caseIndex
            )
            4 -> DispatchingSuspendLambda(
                receiver as MapEditActivity,
                argument as String, completion as Continuation<Any?>, caseIndex
            )
            5 -> DispatchingSuspendLambda(
                receiver as ArrayList<*>,
                argument as TagSortDialog, completion as Continuation<Any?>, caseIndex
            )
            6 -> DispatchingSuspendLambda(
                receiver as TagListViewFragment,
                argument as ListView, completion as Continuation<Any?>, caseIndex
            )
            7 -> DispatchingSuspendLambda(
                receiver as Ref.ObjectRef<*>,
                argument as Map, completion as Continuation<Any?>, caseIndex
            )
            8 -> DispatchingSuspendLambda(
                receiver as Bitmap,
                argument as MapEditActivity, completion as Continuation<Any?>, caseIndex
            )
            9 -> DispatchingSuspendLambda(
                receiver as Element,
                argument as MapEditActivity, completion as Continuation<Any?>, caseIndex
            )

            // The function travels in argument; value becomes receiver and is later passed to that
            // function.
            10 -> DispatchingSuspendLambda(
                argument as (Any?) -> Any?,
                completion as Continuation<Any?>, caseIndex
            ).apply { this.receiver = value }
            // value becomes receiver so the body can compare it against the captured u0.e1_2.
            11 -> DispatchingSuspendLambda(
                argument as u0.e1_2,
                completion as Continuation<Any?>, caseIndex
            ).apply { this.receiver = value }
            else -> DispatchingSuspendLambda(
                argument as Set<*>,
                completion as Continuation<Any?>, caseIndex
            )
                .apply { this.receiver = value }
        }


    /**
     * result is never read. No branch resumes from a suspension, so every call enters once and
     * finishes.
     */
    override fun invokeSuspend(result: Result<Any?>): Any? {
        return when (caseIndex) {
            0 -> {
                val scope = receiver as CoroutineScope
                val it = argument as LifecycleCoroutineScopeImpl
                val lifecycle = it.o
                // d is compared with INITIALIZED. If d is DESTROYED, which comes before
                // INITIALIZED in Lifecycle.State, compareTo is negative and the else path runs.
                if (lifecycle.d.compareTo(Lifecycle.State.INITIALIZED) >= 0) {
                    lifecycle.a(it)
                } else {
                    // If the scope's context has no Job, the lookup gives null and the ?. call
                    // skips cancellation.
                    val scopeJob = scope.coroutineContext[Job]
                    scopeJob?.cancel()
                }
                    Unit
            }

            1 -> {
                (receiver as g3).C("openMap", argument as Bundle)
                    Unit
            }

            // q is cast to a nullable FirebaseAnalytics. When q is null, no startApp event is
            // logged.
            2 -> {
                ((receiver as g3).q as FirebaseAnalytics?)?.logEvent("startApp", argument as Bundle)
                Unit
            }
            3 -> {
                // receiver is a shared Ref, so the text may be assigned after this lambda was
                // built. element must hold a non-null CharSequence, because the cast throws on
                // null. An empty string leaves the field's current text unchanged.
                val result = receiver as Ref.ObjectRef<*>
                if ((result.element as CharSequence).isNotEmpty()) {
                    (argument as SearchDialog).textField.setText(result.element as CharSequence)
                }
                Unit
            }
            // This is the only case that returns neither Unit nor a Boolean. It yields whatever
            // getSuggestions returns for the captured query string.
            4 -> ConnectionUtil.getSuggestions(
                SuggestHelper.getConnection(receiver as MapEditActivity),
                argument as String,
                true
            )
            5 -> {
                val tagSortDialog = (argument as TagSortDialog)
                val actionListAdapter = ActionListAdapter(
                    tagSortDialog.requireActivity(),
                    R.layout.list_item_default_check_list,
                    receiver as ArrayList<*>
                )
                // The adapter and listeners go onto the list view found through b0.
                tagSortDialog.b0().findViewById<ListView>(R.id.listView)
                    .apply {
                        adapter = actionListAdapter
                        requestFocus()
                        onItemClickListener = ListItemClickListener(1, tagSortDialog)
                        setOnTouchListener(TouchListener(2, tagSortDialog))
                    }
                // The list is shown and the progress bar hidden only after the adapter is
                // attached. When dialog is null, both ?. chains do nothing. INVISIBLE still keeps
                // the progress bar's layout space.
                tagSortDialog.dialog?.findViewById<ListView>(R.id.listView)?.visibility = View.VISIBLE
                tagSortDialog.dialog?.findViewById<ProgressBar?>(R.id.progressBar)?.visibility = View.INVISIBLE
                Unit
            }
            6 -> {
                // The tag fragment, the recycler fragment and both tag collections all come from
                // the same mActivity.
                val mapManageActivity = (receiver as TagListViewFragment).mActivity
                FirebaseCrashlytics.getInstance()
                    .log("MapManageActivity: onListViewTagRenamed")
                // sortFiles runs on the recycler fragment's fileList before updateList gets the
                // selected and full tag sets. The ListView is re-enabled only after both calls
                // return.
                mapManageActivity.mTagListViewFragment.sortFiles(
                    mapManageActivity.getRecyclerViewFragment().fileList
                )
                mapManageActivity.getRecyclerViewFragment()
                    .updateList(mapManageActivity.mSelectedTags, mapManageActivity.mTags)
                (argument as ListView).setEnabled(true)
                Unit
            }

            7 -> {
                val it = argument as elrevo.gemmorg.map.Map
                // A null element means there is no file to share, and the body just returns Unit.
                if ((receiver as Ref.ObjectRef<*>).element != null) {
                    try {
                        val s = Intent()
                        // The read grant lets the receiving activity open the content URI placed
                        // in EXTRA_STREAM.
                        s.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        s.setAction(Intent.ACTION_SEND)
                        val pdfUri = FileProvider.d(
                            it.getContext(),
                            (receiver as Ref.ObjectRef<*>).element as File,
                            it.getContext().getString(R.string.file_provider_authority)
                        )
                        s.putExtra(Intent.EXTRA_TITLE, it.getRoot().getSingleLineText())
                        s.putExtra(Intent.EXTRA_STREAM, pdfUri)
                        s.setType("application/pdf")
                        // The chooser wraps the send intent, so the user picks the target app each
                        // time.
                        val shareIntent = Intent.createChooser(
                            s,
                            it.getContext().getResources().getText(R.string.share_pdf_to)
                        )
                        it.getContext().startActivity(shareIntent)
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                }
                Unit
            }

            8 -> {
                val mapEditActivity = argument as MapEditActivity
                (receiver as Bitmap?)?.let { mapEditActivity.addImageElement(it) }
                mapEditActivity.getMap().isModified = true
                mapEditActivity.getMap().invalidate()
                Unit
            }

            9 -> {
                val element = (receiver as Element)
                val mapEditActivity = argument as MapEditActivity
                try {
                    // An element that is neither a Branch nor a RootBranch skips relayout but
                    // still falls through to the redraw and the modified flag.
                    when (element) {
                        is Branch -> {
                            Branch.relayoutChildren(element.getRoot())
                            mapEditActivity.requestBranchSort(element)
                        }

                        is RootBranch -> {
                            // The root's own layout is updated first. Then each child's length is
                            // updated before that child is relaid out. The cast requires every
                            // child to be a Branch.
                            element.updateLayout()
                            element.children.forEach {
                                (it as Branch).updateLength()
                                Branch.relayoutChildren(it)
                            }
                            mapEditActivity.requestRootBranchSort(false, false, true, false)
                        }
                    }
                    // An exception thrown during relayout skips both the redraw and the modified
                    // flag, because they sit inside the same try.
                    mapEditActivity.getMap().invalidate()
                    mapEditActivity.getMap().isModified = true
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
                Unit
            }

            10 -> {
                // The value supplied through invoke is passed to the captured function. That
                // function's result is discarded and Unit is returned.
                val cv = receiver as y0.b_2
                (argument as (Any?) -> Any?).invoke(cv)
                Unit
            }

            11 -> {
                // The result is true only when the received value is a u0.b_2 whose a is less than
                // or equal to the captured argument's a, so equal values also give true. Any other
                // type gives false.
                val emitEvent = receiver as u0.e1_2
                if (emitEvent is u0.b_2) {
                    emitEvent.a <= (argument as u0.e1_2).a
                } else {
                    false
                }
            }
            else -> {
                // The result is true when the argument is the same instance as x0.j_2.a, or when
                // at least one of its strings is missing from the a values of the receiver's keys.
                // For example, keys with a values x and y against argument {y, z} give true, while
                // argument {x} gives false. An empty set that is not that instance gives false.
                val entries = (receiver as y0.b_2).a().keys
                val exceptionTypes = entries.map { it.a }
                val throwableTypes = argument as Set<*>
                // The check uses identity, not equality, so an equal but separate set does not
                // match x0.j_2.a. Every element must be a String, or the cast throws.
                throwableTypes === x0.j_2.a || throwableTypes.any {
                    it as String;
                    !exceptionTypes.contains(it)
                }
            }
        }
    }

}
