/*
 * Builds an AlertDialog whose grid shows one square swatch bitmap for each entry in colorList, in
 * list order. loadColors runs before the swatches are drawn, and getColorList throws if colorList
 * is still unset at that point. Swatch size comes from the smaller screen side in dp. Item clicks
 * go to a ListItemClickListener of kind 0 that holds this fragment.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.widget.GridView;

import elrevo.gemmorg.map.Map;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog showing a grid of color swatches
 */
public class ColorPickerDialogFragment extends BaseDialogFragment {

    /**
     * Created on the first getMap call and cached afterwards.
     */
    public final Lazy mapLazy = LazyKt.lazy(new MapEditAction(this, 0));

    public Function0 loadColors = new MapEditAction(this, 2);

    public Function0 colorsSupplier = new MapEditAction(this, 1);

    public int colorIndex;

    public List colorList;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this.getActivity());
        View dialogView = this.requireActivity().getLayoutInflater().inflate(elrevo.gemmorg.lite.R.layout.color_dialog, null);
        dialogBuilder.setView(dialogView);
        ArrayList colors = new ArrayList();

        // Must run before the loop below reads getColorList, which throws while colorList is null.
        this.loadColors.invoke();

        Display display = this.requireActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        float density = this.getResources().getDisplayMetrics().density;
        // Pixels divided by density give the screen size in dp.
        float height = dm.heightPixels / density;
        float width = dm.widthPixels / density;
        // Side length is one sixth of the smaller screen side, halved, then converted from dp back
        // to pixels. For example, a 360 dp width gives 360 / 6 × 0.5 = 30 dp, which is 60 px at
        // density 2.
        int elSize = (int)TypedValue.applyDimension(1, Math.min(width, height) / 6.0f * 0.5f, this.getMap().getResources().getDisplayMetrics());
        for(Object color: this.getColorList()) {
            int colorValue = ((Number)color).intValue();
            Bitmap bitmap = Bitmap.createBitmap(elSize, elSize, Bitmap.Config.ARGB_8888);
            Intrinsics.checkNotNullExpressionValue(bitmap, "createBitmap(...)");
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(colorValue);
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1f);
            paint.setColor(-3355444);
            // The outline stops at elSize - 1 so its right and bottom edges stay inside the
            // bitmap.
            canvas.drawRect(0f, 0f, elSize - 1, elSize - 1, paint);
            colors.add(bitmap);
        }

        ColorArrayAdapter adapter = new ColorArrayAdapter(this.requireActivity().getApplicationContext(), colors);
        GridView gridView = (GridView) dialogView.findViewById(elrevo.gemmorg.lite.R.id.recyclerView);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new ListItemClickListener(0, this));
        AlertDialog dialog = dialogBuilder.create();
        Intrinsics.checkNotNullExpressionValue(dialog, "create(...)");
        return dialog;
    }

    /**
     * Throws UninitializedPropertyAccessException instead of returning null when colorList was
     * never assigned.
     */
    public final List getColorList() {
        List list = this.colorList;
        if (list == null) {
            Intrinsics.throwUninitializedPropertyAccessException("colorList");
        }
        return list;
    }

    /**
     * The null check throws if the lazy value resolved to null.
     */
    public final Map getMap() {
        Object value = this.mapLazy.getValue();
        Intrinsics.checkNotNullExpressionValue(value, "getValue(...)");
        return (Map) value;
    }
}
