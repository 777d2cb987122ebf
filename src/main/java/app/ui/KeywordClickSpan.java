package app.ui;

import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import appcompat.BaseActivity;

import runtime.NullChecks;

/**
 * Only one suggestion dialog stays open per span: each click dismisses the previous one before
 * showing a new one.
 */
public final class KeywordClickSpan extends ClickableSpan {
    public final BaseActivity activity;
    public MoreSuggestionsDialog dialog;
    public final String keyword;

    public KeywordClickSpan(BaseActivity activity, String keyword) {
        // The label names the parameter as the null check reports it.
        NullChecks.checkNotNullParameter(activity, "mActivity");
        this.activity = activity;
        this.keyword = keyword;
    }

    @Override // android.text.style.ClickableSpan
    public final void onClick(View view) {
        NullChecks.checkNotNullParameter(view, "widget");
        try {
            MoreSuggestionsDialog moreSuggestionsDialog = this.dialog;
            if (moreSuggestionsDialog != null) {
                moreSuggestionsDialog.U();
            }
            MoreSuggestionsDialog moreSuggestionsDialog2 = new MoreSuggestionsDialog();
            Bundle bundle = new Bundle();
            bundle.putString("keyword", this.keyword);
            moreSuggestionsDialog2.Q(bundle);
            FragmentManager fragmentManager = this.activity.getSupportFragmentManager();
            NullChecks.checkNotNullExpressionValue(fragmentManager, "getSupportFragmentManager(...)");
            moreSuggestionsDialog2.X(fragmentManager, "moreSuggestionDialog");
            this.dialog = moreSuggestionsDialog2;
        } catch (IllegalStateException ignored) {
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
