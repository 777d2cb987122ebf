/*
 * Supplies colours from one fixed palette of 18 ARGB ints. takeRandomColor deals them from a
 * shared static pool without repeats until the pool empties, then refills and reshuffles it.
 * pickRandomEveryThirdColor and randomIndex pick among every third palette position instead.
 * formatHexColor turns a colour into a six-digit hex string without alpha.
 */
package app.html;

import kotlin.collections.CollectionsKt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class ColorUtil {
    /**
     * Shared by all callers of takeRandomColor; holds the colours still left in the current
     * shuffled round.
     */
    public static final ArrayList<Integer> recentColors = new ArrayList<>();

    /**
     * Position matters: the every-third pickers choose by index, so inserting or removing an entry
     * changes which colours they can return. A new list is built on each call.
     */
    public static List<Integer> getPaletteColors() {
        List<Integer> colorValues = new ArrayList<>();
        colorValues.add(-7547408);
        colorValues.add(-13388315);
        colorValues.add(-16737844);
        colorValues.add(-2838043);
        colorValues.add(-5609780);
        colorValues.add(-6736948);
        colorValues.add(-3277007);
        colorValues.add(-6697984);
        colorValues.add(-6697984);
        colorValues.add(-9065);
        colorValues.add(-17613);
        colorValues.add(-30720);
        colorValues.add(-22103);
        colorValues.add(-48060);
        colorValues.add(-3407872);
        colorValues.add(-2236963);
        colorValues.add(-5592406);
        colorValues.add(-7829368);
        return CollectionsKt.toList(colorValues);
    }

    public static int takeRandomColor() {
        ArrayList<Integer> pool = recentColors;
        if (pool.size() == 0) {
            CollectionsKt.addAll(pool, CollectionsKt.toMutableList(getPaletteColors()));
            Collections.shuffle(pool);
        }
        // Takes from the end, and remove receives an int index here, not an Integer value. After a
        // refill, the next 18 calls drain the pool and the 19th refills and reshuffles it.
        int pickedColor = ((Number) CollectionsKt.last(pool)).intValue();
        pool.remove(CollectionsKt.getLastIndex(pool));
        return pickedColor;
    }

    public static int pickRandomEveryThirdColor() {
        int index = 0;
        Iterable<Integer> paletteColors = getPaletteColors();
        ArrayList thirdColors = new ArrayList<>();
        for (Object element : paletteColors) {
            // Reached only if the counter overflows past Integer.MAX_VALUE.
            if (index < 0) {
                CollectionsKt.throwIndexOverflow();
                throw null;
            }
            int color = ((Number) element).intValue();
            // Keeps positions 2, 5, 8, 11, 14 and 17, six colours in all; shuffling and then
            // taking the first makes each equally likely.
            if (index % 3 == 2) {
                thirdColors.add(element);
            }
            index++;
        }
        List shuffledThirdColors = CollectionsKt.toMutableList(thirdColors);
        Collections.shuffle(shuffledThirdColors);
        return ((Number) CollectionsKt.first(shuffledThirdColors)).intValue();
    }

    /**
     * A random palette index among those pickRandomEveryThirdColor draws from (2, 5, 8, 11, 14,
     * 17); the colour is getPaletteColors().get(index).
     */
    public static int randomIndex() {
        int thirds = getPaletteColors().size() / 3;
        return 3 * new java.util.Random().nextInt(thirds) + 2;
    }

    /** Same as takeRandomColor() */
    public static int randomColor() {
        return takeRandomColor();
    }

    /** Same as getPaletteColors() */
    public static List<Integer> getColors() {
        return getPaletteColors();
    }

    public static List<Integer> defaultColors() {
        return getPaletteColors();
    }

    /** Same as formatHexColor(colorValue) */
    public static String toHex(int colorValue) {
        return formatHexColor(colorValue);
    }

    public static String formatHexColor(int colorValue) {
        // Masking to 24 bits drops the alpha byte, so -1 gives #FFFFFF.
        return String.format("#%06X", colorValue & 0xFFFFFF);
    }
}
