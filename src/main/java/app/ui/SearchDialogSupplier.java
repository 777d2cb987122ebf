/*
 * Supplies one of two values for SearchDialogFragment, chosen by kind. Kind 0 inflates the
 * search_dialog layout. Any other kind gathers 18 localized chip labels and passes them to
 * j7.i_2.A. Both paths reach the fragment's activity through requireActivity, so the fragment must
 * be attached.
 */
package app.ui;

import java.util.HashMap;

import elrevo.gemmorg.lite.R;

import u7.Function0;

/**
 * Initialize search chips
 */
public final class SearchDialogSupplier implements Function0 {

    public final int kind;

    public final SearchDialogFragment owner;

    public SearchDialogSupplier(SearchDialogFragment searchDialogFragment, int kind) {
        this.kind = kind;
        owner = searchDialogFragment;
    }

    @Override
    public Object invoke() {
        SearchDialogFragment fragment = owner;

        Object value = switch (kind) {
            case 0 -> {
                HashMap hashMap = SearchDialogFragment.checkedChips;
                // Inflated with a null parent, so the view is not attached to anything here.
                yield fragment.requireActivity().getLayoutInflater().inflate(R.layout.search_dialog, null);
            }
            default -> {
                HashMap hashMap = SearchDialogFragment.checkedChips;
                // The labels come from string resources and follow the current locale. These same
                // strings are the keys of checkedChips, as the chip_or lookup in
                // MapActionClickListener shows.
                String[] elements = {fragment.requireActivity().getString(R.string.chip_who),
                        fragment.requireActivity().getString(R.string.chip_what),
                        fragment.requireActivity().getString(R.string.chip_where),
                        fragment.requireActivity().getString(R.string.chip_when),
                        fragment.requireActivity().getString(R.string.chip_why),
                        fragment.requireActivity().getString(R.string.chip_how),
                        fragment.requireActivity().getString(R.string.chip_what_is),
                        fragment.requireActivity().getString(R.string.chip_how_to),
                        fragment.requireActivity().getString(R.string.chip_how_much),
                        fragment.requireActivity().getString(R.string.chip_how_many),
                        fragment.requireActivity().getString(R.string.chip_point),
                        fragment.requireActivity().getString(R.string.chip_reason),
                        fragment.requireActivity().getString(R.string.chip_example),
                        fragment.requireActivity().getString(R.string.chip_or),
                        fragment.requireActivity().getString(R.string.chip_allintext),
                        fragment.requireActivity().getString(R.string.chip_allintitle),
                        fragment.requireActivity().getString(R.string.chip_allinurl),
                        fragment.requireActivity().getString(R.string.chip_define)};

                yield j7.i_2.A(elements);
            }
        };

        return value;
    }
}
