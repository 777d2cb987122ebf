/*
 * Click listener that opens the limitations page of its FullVersionDialog.
 */
package app.ui;

import android.view.View;

public final class DelegatingClickListener implements View.OnClickListener {
    public final int index;
    public final FullVersionDialog owner;

    public DelegatingClickListener(FullVersionDialog fullVersionDialog, int i) {
        this.index = i;
        this.owner = fullVersionDialog;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Every index, including values outside 0 to 2, leads to openLimitationsPage, so the index
        // does not change what a click does.
        switch (this.index) {
            case 0:
                this.owner.openLimitationsPage();
                break;
            case 1:
                this.owner.openLimitationsPage();
                break;
            case 2:
                this.owner.openLimitationsPage();
                break;
            default:
                this.owner.openLimitationsPage();
                break;
        }
    }
}
