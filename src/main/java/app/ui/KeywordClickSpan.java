/*
 * Clickable text span that opens a MoreSuggestionsDialog for one keyword, passed in the fragment
 * arguments under "keyword". The span dismisses the dialog it last opened before opening the next,
 * so repeated taps leave at most one of its dialogs showing.
 */
package app.ui;

import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import androidx.appcompat.app.AppCompatActivity;

import kotlin.jvm.internal.Intrinsics;

public final class KeywordClickSpan extends ClickableSpan {
    public final AppCompatActivity activity;
    /**
     * Last dialog this span showed; null until the first successful show.
     */
    public MoreSuggestionsDialog dialog;
    public final String keyword;

    public KeywordClickSpan(AppCompatActivity activity, String keyword) {
        Intrinsics.checkNotNullParameter(activity, "mActivity");
        this.activity = activity;
        this.keyword = keyword;
    }

    @Override // android.text.style.ClickableSpan
    public final void onClick(View view) {
        Intrinsics.checkNotNullParameter(view, "widget");
        // An IllegalStateException is dropped without logging; any other exception is printed.
        try {
            MoreSuggestionsDialog moreSuggestionsDialog = this.dialog;
            if (moreSuggestionsDialog != null) {
                moreSuggestionsDialog.dismiss();
            }
            MoreSuggestionsDialog moreSuggestionsDialog2 = new MoreSuggestionsDialog();
            Bundle bundle = new Bundle();
            bundle.putString("keyword", this.keyword);
            moreSuggestionsDialog2.setArguments(bundle);
            FragmentManager fragmentManager = this.activity.getSupportFragmentManager();
            Intrinsics.checkNotNullExpressionValue(fragmentManager, "getSupportFragmentManager(...)");
            moreSuggestionsDialog2.show(fragmentManager, "moreSuggestionDialog");
            // Stored only after show returns, so a failed show leaves the previous, already
            // dismissed dialog here.
            this.dialog = moreSuggestionsDialog2;
        } catch (IllegalStateException ignored) {
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
