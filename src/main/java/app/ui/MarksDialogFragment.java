/*
 * Shows a title-less dialog of seven mark buttons. Each button gets a BranchMarkClickListener
 * built from this fragment and its own kind, from 0 to 6. The map is found lazily in the hosting
 * activity. If the map's cursor element is not a Branch when the dialog is created, the check,
 * denial and attention buttons are disabled; the three circles and trash stay enabled.
 */
package app.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageButton;

import app.branch.Branch;
import elrevo.gemmorg.lite.R;
import elrevo.gemmorg.map.Map;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.Intrinsics;

/**
 * Display dialog with marker selections
 */
public final class MarksDialogFragment extends BaseDialogFragment {

    /**
     * Resolved on the first getMap call; requireActivity throws if the fragment is not attached by
     * then.
     */
    public final Lazy mapLazy = LazyKt.lazy(() -> (Map) requireActivity().findViewById(R.id.map));

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(this.requireActivity());
        Window window = dialog.getWindow();
        if(window != null) {
            // Feature 1 is Window.FEATURE_NO_TITLE; it has to be requested before setContentView,
            // so this step comes first.
            window.requestFeature(1);
        }

        dialog.setContentView(R.layout.marks_dialog);
        ImageButton checkButton = (ImageButton) dialog.findViewById(R.id.imageButtonCheck);
        ImageButton denialButton = (ImageButton) dialog.findViewById(R.id.imageButtonDenial);
        ImageButton attentionButton = (ImageButton) dialog.findViewById(R.id.imageButtonAttention);
        ImageButton circleRedButton = (ImageButton) dialog.findViewById(R.id.imageButtonCircleRed);
        ImageButton circleYellowButton = (ImageButton) dialog.findViewById(R.id.imageButtonCircleYellow);
        ImageButton circleBlueButton = (ImageButton) dialog.findViewById(R.id.imageButtonCircleBlue);
        ImageButton trashButton = (ImageButton) dialog.findViewById(R.id.imageButtonTrash);
        // The second argument tells the shared listener class which button was pressed, with 6 for
        // trash.
        checkButton.setOnClickListener(new BranchMarkClickListener(this, 0));
        denialButton.setOnClickListener(new BranchMarkClickListener(this, 1));
        attentionButton.setOnClickListener(new BranchMarkClickListener(this, 2));
        circleRedButton.setOnClickListener(new BranchMarkClickListener(this, 3));
        circleYellowButton.setOnClickListener(new BranchMarkClickListener(this, 4));
        circleBlueButton.setOnClickListener(new BranchMarkClickListener(this, 5));
        trashButton.setOnClickListener(new BranchMarkClickListener(this, 6));
        // Checked only once at creation; later cursor moves do not change which buttons are
        // enabled.
        if(!(this.getMap().getCursorElement() instanceof Branch)) {
            checkButton.setEnabled(false);
            denialButton.setEnabled(false);
            attentionButton.setEnabled(false);
        }

        return dialog;
    }

    public final Map getMap() {
        Object value = this.mapLazy.getValue();
        Intrinsics.checkNotNullExpressionValue(value, "getValue(...)");
        return (Map) value;
    }
}
