/*
 * Takes an index into items and splits that entry on an ASCII comma, an ideographic comma or a
 * fullwidth comma. When two or more pieces remain after trailing empty pieces are dropped, each
 * piece is added as an element under the Branch held in result, and the method returns true. An
 * entry that starts with a double quote is kept whole and returns false. So is any entry that
 * yields a single piece.
 */
package app.ui;

import app.branch.Branch;
import editing.ElementEditor;
import listutil.EmptyLists;
import listutil.ListUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.ListIterator;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;
import kotlin.text.Regex;

public final class MapTagPredicate implements Function1 {
    public final TextEntryDialog owner;
    public final ArrayList items;
    public final Ref.ObjectRef result;

    public MapTagPredicate(TextEntryDialog dialog, ArrayList items, Ref.ObjectRef result) {
        this.owner = dialog;
        this.items = items;
        this.result = result;
    }

    @Override
    public final Object invoke(Object o) {
        int index = (Integer) o;
        String text = (String) this.items.get(index);
        Branch rootBranch =
                (Branch) this.result.element;

        boolean shouldReparse = false;
        // A leading double quote marks the entry as one literal item, so it is never split.
        if (text.charAt(0) != '"') {
            // Kotlin's split with limit 0 keeps trailing empty strings. For example, "a,b," yields
            // ["a","b",""], which the block below trims to ["a","b"].
            List reparse = new Regex("[,\u3001\uff0c]").split(text, 0);
            Collection pieces;
            // drop the trailing empty pieces
            trimTrailing: {
                if (!reparse.isEmpty()) {
                    ListIterator reparseListIter = reparse.listIterator(reparse.size());
                    while (reparseListIter.hasPrevious()) {
                        String last = (String) reparseListIter.previous();
                        if (last.length() != 0) {
                            // After previous(), nextIndex() is the index of the last non-empty
                            // piece, so take keeps everything up to and including it.
                            pieces = ListUtils.take(reparseListIter.nextIndex() + 1, reparse);
                            break trimTrailing;
                        }
                    }
                }
                pieces = EmptyLists.INSTANCE;
            }

            String[] piecesArray = (String[]) pieces.toArray(new String[0]);

            int splitResultLength = piecesArray.length;
            // For example, "a,b" gives 2 pieces, each is added, and the method returns true. "a"
            // gives 1 piece, so nothing is added and the method returns false.
            if (splitResultLength != 0 && splitResultLength != 1) {
                for (String piece : piecesArray) {
                    ElementEditor.addElement(rootBranch, piece, 2);
                }
                shouldReparse = true;
            }
        }

        return shouldReparse;
    }
}
