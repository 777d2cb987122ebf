/*
 * Tag picker dialog in which a lazily built view hosts a check list. Each tag from the lazily
 * loaded source becomes a SearchState switched ON. getCheckedTags reads back the queries of items
 * still ON, and OK and Cancel go to TagSelectButtonListener with 0 and 1. tagItems starts empty
 * and is filled only in onCreateDialog, so getCheckedTags returns nothing before then.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import kotlin.Lazy;
import kotlin.LazyKt;

import kotlin.jvm.functions.Function0;

import elrevo.gemmorg.lite.R;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.List;

public final class TagSelectDialog extends BaseDialogFragment {
    /**
     * The adapter is given this same list object, so its rows show these SearchState items.
     */
    public final ArrayList tagItems;
    public final Lazy tagListSource;
    public final Lazy tagListView;
    /**
     * Callbacks are public fields so the host can replace them; onNegativeCallback also runs from
     * onDestroy.
     */
    public Function0 onPositiveCallback = new DefaultValueSupplier(0);
    public Function0 onNegativeCallback = new DefaultValueSupplier(0);

    public TagSelectDialog() {
        DialogContentProvider lazyInit = new DialogContentProvider(this, 0);
        Lazy lazyHolder = LazyKt.lazy(lazyInit);
        this.tagListView = lazyHolder;
        this.tagItems = new ArrayList();
        DialogContentProvider lazyInit2 = new DialogContentProvider(this, 1);
        Lazy lazyHolder2 = LazyKt.lazy(lazyInit2);
        this.tagListSource = lazyHolder2;
    }

    public final ArrayList getCheckedTags() {
        ArrayList arrayList = new ArrayList();
        for (Object obj : this.tagItems) {
            // Keeps items whose mode is ON, then maps them to their query text in list order; each
            // call returns a new list.
            if (((SearchState) obj).mode == ToggleState.ON) {
                arrayList.add(obj);
            }
        }
        ArrayList arrayList2 = new ArrayList(arrayList.size());
        for (Object obj : arrayList) {
            arrayList2.add(((SearchState) obj).query);
        }
        return new ArrayList(arrayList2);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Runs on every destroy, whichever button closed the dialog, and also when the fragment is
        // destroyed without a button press.
        this.onNegativeCallback.invoke();
    }

    @Override // androidx.fragment.app.DialogFragment
    public final Dialog onCreateDialog(Bundle bundle) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireHostActivity());
        Object value = this.tagListView.getValue();
        Intrinsics.checkNotNullExpressionValue(value, "getValue(...)");
        builder.setView((View) value);
        // A null source leaves tagItems empty, and the dialog shows an empty list.
        Iterable tagSource = (List) this.tagListSource.getValue();
        if (tagSource != null) {
            // keeps only the first 16 tags of the source
            ArrayList arrayList = new ArrayList();
            int index = 0;
            for (Object obj : tagSource) {
                int nextIndex = index + 1;
                // With 20 tags, indices 0 to 15 are copied and the loop stops at index 16 without
                // reading the rest.
                if (index > 15) {
                    break;
                }
                arrayList.add(obj);
                index = nextIndex;
            }
            for (Object obj : arrayList) {
                String str = (String) obj;
                SearchState searchState = new SearchState();
                Intrinsics.checkNotNullParameter(str, "<set-?>");
                searchState.query = str;
                // Every loaded tag starts checked.
                searchState.mode = ToggleState.ON;
                this.tagItems.add(searchState);
            }
        }
        // Each call builds a new adapter over tagItems and sets it on the list, replacing the
        // previous adapter and click listener.
        setupListView();
        setupListView();
        builder.setPositiveButton(R.string.ok, new TagSelectButtonListener(this, 0));
        builder.setNegativeButton(R.string.cancel, new TagSelectButtonListener(this, 1));
        AlertDialog alertDialogCreate = builder.create();
        Intrinsics.checkNotNullExpressionValue(alertDialogCreate, "create(...)");
        return alertDialogCreate;
    }

    public final void setupListView() {
        ActionListAdapter actionListAdapter = new ActionListAdapter(requireHostActivity(), R.layout.list_item_default_check_list, this.tagItems);
        Object value = this.tagListView.getValue();
        Intrinsics.checkNotNullExpressionValue(value, "getValue(...)");
        ListView listView = (ListView) ((View) value).findViewById(R.id.listView);
        listView.setAdapter(actionListAdapter);
        listView.requestFocus();
        listView.setOnItemClickListener(new CheckItemClickListener());
    }
}
