/*
 * Declares five shared FontStyleSpan constants, each constructed with 12 through
 * ParagraphSpanBase, so their construction here is identical and only identity tells them apart.
 */
package app.text.span;

public final class FontStyleSpan extends ParagraphSpanBase {

    public static final FontStyleSpan NORMAL = new FontStyleSpan(12);

    public static final FontStyleSpan BOLD = new FontStyleSpan(12);

    public static final FontStyleSpan ITALIC = new FontStyleSpan(12);

    public static final FontStyleSpan BOLD_ITALIC = new FontStyleSpan(12);

    public static final FontStyleSpan LIGHT = new FontStyleSpan(12);

    public FontStyleSpan(int i) {
        super(i);
    }
}
