/*
 * Shows the full-version dialog. It reads the map limit from a string resource and offers a
 * get-full-version button only when that limit is positive. Storage details are filled in by a
 * background coroutine. The content view is inflated lazily, once per fragment instance, and every
 * getContentView call reuses it, so the views looked up in onCreateDialog are the ones the loader
 * writes to. The availability buttons and texts send clicks through DelegatingClickListener with
 * indices 0 to 3, and openLimitationsPage opens the limitations URL.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;

import elrevo.gemmorg.lite.R;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;

public final class FullVersionDialog extends BaseDialogFragment {
    public boolean limitReached;
    /**
     * Inflated on first access from the host activity's inflater, so that first access needs an
     * attached fragment.
     */
    public final Lazy<View> contentView;
    /**
     * Holds -1 until onCreateDialog parses the resource.
     */
    public int maxMapAmount = -1;

    public FullVersionDialog() {
        contentView = LazyKt.lazy(() -> requireActivity().getLayoutInflater().inflate(R.layout.full_version_dialog, null));
    }

    @Override
    public final Dialog onCreateDialog(Bundle bundle) {
        limitReached = false;
        // parseInt throws NumberFormatException if the resource text is not an integer. For
        // example "5" sets limitReached and adds the get-full-version button, while "0" or "-1"
        // leaves it false so only close is shown.
        maxMapAmount = Integer.parseInt(requireActivity().getString(R.string.max_amount_of_maps));
        if (maxMapAmount > 0) {
            limitReached = true;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setView(getContentView());
        if (limitReached) {
            builder.setPositiveButton(R.string.get_full_version, new MultiClickListener(this, 2));
            builder.setNegativeButton(R.string.close, new DismissClickListener());
        } else {
            builder.setNegativeButton(R.string.close, new DismissClickListener());
        }
        TextView textViewCreated = getContentView().findViewById(R.id.textViewCreated);
        TextView textViewAvailableFull = getContentView().findViewById(R.id.textViewAvailableFull);
        TextView textViewAvailableLite = getContentView().findViewById(R.id.textViewAvailableLite);
        View imageButtonAvailableFull = getContentView().findViewById(R.id.imageButtonAvailableFull);
        AppCompatImageButton imageButtonAvailableLite = getContentView().findViewById(R.id.imageButtonAvailableLite);
        // Runs in a new scope of its own on the default dispatcher and gets the three text views
        // and the lite button directly; the full button is not passed.
        BuildersKt.launch(CoroutineScopeKt.CoroutineScope(Dispatchers.getDefault()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                (scope, continuation) -> SuggestInfoLoaderKt.loadStorageInfo(this, textViewCreated, textViewAvailableFull, textViewAvailableLite, imageButtonAvailableLite, continuation));
        imageButtonAvailableFull.setOnClickListener(new DelegatingClickListener(this, 0));
        imageButtonAvailableLite.setOnClickListener(new DelegatingClickListener(this, 1));
        textViewAvailableFull.setOnClickListener(new DelegatingClickListener(this, 2));
        textViewAvailableLite.setOnClickListener(new DelegatingClickListener(this, 3));
        AlertDialog dialog = builder.create();
        Intrinsics.checkNotNullExpressionValue(dialog, "create(...)");
        return dialog;
    }

    public final View getContentView() {
        Object value = contentView.getValue();
        Intrinsics.checkNotNullExpressionValue(value, "getValue(...)");
        return (View) value;
    }

    public final void openLimitationsPage() {
        String string = requireActivity().getString(R.string.limitations_url);
        Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
        Uri uri = Uri.parse(string);
        // Uses the generic VIEW action, so the system chooses which app opens the URI.
        startActivity(new Intent("android.intent.action.VIEW", uri));
    }
}
