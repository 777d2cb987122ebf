/*
 * Supplies a TagSelectDialog with lazily computed content: variant 0 inflates its list layout, and
 * any other variant reads the "textList" strings from the fragment arguments.
 */
package app.ui;

import elrevo.gemmorg.lite.R;

import kotlin.jvm.functions.Function0;

import java.util.ArrayList;

public final class DialogContentProvider implements Function0 {
    public final int variant;
    public final TagSelectDialog dialog;

    public DialogContentProvider(TagSelectDialog tagSelectDialog, int variant) {
        this.variant = variant;
        this.dialog = tagSelectDialog;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch (this.variant) {
            case 0:
                // Inflated with no parent, so the root's own layout parameters are not applied
                // until it is attached.
                return this.dialog.requireActivity().getLayoutInflater().inflate(R.layout.default_list_dialog, null);
            default:
                BaseDialogFragment fragment = this.dialog;
                ArrayList<String> textList;
                // requireArguments throws when the fragment has no arguments; that and any other
                // exception give an empty list. A missing key is not an exception and yields null.
                try {
                    textList = fragment.requireArguments().getStringArrayList("textList");
                } catch (Exception e) {
                    e.printStackTrace();
                    textList = new ArrayList<>();
                }
                return textList;
        }
    }
}
