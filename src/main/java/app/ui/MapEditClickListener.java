/*
 * Handles a tap on a suggestion row in the map editor, in one of two modes fixed by the
 * constructor used. Mode 0 opens a browser search for the suggestion text. The engine comes from
 * ConnectionUtil, and a preference decides between web search and image search. Mode 1 strips the
 * cursor element's text out of the suggestion, adds what remains as a new text element, and shows
 * a toast. Both modes read the row position from the view holder at click time and print any
 * exception instead of letting it escape the click.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import app.mapedit.element.CursorElement;
import elrevo.gemmorg.MapEditActivity;
import elrevo.gemmorg.lite.R;
import androidx.recyclerview.widget.RecyclerView;
import app.html.ConnectionUtil;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.internal.Intrinsics;

public final class MapEditClickListener implements View.OnClickListener {
    public final int mode;
    public final SuggestionAdapter adapterHolder;
    public final SuggestionViewHolder positionProvider;

    /**
     * The argument order alone selects the mode: holder first gives mode 1, which adds the
     * suggestion as a branch.
     */
    public MapEditClickListener(SuggestionViewHolder holder, SuggestionAdapter adapter) {
        this.mode = 1;
        this.positionProvider = holder;
        this.adapterHolder = adapter;
    }

    /**
     * Adapter first gives mode 0, which runs the web search.
     */
    public MapEditClickListener(SuggestionAdapter adapter, SuggestionViewHolder holder) {
        this.mode = 0;
        this.adapterHolder = adapter;
        this.positionProvider = holder;
    }

    @Override
    public final void onClick(View view) {
        String url;
        switch (this.mode) {
            case 0:
                try {
                    SuggestionAdapter adapter = this.adapterHolder;
                    RecyclerView.ViewHolder holder = this.positionProvider;

                    MapEditActivity mapEditActivity = this.adapterHolder.getActivity();
                    // Reads the "<package>_preferences" file, the same file that PreferenceManager
                    // uses for its default shared preferences.
                    SharedPreferences preference =
                            mapEditActivity.getSharedPreferences(
                                    mapEditActivity.getPackageName() + "_preferences",
                                    Context.MODE_PRIVATE);
                    boolean imageView = preference.getBoolean(
                            "pref_set_image_search_as_default_in_suggestion",
                            false);

                    // Ordinals 0 to 3 each map to a URL template. Any other ordinal throws, the
                    // catch below takes it, and the tap does nothing.
                    switch (ConnectionUtil.getSearchEngine(mapEditActivity).ordinal()) {
                        case 0: {
                            url = "https://www.google.com/search?q=%s";
                            if (imageView)
                                url = "https://www.google.com/search?q=%s&tbm=isch";
                            break;
                        }
                        case 1: {
                            url = "https://www.bing.com/search?q=%s";
                            if (imageView)
                                url = "https://www.bing.com/images/search?q=%s";
                            break;
                        }
                        case 2: {
                            url = "https://search.yahoo.com/search?p=%s";
                            if (imageView)
                                url = "https://images.search.yahoo.com/search/images?p=%s";
                            break;
                        }
                        case 3: {
                            url = "https://www.google.com/search?q=%s+site:wikipedia.org";
                            if (imageView)
                                url = "https://www.google.com/search?q=%s+site:wikipedia.org&tbm=isch";
                            break;
                        }
                        default: throw new NoWhenBranchMatchedException();
                    }

                    Object[] args = new Object[1];
                    // If the row has no position, get(-1) throws and the catch below ends the
                    // click.
                    int pos = holder.getAdapterPosition();
                    String text = adapter.getItems().get(pos).text;
                    // Encodes with UTF-8 so that spaces and symbols survive in the query. For
                    // example, "red apple" becomes "red+apple", filling %s in the chosen template.
                    args[0] = URLEncoder.encode(text, "utf-8");

                    String formatted = String.format(url, Arrays.copyOf(args, args.length));
                    Intent browserIntent =
                            new Intent(Intent.ACTION_VIEW, Uri.parse(formatted));
                    browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mapEditActivity.startActivity(browserIntent);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            default:
                try {
                    MapEditActivity mapEditActivity = this.adapterHolder.getActivity();
                    RecyclerView.ViewHolder holder = this.positionProvider;
                    SuggestionAdapter adapter = this.adapterHolder;

                    int pos = holder.getAdapterPosition();
                    CursorElement cursorElement = mapEditActivity.getMap().getCursorElement();
                    String text = adapter.getItems().get(pos).text;
                    String cursorText = cursorElement.getText();
                    Locale def = Locale.getDefault();
                    Intrinsics.checkNotNullExpressionValue(def, "getDefault(...)");

                    // The cursor text is lowercased with the default locale, but the suggestion is
                    // not. Matching is therefore case-sensitive against the lowercased cursor
                    // text.
                    String lowercase = cursorText.toLowerCase(def);
                    Intrinsics.checkNotNullExpressionValue(lowercase, "toLowerCase(...)");

                    // Quotes are stripped before matching and added back below only if the result
                    // still has a space.
                    String _text = text.replace("\"", "");
                    // the cursor text is matched literally
                    String pattern = Pattern.quote(lowercase) + "\\s";
                    Intrinsics.checkNotNullParameter(pattern, "pattern");
                    Pattern compile = Pattern.compile(pattern);
                    Intrinsics.checkNotNullExpressionValue(compile, "compile(...)");
                    Matcher matcher = compile.matcher(_text);
                    // The first pass removes the cursor text when a whitespace follows it. With
                    // cursor "Apple" and suggestion "apple tart recipe", the result is "tart
                    // recipe".
                    String replaceAll = matcher.replaceAll("");
                    Intrinsics.checkNotNullExpressionValue(replaceAll, "replaceAll(...)");

                    pattern = "\\s" + Pattern.quote(lowercase);
                    Intrinsics.checkNotNullParameter(pattern, "pattern");
                    compile = Pattern.compile(pattern);
                    Intrinsics.checkNotNullExpressionValue(compile, "compile(...)");
                    // The second pass removes the cursor text when a whitespace precedes it. With
                    // cursor "apple" and suggestion "green apple", the result is "green".
                    String s = compile.matcher(replaceAll).replaceAll("");
                    Intrinsics.checkNotNullExpressionValue(s, "replaceAll(...)");
                    // A multi-word remainder is re-quoted and a single word is left bare. Tracing
                    // "\"apple tart recipe\"" with cursor "apple" gives apple tart recipe, then
                    // tart recipe, then "\"tart recipe\"".
                    if (s.contains(" ")) {
                        s = "\"" + s + "\"";
                    }

                    mapEditActivity.addTextElement(s, null, true);
                    Toast.makeText(mapEditActivity, R.string.branch_added, Toast.LENGTH_SHORT)
                            .show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
        }
    }
}
