/*
 * Click listener for ThemeDialogFragment's theme choices: kind 0 picks "default", kind 1 "nami01"
 * and any other kind "nami02". The name is stored on the fragment before onThemeChanged and
 * applyTheme run, so both see the new choice.
 */
package app.ui;

import android.view.View;

public final class ThemeChoiceListener implements View.OnClickListener {
    public final int kind;
    public final ThemeDialogFragment owner;

    public ThemeChoiceListener(ThemeDialogFragment themeDialogFragment, int kind) {
        this.kind = kind;
        this.owner = themeDialogFragment;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                this.owner.themeName = "default";
                this.owner.onThemeChanged.invoke();
                this.owner.applyTheme();
                return;
            case 1:
                this.owner.themeName = "nami01";
                this.owner.onThemeChanged.invoke();
                this.owner.applyTheme();
                return;
            default:
                this.owner.themeName = "nami02";
                this.owner.onThemeChanged.invoke();
                this.owner.applyTheme();
                return;
        }
    }
}
