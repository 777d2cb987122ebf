/*
 * Copies the suggestion window's current text to the clipboard on a long press and confirms it
 * with a short toast; the press is reported as handled only when text was actually copied.
 */
package elrevo.gemmorg.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

import elrevo.gemmorg.lite.R;

/**
 * Long press on the suggestion window's text copies the shown text to the clipboard.
 */
public final class TextLongClickListener implements View.OnLongClickListener {
    public final SuggestInfoWindow window;
    public final Context context;

    public TextLongClickListener(SuggestInfoWindow window, Context context) {
        this.window = window;
        this.context = context;
    }

    @Override
    public boolean onLongClick(View view) {
        CharSequence text = window.getTextView().getText();
        // A null or empty text leaves nothing to copy, so false leaves the long press unconsumed.
        if (text == null || text.length() == 0) {
            return false;
        }
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // getSystemService can return null; without a clipboard the press also stays unconsumed.
        if (clipboard == null) {
            return false;
        }
        clipboard.setPrimaryClip(ClipData.newPlainText("text", text.toString()));
        Toast.makeText(context, R.string.text_copied, Toast.LENGTH_SHORT).show();
        return true;
    }
}
