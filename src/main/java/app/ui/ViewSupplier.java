/*
 * Lazy view supplier for a TextWindowLayout. Kind 0 inflates the info window layout into the
 * layout itself and returns the result. Kind 1 returns the text view found in the view from
 * getMView, and any other kind returns the image view found there.
 */
package app.ui;

import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import elrevo.gemmorg.lite.R;

import kotlin.jvm.functions.Function0;

public final class ViewSupplier implements Function0 {
    public final int kind;
    public final TextWindowLayout host;

    public ViewSupplier(TextWindowLayout textWindowLayout, int i) {
        this.kind = i;
        this.host = textWindowLayout;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch (kind) {
            case 0:
                TextWindowLayout layout = this.host;
                LayoutInflater inflater = LayoutInflater.from(layout.getContext());
                TextWindowLayout parent = this.host;
                // With attachToRoot true, inflate returns the parent rather than the inflated
                // root, so this hands back the TextWindowLayout itself.
                return inflater.inflate(R.layout.info_window, parent, true);
            case 1:
                TextWindowLayout textLayout = this.host;
                return (TextView) textLayout.getMView().findViewById(R.id.jsoupTextView);
            default:
                TextWindowLayout imageLayout = this.host;
                return (ImageView) imageLayout.getMView().findViewById(R.id.imageView);
        }
    }
}
