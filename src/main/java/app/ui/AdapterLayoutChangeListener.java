package app.ui;

import android.view.View;

/**
 * Kind 0 (target a MapListAdapter): once the list has been laid out, the adapter fades its tiles
 * in again (the app role of LayoutChangeListener case 0).
 */
public final class AdapterLayoutChangeListener implements View.OnLayoutChangeListener {
    public final int kind;
    public final Object target;

    public AdapterLayoutChangeListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Every layout change clears skipAnimation, not only the first; kind is not checked, so target
     * must be a MapListAdapter or the cast throws.
     */
    @Override // android.view.View.OnLayoutChangeListener
    public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        ((MapListAdapter) this.target).skipAnimation = false;
    }
}
