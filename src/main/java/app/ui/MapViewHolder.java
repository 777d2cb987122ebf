/*
 * Holds one row of a RecyclerView of maps, looking up its image view, text view and menu button
 * once at construction so binding code can reuse them.
 */
package app.ui;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import elrevo.gemmorg.lite.R;
import elrevo.gemmorg.ui.RecyclerImageView;

import kotlin.jvm.internal.Intrinsics;
import androidx.recyclerview.widget.RecyclerView;

public final class MapViewHolder extends RecyclerView.ViewHolder {
    public final RecyclerImageView imageView;
    public final TextView textView;
    public final ImageButton menuButton;

    public MapViewHolder(View view) {
        super(view);
        // Each lookup fails at once with a NullPointerException if the row layout lacks the id,
        // and the casts require a RecyclerImageView and an ImageButton.
        View image = view.findViewById(R.id.imageView);
        Intrinsics.checkNotNullExpressionValue(image, "findViewById(...)");
        this.imageView = (RecyclerImageView) image;
        View text = view.findViewById(R.id.textView);
        Intrinsics.checkNotNullExpressionValue(text, "findViewById(...)");
        this.textView = (TextView) text;
        View button = view.findViewById(R.id.menuButton);
        Intrinsics.checkNotNullExpressionValue(button, "findViewById(...)");
        this.menuButton = (ImageButton) button;
    }
}
