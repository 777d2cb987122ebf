/*
 * Builds a confirmation dialog for the element under the map's cursor. That element is read when
 * the dialog is created and handed to the Remove button's MapActionClickListener (mode 0). Remove
 * therefore deletes that element even if the cursor moves later, and Cancel only dismisses.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import elrevo.gemmorg.lite.R;
import elrevo.gemmorg.map.Map;

import app.mapedit.element.CursorElement;

/**
 * Dialog to confirm removal of an element.
 */
public final class DeleteElementConfirmDialogFragment extends BaseDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = requireActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.delete_element_confirm_dialog, null);
        builder.setView(dialogView);

        // Requires the hosting activity's layout to contain the Map with id map.
        Map map = (Map) requireActivity().findViewById(R.id.map);
        CursorElement target = map.getCursorElement();

        builder.setPositiveButton(R.string.remove, new MapActionClickListener(map, target, 0));
        builder.setNegativeButton(R.string.cancel, new DismissClickListener());

        AlertDialog dialog = builder.create();
        return dialog;
    }
}
