package app.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.background.StatsExportJob;
import app.html.MapFiles;
import app.html.MapListMode;

import async.CoroutineDispatchers;
import async.CoroutineLauncher;

import collections.ListUtils;

import dispatch.MultiDispatcher;

import functions.ValueSupplier;

import elrevo.gemmorg.lite.R;
import elrevo.gemmorg.ui.TagSortView;

import internal.Checks;

import runtime.LazyHolder;

import scheduling.CoroutineContextKey;
import scheduling.TaskDispatcher;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Full-screen dialog for sorting and toggling tags; tags and halfTags come from the "tagList" and
 * "halfTagList" arguments.
 */
public final class TagSortDialog extends BaseDialogFragment {
    public boolean isSaving;
    public final HashSet addedTags;
    public final LazyHolder contentView;
    public final HashSet removedTags;
    public ValueSupplier onConfirmCallback = new DefaultValueSupplier(0);
    public ValueSupplier onCancelCallback = new DefaultValueSupplier(0);
    public MapListMode sortOrder = MapListMode.NAME;
    public ArrayList tags = new ArrayList();
    public ArrayList halfTags = new ArrayList();

    public TagSortDialog() {
        // The content view is inflated lazily on first getContentView call.
        androidx.activity.e_2 initAction = new androidx.activity.e_2(5, this);
        LazyHolder lazyHolder = new LazyHolder(initAction);
        this.contentView = lazyHolder;
        new ArrayList();
        this.addedTags = new HashSet();
        this.removedTags = new HashSet();
    }

    public static void addTagItem(ArrayList arrayList, String str, ToggleState toggleState) {
        SearchState searchState = new SearchState();
        Checks.checkNotNullParameter(str, "<set-?>");
        searchState.query = str;
        searchState.mode = toggleState;
        arrayList.add(searchState);
    }

    @Override // androidx.fragment.app.DialogFragment
    public final Dialog onCreateDialog(Bundle bundle) {
        // Set before the dialog is shown so onStart sizes the window to match the parent.
        this.dialogSize = DialogSize.FULL;
        Dialog dialog = new Dialog(requireHostActivity());
        Window window = dialog.getWindow();
        if (window != null) {
            // 1 is Window.FEATURE_NO_TITLE; it must be requested before setContentView.
            window.requestFeature(1);
        }
        dialog.setContentView(getContentView());
        try {
            Bundle arguments = this.mArguments;
            if (arguments == null) {
                // Without arguments the prepared dialog is discarded and the base dialog is
                // returned instead.
                return super.onCreateDialog(bundle);
            }
            ArrayList<String> stringArrayList = arguments.getStringArrayList("tagList");
            // Missing lists become empty so later code can iterate without null checks.
            if (stringArrayList == null) {
                stringArrayList = new ArrayList<>();
            }
            this.tags = stringArrayList;
            ArrayList<String> stringArrayList2 = arguments.getStringArrayList("halfTagList");
            if (stringArrayList2 == null) {
                stringArrayList2 = new ArrayList<>();
            }
            this.halfTags = stringArrayList2;
            ((TagSortView) getContentView().findViewById(R.id.tagSortView)).setup(requireHostActivity(), new PropertyAccessor(this, TagSortDialog.class, "sortOrder", "getSortOrder()Lgeckocreativeworks/gemmorg/util/FileUtil$TagSortOrder;", 0, 0), new MultiDispatcher(11, this), "tag_dialog_sort_order");
            loadTags();
            TextView textView = (EditText) getContentView().findViewById(R.id.editText);
            final View viewFindViewById = getContentView().findViewById(R.id.buttonAddTag);
            viewFindViewById.setOnClickListener(new MapItemClickAction(textView, 3, this));
            textView.setOnEditorActionListener(new EditorActionHandler(2, viewFindViewById));
            return dialog;
        } catch (Exception e) {
            e.printStackTrace();
            return dialog;
        }
    }

    public final void focusInput() {
        ((ConstraintLayout) getContentView().findViewById(R.id.constraintLayout)).requestFocus();
        // The delayed post gives the layout time to settle before the follow-up focus action runs.
        new Handler().postDelayed(new androidx.activity.d_2(12, this), 300L);
    }

    /**
     * Stored tags in the current sort order, followed by dialog tags not yet stored, keeping their
     * order; the result is read-only.
     */
    public final List getSelectedTags() {
        CompletableFuture completableFuture = MapFiles.loadTask;
        ArrayList listCopyOf = ListUtils.copyOf(MapFiles.listTags(requireHostActivity(), this.sortOrder));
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
            e.printStackTrace();
        }
        return ListUtils.toReadOnly(listCopyOf);
    }

    public final View getContentView() {
        Object value = this.contentView.getValue();
        Checks.checkNotNullExpressionValue(value, "getValue(...)");
        return (View) value;
    }

    public final void loadTags() {
        TaskDispatcher taskDispatcher = CoroutineDispatchers.main;
        // Loading runs as a coroutine, so tags appear after this method returns.
        CoroutineLauncher.launch(CoroutineLauncher.createScope(CoroutineContextKey.KEY), null, new StatsExportJob(this, null, 3), 3);
    }

    @Override // androidx.fragment.app.DialogFragment, android.content.DialogInterface.OnCancelListener
    public final void onCancel(DialogInterface dialogInterface) {
        Checks.checkNotNullParameter(dialogInterface, "dialog");
        // Cancelling while a save is in progress is reported as a confirm.
        if (this.isSaving) {
            this.onConfirmCallback.get();
        } else {
            this.onCancelCallback.get();
        }
    }
}
