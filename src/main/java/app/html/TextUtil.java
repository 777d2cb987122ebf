/*
 * Static text helpers for map text and markup. They cover XML and quote escaping, conversion
 * between characters and CDATA-wrapped hex references using ConnectionUtil's patterns, line
 * wrapping by width with a 16-pixel Paint, and splitting search text into words and quoted
 * phrases. No state is kept beyond the two constant fields.
 */
package app.html;

import android.graphics.Paint;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;
import kotlin.text.Regex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TextUtil {
    /**
     * Characters after which wrapText may end a line once the current word is wider than 256.
     */
    public static final List<Character> breakChars = CollectionsKt.listOf(' ', '.', '、', '。', '-', '=', ':', ';', '?', '？', '"', '」');
    /**
     * Matches text that starts and ends with a double quote. Group 1 is everything between, inner
     * quotes included, because .* is greedy.
     */
    public static final Pattern quotedPattern = Pattern.compile("^\"(.*)\"$");
    
    public static String decodeUnicodeEscapes(String text) {
        // Each match's first group is read as a hexadecimal code point and replaced by that
        // character, so a group of "e9" gives "é". A code point above FFFF becomes a surrogate
        // pair.
        Matcher matcher = ConnectionUtil.CDATA_CHAR_REF_PATTERN.matcher(text);
        StringBuffer result = new StringBuffer();
        try {
            while (matcher.find()) {
                String hexString = matcher.group(1);
                int decimalValue = Integer.parseInt(hexString, 16);
                char[] decodedChars = Character.toChars(decimalValue);
                Intrinsics.checkNotNullExpressionValue(decodedChars, "toChars(...)");
                String decoded = new String(decodedChars);
                Object[] args = new Object[]{decoded};
                // Formatting through "%s" yields the same string; it is quoted for
                // appendReplacement, so a decoded "$" or "\" stays a plain character.
                matcher.appendReplacement(result, Matcher.quoteReplacement(String.format("%s", Arrays.copyOf(args, 1))));
            }
            // appendTail adds the text after the last match. With no match at all, that is the
            // whole input.
            if (matcher.hitEnd()) { matcher.appendTail(result); }
            if (result.length() == 0) result = new StringBuffer(text);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        String str = result.toString();
        Intrinsics.checkNotNullExpressionValue(str, "toString(...)");
        return str;
    }
    
    /**
     * Each specialChars match becomes a CDATA-wrapped hex character reference, e.g. "é" becomes
     * "<![CDATA[&#xe9]]>".
     */
    public static String encodeNonAscii(String str) {
        Intrinsics.checkNotNullParameter(str, "str");
        // The replacement holds no "$" or backslash, so it needs no quoteReplacement. If a match
        // is a surrogate pair, codePointAt yields its single code point.
        Matcher matcher = ConnectionUtil.UNSUPPORTED_CHAR_PATTERN.matcher(str);
        StringBuffer result = new StringBuffer();
        try {
            while (matcher.find()) {
                String esc = "<![CDATA[&#x%x]]>";
                Object[] args = new Object[] { Integer.valueOf(Character.codePointAt(matcher.group(), 0)) };
                matcher.appendReplacement(result, String.format(esc, Arrays.copyOf(args, args.length)));
            }
            if (matcher.hitEnd()) {
                matcher.appendTail(result);
            }
            if (result.length() == 0) {
                result = new StringBuffer(str);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        String s = result.toString();
        Intrinsics.checkNotNullExpressionValue(s, "toString(...)");
        return s;
    }
    
    /**
     * Only text that starts and ends with a quote changes: inner quotes become &quot; and the
     * outer pair is kept.
     */
    public static String quoteAttribute(String text) {
        Intrinsics.checkNotNullParameter(text, "text");
        Matcher matcher = quotedPattern.matcher(text);
        // For example, "say "hi"" becomes "say &quot;hi&quot;". Text lacking either outer quote is
        // returned as it is.
        if (matcher.find()) {
            String clean = matcher.group(1);
            Intrinsics.checkNotNullExpressionValue(clean, "group(...)");
            String escaped = clean.replace("\"", "&quot;");
            Object[] args = new Object[] { escaped };
            text = String.format("\"%s\"", Arrays.copyOf(args, args.length));
        }
        return text;
    }
    
    public static String escapeXml(String text) {
        Intrinsics.checkNotNullParameter(text, "text");
        StringBuilder result = new StringBuilder();
        // The text is copied into a list of UTF-16 chars, and each char is then escaped on its
        // own.
        IntRange indices = RangesKt.until(0, text.length());
        ArrayList chars = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(indices, 10));
        
        Iterator indexIterator = indices.iterator();
        while (indexIterator.hasNext()) {
            int index = (Integer) indexIterator.next();
            chars.add(Character.valueOf(text.charAt(index)));
        }
        
        Iterator charIterator = chars.iterator();
        
        while(charIterator.hasNext()) {
            char c = ((Character)charIterator.next()).charValue();
            switch(c) {
                case '\"': result.append("&quot;");
                break;
                case '&': result.append("&amp;");
                break;
                case '\'': result.append("&apos;");
                break;
                case '<': result.append("&lt;");
                break;
                case '>': result.append("&gt;");
                break;
                default:
                    // Any char above 126 becomes a decimal reference, so é gives &#233;. A
                    // character outside the BMP becomes two references, one per surrogate. Control
                    // characters below 32 pass through unchanged.
                    if ( c > 126) {
                        result.append("&#")
                              .append((int)c)
                              .append(";");
                    } else {
                        result.append(c);
                    }
            }
        }
        
        String escaped = result.toString();
        Intrinsics.checkNotNullExpressionValue(escaped, "toString(...)");
        return escaped;
    }
    
    public static String wrapText(String text) {
        Paint textPaint = new Paint();
        textPaint.setTextSize(16F);
        String lineText = "";
        String wordText = "";
        for (int i = 0; i < text.length(); i++) {
            char character = text.charAt(i);
            // This is the width of the current word before the character is added.
            float width = textPaint.measureText(wordText);
            // A break char ends the line once the word is wider than 256, and any character does
            // once it is wider than 320. The breaking character stays at the line's end, before
            // the newline, and the next word starts empty.
            if (breakChars.contains(character) && width > 256 || width > 320) {
                lineText += character + "\n";
                wordText = "";
            } else {
                wordText += character;
                lineText += character;
            }
        }
        return lineText;
    }
    
    public static String stripQuotesAndNewlines(String text) {
        Intrinsics.checkNotNullParameter(text, "text");
        // Trailing whitespace goes first, so a closing quote followed by a newline still counts as
        // last. Then one leading and one trailing quote are removed, then every newline left. So a
        // quoted "ab" followed by a newline gives ab.
        String trailingEmpty = Pattern.compile("\\s*$").matcher(text).replaceAll("");
        Intrinsics.checkNotNullExpressionValue(trailingEmpty, "replaceAll(...)");
        String leadingTrailingQuotes = Pattern.compile("^\"|\"$").matcher(trailingEmpty).replaceAll("");
        Intrinsics.checkNotNullExpressionValue(leadingTrailingQuotes, "replaceAll(...)");
        String newlines = Pattern.compile("\\n").matcher(leadingTrailingQuotes).replaceAll("");
        Intrinsics.checkNotNullExpressionValue(newlines, "replaceAll(...)");
        return newlines;
    }
    
    public static float measureTextWidth(String text) {
        Intrinsics.checkNotNullParameter(text, "text");
        // Same 16-pixel size as wrapText, so these widths compare directly with its 256 and 320
        // limits.
        Paint textPaint = new Paint();
        textPaint.setTextSize(16f);
        return textPaint.measureText(text);
    }
    
    public static String collapseWhitespace(String str) {
        // Replace each match with one space
        Intrinsics.checkNotNullParameter(str, "str");
        // The pattern is the one encodeNonAscii uses, so the characters that method wraps in CDATA
        // are each replaced here by a space.
        String s = ConnectionUtil.UNSUPPORTED_CHAR_PATTERN.matcher(str).replaceAll(" ");
        Intrinsics.checkNotNullExpressionValue(s, "replaceAll(...)");
        return s;
    }
    
    public static ArrayList<String> splitQuotedText(String quotedText) {
        // First split on quotes, then split the unquoted parts on whitespace;
        // quoted parts are kept whole and wrapped in quotes again.
        ArrayList<String> result = new ArrayList<>();
        try {
            // Splitting on quotes puts text outside quotes at even indexes and text inside them at
            // odd ones.
            List parts = new Regex("\"").split(quotedText, 0);
            // Drop trailing empty parts
            Collection keptParts = CollectionsKt.emptyList();
            if (!parts.isEmpty()) {
                ListIterator iterator = parts.listIterator(parts.size());
                while (iterator.hasPrevious()) {
                    if (((String)iterator.previous()).length() != 0) {
                        keptParts = CollectionsKt.take(parts, iterator.nextIndex() + 1);
                        break;
                    }
                }
            }
            String[] split = (String[])keptParts.toArray(new String[0]);
            // part2 is the text without quotes. startIndex advances by each part's length, so
            // every even part is cut from part2 at its own position.
            String part2 = quotedText.replace("\"", "");
            int startIndex = 0;
            String whitespace = "\\s";
            // For example, a b "c d" e gives [a, b, "c d", e]. An unclosed quote still quotes the
            // rest: a "b gives [a, "b"].
            for (int i = 0; i < split.length; i++) {
                if (i % 2 == 0) {
                    String subWord = part2.substring(startIndex, split[i].length() + startIndex);
                    Intrinsics.checkNotNullExpressionValue(subWord, "substring(...)");
                    // Splitting on single whitespace leaves empty strings between repeated spaces.
                    // The check below skips them.
                    List subList = new Regex(whitespace).split(subWord, 0);
                    Collection keptSubParts = CollectionsKt.emptyList();
                    if (!subList.isEmpty()) {
                        ListIterator iterator = subList.listIterator(subList.size());
                        while (iterator.hasPrevious()) {
                            if (((String)iterator.previous()).length() != 0) {
                                keptSubParts = CollectionsKt.take(subList, iterator.nextIndex() + 1);
                                break;
                            }
                        }
                    }
                    Object[] subSplit = keptSubParts.toArray(new String[0]);
                    
                    for (Object s1 : subSplit) {
                        if (!Intrinsics.areEqual((String)s1, "")) {
                            result.add((String) s1);
                        }
                    }
                } else {
                    if (!Intrinsics.areEqual(split[i], "")) {
                        result.add(String.format("\"%s\"", Arrays.copyOf(new Object[]{split[i]}, 1)));
                    }
                }
                startIndex += split[i].length();
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return result;
    }
    /**
     * Turns each "&quot;" back into a double quote.
     */
    public static String unescapeQuote(String text) {
        Intrinsics.checkNotNullParameter(text, "text");
        return text.replace("&quot;", "\"");
    }

    /**
     * The prefix the info window puts before an element's text to show its place among its
     * siblings, e.g. 3 gives "3. ".
     */
    public static String formatOrder(int order) {
        return order + ". ";
    }

    // The names other parts of the app call these helpers by.

    public static float measureLength(String text) {
        return measureTextWidth(text);
    }

    public static String escapeText(String text) {
        return quoteAttribute(text);
    }

    public static String normalize(String str) {
        return collapseWhitespace(str);
    }

    public static String formatText(String text) {
        return wrapText(text);
    }

    public static ArrayList<String> extractKeywords(String quotedText) {
        return splitQuotedText(quotedText);
    }
}
