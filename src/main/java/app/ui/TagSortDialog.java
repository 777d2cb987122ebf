/*
 * Full-screen tag dialog that lists tags in a chosen sort order. onCreateDialog takes the tag
 * lists from the arguments, wires a TagSortView to the sortOrder property and starts loadTags,
 * which launches StatsExportJob on the IO dispatcher. showProgress and showTagItems swap the list
 * and the spinner around that load. The content view is inflated once on first use and shared by
 * every method. A cancel runs onConfirmCallback or onCancelCallback depending on isSaving.
 */
package app.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.background.StatsExportJob;
import app.html.MapFiles;
import app.html.MapListMode;


import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;

import elrevo.gemmorg.lite.R;
import elrevo.gemmorg.ui.TagSortView;

import kotlin.jvm.internal.Intrinsics;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public final class TagSortDialog extends BaseDialogFragment {
    /**
     * Chooses which callback onCancel runs; while false, a cancel counts as a plain cancel.
     */
    public boolean isSaving;
    public final HashSet addedTags;
    /**
     * Inflated from tag_dialog with the host activity, so getContentView must not be called before
     * onAttach.
     */
    public final Lazy contentView;
    public final HashSet removedTags;
    public Function0 onConfirmCallback = new DefaultValueSupplier(0);
    public Function0 onCancelCallback = new DefaultValueSupplier(0);
    /**
     * Current list order, read by getSelectedTags and exposed to TagSortView through
     * PropertyAccessor.
     */
    public MapListMode sortOrder = MapListMode.NAME;
    /**
     * Filled from the tagList argument in onCreateDialog; halfTags comes from halfTagList.
     */
    public ArrayList tags = new ArrayList();
    public ArrayList halfTags = new ArrayList();

    public TagSortDialog() {
        // The lambda runs on the first getValue, not in the constructor, because the host activity
        // is only known after attach.
        this.contentView = LazyKt.lazy(() -> LayoutInflater.from(requireHostActivity()).inflate(R.layout.tag_dialog, null));
        new ArrayList();
        this.addedTags = new HashSet();
        this.removedTags = new HashSet();
    }

    /**
     * Appends a SearchState with the given text and toggle state; a null text fails the not-null
     * check before anything is added.
     */
    public static void addTagItem(ArrayList arrayList, String str, ToggleState toggleState) {
        SearchState searchState = new SearchState();
        Intrinsics.checkNotNullParameter(str, "<set-?>");
        searchState.query = str;
        searchState.mode = toggleState;
        arrayList.add(searchState);
    }

    @Override // androidx.fragment.app.DialogFragment
    public final Dialog onCreateDialog(Bundle bundle) {
        // Set before the dialog exists, so BaseDialogFragment.onStart makes the window fill the
        // screen.
        this.dialogSize = DialogSize.FULL;
        Dialog dialog = new Dialog(requireHostActivity());
        Window window = dialog.getWindow();
        if (window != null) {
            // The title feature must be requested before setContentView, as Android requires.
            window.requestFeature(Window.FEATURE_NO_TITLE);
        }
        dialog.setContentView(getContentView());
        try {
            Bundle arguments = getArguments();
            if (arguments == null) {
                // Without arguments the superclass builds its own dialog, so the inflated view and
                // the wiring below are not used.
                return super.onCreateDialog(bundle);
            }
            ArrayList<String> stringArrayList = arguments.getStringArrayList("tagList");
            if (stringArrayList == null) {
                // Missing lists become empty ones, so later code never sees null tag lists.
                stringArrayList = new ArrayList<>();
            }
            this.tags = stringArrayList;
            ArrayList<String> stringArrayList2 = arguments.getStringArrayList("halfTagList");
            if (stringArrayList2 == null) {
                stringArrayList2 = new ArrayList<>();
            }
            this.halfTags = stringArrayList2;
            ((TagSortView) getContentView().findViewById(R.id.tagSortView)).setup(requireHostActivity(), new PropertyAccessor(this, TagSortDialog.class, "sortOrder", "getSortOrder()Lgeckocreativeworks/gemmorg/util/FileUtil$TagSortOrder;", 0, 0), new TagSortOptionCallback(11, this), "tag_dialog_sort_order");
            loadTags();
            TextView textView = (EditText) getContentView().findViewById(R.id.editText);
            final View viewFindViewById = getContentView().findViewById(R.id.buttonAddTag);
            // The add button's listener gets the text field, and EditorActionHandler is given the
            // button.
            viewFindViewById.setOnClickListener(new MapItemClickAction(textView, 3, this));
            textView.setOnEditorActionListener(new EditorActionHandler(2, viewFindViewById));
            return dialog;
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while wiring is printed, and the partly set up dialog is still returned.
            return dialog;
        }
    }

    public final void focusInput() {
        ((ConstraintLayout) getContentView().findViewById(R.id.constraintLayout)).requestFocus();
        // Focus goes to the layout first; ViewAction for the text field runs 300 ms later through
        // a Handler on the current thread's looper.
        new Handler().postDelayed(new ViewAction(getContentView().findViewById(R.id.editText), 2), 300L);
    }

    /**
     * The sort bar changed the order: the tags are listed again in the new order.
     */
    public final void applyOption() {
        loadTags();
    }

    /**
     * Hides the tag list behind the spinner while the tags are being read.
     */
    public final void showProgress() {
        getContentView().findViewById(R.id.listView).setVisibility(View.INVISIBLE);
        getContentView().findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
    }

    /**
     * Shows the read tags as a check list, in place of the spinner.
     */
    public final void showTagItems(List list) {
        ListView listView = getContentView().findViewById(R.id.listView);
        listView.setAdapter(new ActionListAdapter(requireActivity(), R.layout.list_item_default_check_list, (ArrayList) list));
        listView.requestFocus();
        // Every call replaces the adapter and both listeners, so a reload after a sort change
        // shows fresh items.
        listView.setOnItemClickListener(new ListItemClickListener(1, this));
        listView.setOnTouchListener(new TouchListener(2, this));
        listView.setVisibility(View.VISIBLE);
        getContentView().findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
    }

    public final List getSelectedTags() {
        // Stored tags come first, in sortOrder; with stored [a, b] and dialog tags [b, c], the
        // result is [a, b, c].
        ArrayList listCopyOf = new ArrayList(MapFiles.listTags(requireHostActivity(), this.sortOrder));
        try {
            // append the dialog's tags that the stored list does not contain yet
            List list = this.tags;
            ArrayList arrayList = new ArrayList();
            Iterator it = list.iterator();
            while (it.hasNext()) {
                Object next = it.next();
                if (!listCopyOf.contains((String) next)) {
                    arrayList.add(next);
                }
            }
            Iterator it2 = arrayList.iterator();
            while (it2.hasNext()) {
                listCopyOf.add((String) it2.next());
            }
        } catch (Exception e) {
            // If the merge fails, the result holds the stored tags alone or with part of the
            // dialog tags.
            e.printStackTrace();
        }
        // The unmodifiable view makes callers copy the list before editing.
        return Collections.unmodifiableList(listCopyOf);
    }

    public final View getContentView() {
        Object value = this.contentView.getValue();
        Intrinsics.checkNotNullExpressionValue(value, "getValue(...)");
        return (View) value;
    }

    public final void loadTags() {
        // Each call starts a new job in a new IO scope, so several loads can overlap after quick
        // sort changes.
        BuildersKt.launch(CoroutineScopeKt.CoroutineScope(Dispatchers.getIO()), Dispatchers.getIO(), CoroutineStart.DEFAULT, new StatsExportJob(this, null, 3));
    }

    @Override // androidx.fragment.app.DialogFragment, android.content.DialogInterface.OnCancelListener
    public final void onCancel(DialogInterface dialogInterface) {
        Intrinsics.checkNotNullParameter(dialogInterface, "dialog");
        // isSaving picks which callback a cancel, such as a back press or an outside touch, runs.
        if (this.isSaving) {
            this.onConfirmCallback.invoke();
        } else {
            this.onCancelCallback.invoke();
        }
    }
}
