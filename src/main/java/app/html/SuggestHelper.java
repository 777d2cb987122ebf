/*
 * Gathers search-query completions from a chosen engine and supplies geometry helpers for points,
 * angles, vectors and paths. getSuggestions cleans and URL-encodes the text, builds addresses with
 * buildUrl, and hands each to fetchSuggestions, which parses XML through parseXmlSuggestions or
 * JSON through parseBing, parseGossip or parseWikipedia; the merged lists are shuffled and
 * deduplicated. buildUrl and fetchSuggestions read the static engine field, which getSuggestions
 * sets first. The geometry methods build on normalizeAngle, angleBetween and distance, which
 * toLocalCoords combines.
 */
package app.html;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PointF;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Xml;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.mapedit.LayoutType;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

/** Utility methods. */
public abstract class SuggestHelper {

    /**
     * buildUrl and fetchSuggestions read this field, and getSuggestions overwrites it on each call
     * before building or fetching any address.
     */
    public static SuggestionEngine engine = SuggestionEngine.GOOGLE;
    /**
     * columnCount reloads this from preferences before choosing a column count.
     */
    public static LayoutType layoutType = LayoutType.QUILT;
    /** System property naming a base address that replaces the suggestion engines' hosts. */
    public static final String SUGGEST_BASE_PROPERTY = "gemmorg.suggest.base";

    /**
     * Brings an angle into [0, 2π] by adding 2π while it is negative, then taking the remainder by
     * 2π if it is larger; for example -π/2 becomes 3π/2 and 5π becomes π, while exactly 2π is
     * returned unchanged.
     */
    public static float normalizeAngle(float angle) {
        while (angle < 0) {
            angle = (float) (angle + Math.PI * 2);
        }
        return angle > Math.PI * 2 ? angle % ((float) Math.PI * 2) : angle;
    }

    /**
     * Direction from startPoint to endPoint by atan2, normalized into [0, 2π]; with Android's
     * downward y axis, a point straight below the start gives π/2.
     */
    public static float angleBetween(PointF startPoint, PointF endPoint) {
        Intrinsics.checkNotNullParameter(startPoint, "startPoint");
        Intrinsics.checkNotNullParameter(endPoint, "endPoint");
        return normalizeAngle((float) Math.atan2(endPoint.y - startPoint.y, endPoint.x - startPoint.x));
    }

    /**
     * Returns the smaller gap between the two angles, at most π, signed by the raw difference
     * angle1 - angle2: positive when it lies in (-2π, -π) or (0, π), negative otherwise. For
     * angle1 = 0.5 and angle2 = 0.2 the gap is 0.3 and the raw difference is in (0, π), so 0.3 is
     * returned; swapped, the result is -0.3.
     */
    public static float angleDifference(float angle1, float angle2) {
        float diff = Math.abs(normalizeAngle(angle1) - normalizeAngle(angle2));
        // A gap over half a turn is measured the other way round, so 3π/2 becomes π/2.
        if (diff > Math.PI) diff = (float) (Math.PI * 2 - diff);
        return (angle1 - angle2 > -(Math.PI * 2) && angle1 - angle2 < -Math.PI) ||
                        (angle1 - angle2 > 0 && angle1 - angle2 < Math.PI) ? diff : -diff;
    }

    /**
     * Return the number of grid columns for the screen width. If wide is true, then return one
     * more than normal.
     */
    public static int columnCount(Activity activity, boolean wide) {
        layoutType = loadLayoutType(activity);
        DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
        float density = displayMetrics.density;
        // About one column per 200 density-independent pixels of width, rounded; a 1080-pixel-wide
        // screen at density 2.75 is about 393 dp, giving round(1.96) = 2.
        int baseColumns = Math.round((displayMetrics.widthPixels / density) / 200);
        // At least two columns, even on very narrow screens.
        baseColumns = Math.max(baseColumns, 2);
        if (wide) {
            // Wide mode adds its column whatever the layout type is.
            return Math.max(baseColumns + 1, 2);
        }
        // Layout types at ordinals 1 to 3 get an extra column.
        int ordinal = layoutType.ordinal();
        if (ordinal == 1 || ordinal == 2 || ordinal == 3) {
            return baseColumns + 1;
        }
        return baseColumns;
    }

    /**
     * Maps the stored layout name from the default shared preferences to a LayoutType constant; a
     * missing value or a name that matches no constant falls back to QUILT.
     */
    public static LayoutType loadLayoutType(Activity activity) {
        SharedPreferences preferenceManager =
                PreferenceManager.getDefaultSharedPreferences(activity);
        String layoutTypeString =
                preferenceManager.getString("pref_recycler_view_layout", "QUILT");
        layoutTypeString = layoutTypeString != null ? layoutTypeString : "QUILT";

        try {
            return LayoutType.valueOf(layoutTypeString);
        } catch (IllegalArgumentException e) {
            return LayoutType.QUILT;
        }
    }

    /**
     * Downloads one response through MapFiles.openStream and parses it by the current engine:
     * GOOGLE as XML, BING, YAHOO and WIKIPEDIA as JSON. Returns null when openStream returns null;
     * JSON that fails to parse yields an empty list rather than null.
     */
    public static ArrayList fetchSuggestions(String url)
            throws IOException, XmlPullParserException {
        switch (engine) {
            case GOOGLE:
                InputStream inputStream = MapFiles.openStream(url);
                if (inputStream != null) {
                    ArrayList gSuggestions;
                    try {
                        XmlPullParser parser = Xml.newPullParser();
                        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                        parser.setInput(inputStream, "UTF-8");
                        // Moves to the root element before parseXmlSuggestions walks the rest of
                        // the document.
                        parser.nextTag();
                        gSuggestions = parseXmlSuggestions(parser);
                    } catch (Throwable e) {
                        // On any failure the stream is closed with the original throwable kept as
                        // primary, and that throwable is rethrown to the caller.
                        try {
                            throw e;
                        } finally {
                            CloseableKt.closeFinally(inputStream, e);
                        }
                    }
                    // On success the stream is closed here instead.
                    inputStream.close();
                    return gSuggestions;
                }
                return null;
            case BING:
            case YAHOO:
            case WIKIPEDIA:
                ArrayList suggestions = new ArrayList<>();
                InputStream stream = MapFiles.openStream(url);
                if (stream != null) {
                    BufferedReader reader =
                            new BufferedReader(new InputStreamReader(stream, "UTF-8"), 8);
                    StringBuilder builder = new StringBuilder();
                    String line;
                    // The loop appends the last line before checking it, so the text ends with
                    // "null\n". The JSON parsers below read only the first value and ignore
                    // anything after it.
                    // The reader, and with it the stream, is closed even when a read fails.
                    try {
                        do {
                            line = reader.readLine();
                            builder.append(line).append("\n");
                        } while ((line) != null);
                    } finally {
                        reader.close();
                    }
                    String result = builder.toString();
                    try {
                        switch (engine) {
                            case BING:
                                suggestions.addAll(parseBing(result));
                                break;
                            case YAHOO:
                                suggestions.addAll(parseGossip(result));
                                break;
                            case WIKIPEDIA:
                                suggestions.addAll(parseWikipedia(result));
                                break;
                            default:
                                break;
                        }
                        return suggestions;
                    } catch (JSONException e) {
                        return suggestions;
                    }
                }
        }
        return null;
    }

    /**
     * Queries the cleaned text and the text followed by a space, plus, when isShift is set, the
     * text followed by a space and each letter or digit. Returns null for null text, text
     * measuring over 640 with TextUtil.measureTextWidth, text that encodes to nothing, or when
     * either base fetch returns null; otherwise a shuffled list without duplicates.
     */
    public static List<String> getSuggestions(SuggestionEngine suggestionEngine, String text,
            boolean isShift) {
        Intrinsics.checkNotNullParameter(suggestionEngine, "engine");

        if (text != null && TextUtil.measureTextWidth(text) > 640) {
            return null;
        }
        // Set before any address is built, since buildUrl and fetchSuggestions read the static
        // field.
        engine = suggestionEngine;

        ArrayList suggestions = new ArrayList<>();
        if (text != null) {
            // Quotes, parentheses and pipes are removed, and the rest is URL-encoded, so each
            // space becomes "+". For example, "new york" becomes "new+york" and "c++" "c%2B%2B".
            String cleanText = Pattern.compile("[\"'()|]").matcher(text).replaceAll("");
            // Tabs and newlines become plain spaces, so they too encode as "+".
            cleanText = Pattern.compile("\\s").matcher(cleanText).replaceAll(" ");
            // Decodes HTML entities and drops tags, so "a&amp;b" becomes "a&b" before encoding.
            cleanText = Html.fromHtml(cleanText, 0).toString();
            try {
                cleanText = URLEncoder.encode(cleanText, "UTF-8");
            } catch (java.io.UnsupportedEncodingException e) {
                return null;
            }
            if (!Intrinsics.areEqual(cleanText, "")) {
                // Language from the default locale, which applyLocale may have replaced; BING
                // alone also gets the country, as in "en-US".
                String lang = Locale.getDefault().getLanguage();
                if (engine == SuggestionEngine.BING) {
                    String country = Locale.getDefault().getCountry();
                    if (!Intrinsics.areEqual(country, "")) {
                        lang = lang + "-" + country;
                    }
                }
                Intrinsics.checkNotNull(lang);
                String url1 = buildUrl(cleanText, lang);
                // The trailing "+" asks for completions of the query followed by a space, for
                // example "new+york+".
                String url2 = buildUrl(cleanText + "+", lang);
                try {
                    final ArrayList sugg1 = fetchSuggestions(url1);
                    // A null from either base fetch aborts the whole call with null, while null
                    // results in the isShift loop are simply skipped.
                    if (sugg1 == null) {
                        return null;
                    }
                    ArrayList sugg2 = fetchSuggestions(url2);
                    if (sugg2 == null) {
                        return null;
                    }
                    suggestions.addAll(sugg1);
                    suggestions.addAll(sugg2);

                    if (isShift) {
                        // Also query the text followed by each letter and digit.
                        String alphabetList = "abcdefghijklmnopqrstuvwxyz0123456789";
                        ArrayList<ArrayList> moreSuggestions = new ArrayList<>();
                        for (char c : alphabetList.toCharArray()) {
                            ArrayList addMore = fetchSuggestions(buildUrl(cleanText + "+" + c, lang));
                            if (addMore != null) {
                                moreSuggestions.add(addMore);
                            }
                        }
                        for (ArrayList addMore : moreSuggestions) {
                            suggestions.addAll(addMore);
                        }
                    }
                    // Seeded with the current nanosecond time, so the order differs between calls.
                    Collections.shuffle(suggestions, new Random(System.nanoTime()));
                } catch (NullPointerException | InterruptedIOException e) {
                    // Do nothing.
                } catch (Exception e) {
                    // Other failures, such as XML parse errors, are printed, and whatever was
                    // gathered so far is still returned, unshuffled.
                    e.printStackTrace();
                }
                // LinkedHashSet keeps the first occurrence of each entry in the shuffled order
                // before the copy into a list.
                return CollectionsKt.toList(new LinkedHashSet<>(suggestions));
            }
        }
        return null;
    }

    public static String buildUrl(String query, final String lang) {
        // Argument order depends on the engine: query then language for GOOGLE and BING, query
        // only for YAHOO, language then query for WIKIPEDIA.
        String url = switch (engine) {
            case GOOGLE, BING -> String.format(engine.urlTemplate, query, lang);
            case YAHOO -> String.format(engine.urlTemplate, query);
            case WIKIPEDIA -> String.format(engine.urlTemplate, lang, query);
        };
        // The system property SUGGEST_BASE_PROPERTY (for example "http://127.0.0.1:8080") replaces
        // the engine's scheme and host, keeping path and query; unset, the engine's own address.
        String base = System.getProperty(SUGGEST_BASE_PROPERTY);
        if (base != null && !base.isEmpty()) {
            int pathStart = url.indexOf('/', url.indexOf("://") + 3);
            url = base + url.substring(pathStart);
        }
        return url;
    }

    /**
     * Finds the vectors at the smallest and largest signed angle from startVector, positive on the
     * side its perpendicular (-y, x) points to, and stores them with the total spread in a
     * VectorRange. Fewer than two vectors give a fresh VectorRange with nothing set.
     */
    public static VectorRange computeArcBounds(ArrayList vectors, Vector startVector) {
        if (vectors.size() < 2) {
            return new VectorRange();
        }

        float originLength = startVector.length();
        Vector originUnit = new Vector(startVector.x / originLength, startVector.y / originLength);

        VectorRange result = new VectorRange();

        // Starting at π and -π, each bound is replaced by any vector whose angle lies strictly
        // beyond it.
        float minAngle = (float) Math.PI;
        float maxAngle = -(float) Math.PI;

        for (Object item : vectors) {
            Vector v = (Vector) item;
            float vLength = v.length();
            Vector vUnit = new Vector(v.x / vLength, v.y / vLength);

            Vector originPerp = new Vector(-originUnit.y, originUnit.x);
            // The dot product with the perpendicular equals the 2D cross product of originUnit and
            // vUnit; its sign tells which side of startVector v lies on.
            float crossProduct = originPerp.dot(vUnit);

            float angle;
            if (crossProduct > 0) {
                angle = originUnit.angleTo(v);
            } else if (crossProduct < 0) {
                angle = -originUnit.angleTo(v);
            } else {
                // Vectors collinear with startVector, pointing the same way or exactly opposite,
                // both count as angle 0.
                angle = 0;
            }

            if (angle < minAngle) {
                minAngle = angle;
                result.minVector = v;
            }

            if (angle > maxAngle) {
                maxAngle = angle;
                result.maxVector = v;
            }
        }

        // Sum of magnitudes: bounds at -0.4 and 0.6 give 1.0, and bounds at 0.2 and 0.6 give 0.8.
        result.angle = Math.abs(minAngle) + Math.abs(maxAngle);
        return result;
    }

    /** computeArcBounds under its other name. */
    public static VectorRange angleBetween(List vectors, Vector startVector) {
        // Copies the list so any List implementation can be passed.
        return computeArcBounds(new ArrayList(vectors), startVector);
    }

    /**
     * Adds the line "tag: msg" to the Crashlytics log; parseXmlSuggestions calls this for every
     * start tag. A missing Crashlytics instance surfaces as a NullPointerException.
     */
    public static void logToCrashlytics(String tag, String msg) {
        Intrinsics.checkNotNullParameter(msg, "msg");
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        if (crashlytics == null) {
            throw new NullPointerException("FirebaseCrashlytics component is not present.");
        }
        crashlytics.log(tag + ": " + msg);
    }

    /** logToCrashlytics under its other name. */
    public static void log(String tag, String msg) {
        logToCrashlytics(tag, msg);
    }

    /**
     * Euclidean distance; for (0, 0) and (3, 4) it returns 5.
     */
    public static float distance(PointF p0, PointF p1) {
        Intrinsics.checkNotNullParameter(p0, "p0");
        Intrinsics.checkNotNullParameter(p1, "p1");
        PointF src = p0;
        PointF dst = p1;
        return (float) Math.sqrt((float) Math.pow(dst.x - src.x, 2) + (float) Math.pow(dst.y - src.y, 2));
    }

    /**
     * Reads the Txt field of each entry in AS.Results[0].Suggests, in response order; a missing
     * key or wrong type throws JSONException, which fetchSuggestions turns into an empty list.
     */
    public static ArrayList parseBing(String response) throws JSONException {
        JSONObject jsonObject = new JSONObject(response);

        JSONArray results = jsonObject.getJSONObject("AS").getJSONArray("Results");
        JSONArray suggests = results.getJSONObject(0).getJSONArray("Suggests");

        List<JSONObject> suggestList = new ArrayList<>();
        for (int i : RangesKt.until(0, suggests.length())) {
            suggestList.add(suggests.getJSONObject(i));
        }
        List<String> bingSuggestions = new ArrayList<>();
        for (JSONObject jsonObj : suggestList) {
            bingSuggestions.add(jsonObj.getString("Txt"));
        }
        return (ArrayList) bingSuggestions;
    }

    /**
     * Collects the "*" field of each entry in query.allcategories, in response order.
     */
    public static ArrayList parseWikipedia(String response) throws JSONException {
        JSONObject jsonObject = new JSONObject(response);

        JSONObject queryJSONObj = jsonObject.getJSONObject("query");
        JSONArray allcategories = queryJSONObj.getJSONArray("allcategories");

        List<JSONObject> categoryList = new ArrayList<>();
        for (int i : RangesKt.until(0, allcategories.length())) {
            categoryList.add(allcategories.getJSONObject(i));
        }
        List<String> wikiSuggestions = new ArrayList<>();
        for (JSONObject category : categoryList) {
            wikiSuggestions.add(category.getString("*"));
        }
        return (ArrayList) wikiSuggestions;
    }

    /**
     * Collects the key field of each entry in gossip.results, in response order.
     */
    public static ArrayList parseGossip(String response) throws JSONException {
        JSONObject jsonObject = new JSONObject(response);

        JSONObject gossipJSONObj = jsonObject.getJSONObject("gossip");
        JSONArray results = gossipJSONObj.getJSONArray("results");

        List<JSONObject> resultList = new ArrayList<>();
        for (int i : RangesKt.until(0, results.length())) {
            resultList.add(results.getJSONObject(i));
        }
        List<String> gossipSuggestions = new ArrayList<>();
        for (JSONObject result : resultList) {
            gossipSuggestions.add(result.getString("key"));
        }
        return (ArrayList) gossipSuggestions;
    }

    /**
     * Samples sampleCount evenly spaced points along the path's first contour, shifts them by the
     * offsets and writes them as a closed SVG path. Spacing is length / (sampleCount - 1), so the
     * ends are included: a path of length 100 with sampleCount 5 is sampled at 0, 25, 50, 75 and
     * 100.
     */
    public static String samplePathToSvg(Path path, int offsetX, int offsetY, int sampleCount) {
        Intrinsics.checkNotNullParameter(path, "path");
        PointF[] samplePoints = new PointF[sampleCount];
        for (int i = 0; i < sampleCount; i++) {
            samplePoints[i] = new PointF();
        }
        PathMeasure measure = new PathMeasure(path, false);
        float pathLength = measure.getLength();
        float interval = pathLength / ((float) sampleCount - 1.0f);
        float distance = 0.0f;
        float[] coordinates = new float[2];
        for (int index = 0; index < sampleCount; index++) {
            measure.getPosTan(distance, coordinates, null);
            samplePoints[index] = new PointF(coordinates[0], coordinates[1]);
            distance += interval;
        }

        // Three points give "Mx0 y0 L x1 y1, x2 y2z": "L" precedes the second point, commas
        // separate later ones, "z" closes the path, and Locale.US keeps a dot as the decimal
        // separator.
        StringBuilder builder = new StringBuilder();
        builder.append("M");
        for (int i = 0; i < sampleCount; i++) {
            if (i == 1) {
                builder.append("L ");
            }
            builder.append(
                    String.format(Locale.US, "%f %f",
                            samplePoints[i].x - offsetX, samplePoints[i].y - offsetY));
            if (i == 0) {
                builder.append(" ");
            } else if (i < sampleCount - 1) {
                builder.append(", ");
            } else {
                builder.append("z");
            }
        }
        return builder.toString();
    }

    /**
     * Moves point by magnitude along angle in radians; from (0, 0) with angle 0 and magnitude 10
     * the result is (10, 0).
     */
    public static PointF offsetPoint(PointF point, float angle, float magnitude) {
        Intrinsics.checkNotNullParameter(point, "basePoint");
        return new PointF(
                point.x + magnitude * (float) Math.cos(angle),
                point.y + magnitude * (float) Math.sin(angle)
        );
    }

    /**
     * Walks the document and, inside each CompleteSuggestion element, collects the data attribute
     * of suggestion children. The inner loop ends at the first end tag it meets, which for an
     * empty suggestion element is that element's own end.
     */
    public static ArrayList parseXmlSuggestions(XmlPullParser parser)
            throws IOException, XmlPullParserException {
        ArrayList gSuggestions = new ArrayList<>();
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                String name = parser.getName();
                Intrinsics.checkNotNull(name);
                logToCrashlytics("Suggest", name);
                if (name.equals("CompleteSuggestion")) {
                    while (parser.next() != XmlPullParser.END_TAG) {
                        if (parser.getEventType() == XmlPullParser.START_TAG &&
                                Intrinsics.areEqual(parser.getName(), "suggestion")) {
                            String suggestion = parser.getAttributeValue(null, "data");
                            gSuggestions.add(suggestion);
                        }
                    }
                }
            }
        }
        return gSuggestions;
    }

    /**
     * Chooses English when pref_use_default_language is true, otherwise the stored
     * pref_default_language code (default "en"), makes it the JVM default locale and pushes it
     * into the context's resources; getSuggestions then takes its language from that default. Any
     * exception is printed and not rethrown.
     */
    public static void applyLocale(Context context) {
        try {
            SharedPreferences sharedPrefs =
                    PreferenceManager.getDefaultSharedPreferences(context);
            boolean useEnglish = sharedPrefs.getBoolean("pref_use_default_language", false);
            String storedLanguage = sharedPrefs.getString("pref_default_language", "en");
            Locale locale = useEnglish ? new Locale("en") : new Locale(storedLanguage);
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** applyLocale under its other name. */
    public static void applyScreenSettings(Context context) {
        applyLocale(context);
    }

    /**
     * Rotates the offset (widthBy2, heightBy2) by angle and adds it to originPoint, keeping its
     * length. With offsets (3, 4) and angle 0, origAngle is atan2(4, 3) and newDistance is 5, so
     * the result is originPoint plus (3, 4).
     */
    public static PointF offsetByVector(PointF originPoint, float angle, float widthBy2,
            float heightBy2) {
        Intrinsics.checkNotNullParameter(originPoint, "basePoint");
        float origAngle = (float) Math.atan2(heightBy2, widthBy2);
        float newAngle =  normalizeAngle(angle + origAngle);
        float newDistance = (float) Math.sqrt((float) Math.pow(widthBy2, 2) + (float) Math.pow(heightBy2, 2));

        PointF newPoint = new PointF(
                originPoint.x + (newDistance * (float) Math.cos(newAngle)),
                originPoint.y + (newDistance * (float) Math.sin(newAngle))
        );
        return newPoint;
    }

    /** toLocalCoords under its other name. */
    public static LocalPoint project(PointF point, PointF startPoint, PointF endPoint) {
        return toLocalCoords(point, startPoint, endPoint);
    }

    /**
     * Expresses point relative to the line from startPoint to endPoint: x along the line as a
     * fraction of its length, y as the offset across it.
     */
    public static LocalPoint toLocalCoords(
            PointF point, PointF startPoint, PointF endPoint) {
        Intrinsics.checkNotNullParameter(startPoint, "startPoint");
        Intrinsics.checkNotNullParameter(endPoint, "endPoint");
        float x0 = startPoint.x;
        float y0 = startPoint.y;
        float x = point.x;
        float y = point.y;

        float lineAngle = angleBetween(startPoint, endPoint);
        float lineDistance = distance(startPoint, endPoint);

        double dx = x - x0;
        double dy = y - y0;
        float pointDistance = (float) Math.sqrt((float) Math.pow(dx, 2) + (float) Math.pow(dy, 2));
        // The inner normalize maps atan2's result into [0, 2π] before the line's angle is
        // subtracted, and the outer one wraps a negative difference back into range.
        double relativeAngle = normalizeAngle(normalizeAngle((float) Math.atan2(dy, dx)) - lineAngle);

        // For the line from (0, 0) to (10, 0) and point (5, 3), lineAngle is 0 and pointDistance
        // is √34, so localX is 5 / 10 = 0.5 and localY is 3.
        float localX = (float) Math.cos(relativeAngle) * pointDistance / lineDistance;
        // localY is not divided by the line length, so unlike localX it stays in the original
        // units.
        float localY = pointDistance * (float) Math.sin(relativeAngle);

        LocalPoint localPoint = new LocalPoint(0);
        localPoint.x = localX;
        localPoint.y = localY;
        return localPoint;
    }
}
