/*
 * Builds a dialog with no title bar and three theme buttons, each wired to a ThemeChoiceListener
 * with index 0, 1 or 2. The map view is reached lazily through getMap, and applyTheme only
 * dismisses the dialog.
 */
package app.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;

import elrevo.gemmorg.map.Map;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.Intrinsics;

public final class ThemeDialogFragment extends BaseDialogFragment {
    /**
     * Filled by MapViewProvider mode 0 on the first getMap call; getMap casts the result to Map.
     */
    public final Lazy mapLazy;
    public String themeName;
    /**
     * A second MapViewProvider, in mode 1.
     */
    public final MapViewProvider onThemeChanged;

    public ThemeDialogFragment() {
        MapViewProvider provider = new MapViewProvider(this, 0);
        this.mapLazy = LazyKt.lazy(provider);
        this.themeName = "default";
        this.onThemeChanged = new MapViewProvider(this, 1);
    }

    @Override
    public final Dialog onCreateDialog(Bundle bundle) {
        Dialog dialog = new Dialog(requireActivity());
        Window window = dialog.getWindow();
        if (window != null) {
            window.requestFeature(Window.FEATURE_NO_TITLE);
        }
        dialog.setContentView(elrevo.gemmorg.lite.R.layout.theme_dialog);
        // The buttons are looked up in the dialog's own content, so setContentView must run first.
        // A missing id makes the following setOnClickListener throw.
        View findViewById = (ImageButton) dialog.findViewById(elrevo.gemmorg.lite.R.id.imageButtonDefault);
        View findViewById2 = (ImageButton) dialog.findViewById(elrevo.gemmorg.lite.R.id.imageButtonNami01);
        View findViewById3 = (ImageButton) dialog.findViewById(elrevo.gemmorg.lite.R.id.imageButtonNami02);
        findViewById.setOnClickListener(new ThemeChoiceListener(this, 0));
        findViewById2.setOnClickListener(new ThemeChoiceListener(this, 1));
        findViewById3.setOnClickListener(new ThemeChoiceListener(this, 2));
        return dialog;
    }

    /**
     * Closes the dialog once the chosen theme has been applied (onThemeChanged).
     */
    public final void applyTheme() {
        dismiss();
    }

    public final Map getMap() {
        Object value = this.mapLazy.getValue();
        Intrinsics.checkNotNullExpressionValue(value, "getValue(...)");
        return (Map) value;
    }
}
