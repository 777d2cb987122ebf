/*
 * Window size modes read by ordinal in BaseDialogFragment.onStart, so their order matters.
 */
package app.ui;

public enum DialogSize {
    NONE,
    FULL,
    HORIZONTAL,
    VERTICAL
}
