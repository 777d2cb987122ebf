/*
 * Static helpers for the map editor's web and image features: address rewriting, page fetching
 * with Jsoup, a one-page PDF export of the rendered map, bitmap shadowing and stepwise scaling.
 * The page and image entry points log a Crashlytics breadcrumb, start a coroutine on the IO
 * dispatcher and return at once. setBranchImage and finishSummary apply results to the map, mark
 * it modified and redraw it. The last group of methods only forwards to the helpers under other
 * names.
 */
package app.html;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import app.branch.Branch;
import app.element.Element;
import app.ui.ProgressDialogFragment;
import app.ui.SuggestCoroutineKt;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import image.ImageElement;

import elrevo.gemmorg.map.Map;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.internal.Intrinsics;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.Job;

import org.jsoup.Connection;
import org.jsoup.Jsoup;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

public final class HtmlUtil {
    
    /**
     * Rewrites two kinds of address and returns any other unchanged. A news-article address whose
     * path has no dot gets ".html" appended. A mobile Wikipedia address has every ".m." replaced
     * by ".", path included, so a host starting "en.m." becomes "en.".
     */
    public static final String normalizeUrl(String url) {
        if (Pattern.compile("https://newsstand.google.com/articles/[^\\.]*").matcher(url).matches()) {
            return url.concat(".html");
        } else if (Pattern.compile("https://[a-z]*\\.m\\.wikipedia\\.org/.*").matcher(url).matches()) {
            String wkURL = url;
            String wkText = "\\.m\\.";
            wkURL = Pattern.compile(wkText).matcher(wkURL).replaceAll(".");
            return wkURL;
        } else {
            return url;
        }
    }
    
    /**
     * Writes a one-page PDF that embeds the map as a single JPEG image, sized to the bitmap in
     * points; returns null when the map cannot be rendered or the file cannot be written.
     */
    public static final File createPdf(Map map) {
        // The PDF goes to the cache directory, named after the root's single-line text plus ".pdf"
        // after sanitizeFilename. An existing file of that name is truncated by the first write
        // below.
        File destination = new File(map.getContext().getCacheDir(), MapFiles.sanitizeFilename(map.getRoot().getSingleLineText().concat(".pdf")));
        // Rendered at factor 4.0. A null bitmap ends the export before any file is written.
        Bitmap pdfImage = map.getGraphicModule().renderBitmap(4.0F);
        if (pdfImage == null) {
            return null;
        } else {
            File tempFile = null;
            try {
                // The JPEG is staged in a temporary cache file at quality 95. Its byte count later
                // becomes the value of object 9.
                tempFile = File.createTempFile("GeMMorgTempFile", null, map.getContext().getCacheDir());
                if (tempFile == null) {
                    return null;
                }
                try (FileOutputStream out = new FileOutputStream(tempFile)) {
                    pdfImage.compress(Bitmap.CompressFormat.JPEG, 95, out);
                }
            } catch (Exception e1) {
                e1.printStackTrace();
                return null;
            }

            // Parts 0-8 go before the JPEG data, parts 9-17 after it
            String[] pdfStream = new String[18];
            pdfStream[0] = "%PDF-1.3 \n1 0 obj\n<<\n/Pages 2 0 R\n/Type /Catalog\n>>\nendobj\n2 0 obj\n<<\n/Type /Pages\n/Kids [ 3 0 R ]\n/Count 1\n>>\nendobj\n3 0 obj\n<<\n/Type /Page\n/Parent 2 0 R\n/Resources <<\n/XObject << /Im0 8 0 R >>\n/ProcSet 6 0 R >>\n";

            int imageWidth = pdfImage.getWidth();
            int imageHeight = pdfImage.getHeight();
            Date currentDT = new Date();
            SimpleDateFormat sdFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            String dateFormat = sdFormat.format(currentDT);
            
            try {
                pdfStream[1] = "/MediaBox [0 0 " + imageWidth + " " + imageHeight + "]\n";
                pdfStream[2] = "/CropBox [0 0 " + imageWidth + " " + imageHeight + "]\n";
                pdfStream[3] = "/Contents 4 0 R\n>>\nendobj\n4 0 obj\n<<\n/Length 5 0 R\n>>\nstream\nq\n";
                // The cm operator scales the unit image square to the whole page. For an 800x600
                // bitmap this part is "800 0 0 600 0 0 cm" plus a newline, 19 characters, so
                // object 5 gets 2 + 19 + 10 = 31.
                pdfStream[4] = imageWidth + " 0 0 " + imageHeight + " 0 0 cm\n";
                // Object 5 holds the content stream length: "q\n", the cm line and "/Im0 Do\nQ\n".
                pdfStream[5] = "/Im0 Do\nQ\nendstream\nendobj\n5 0 obj\n" + (2 + pdfStream[4].length() + 10) + "\nendobj\n6 0 obj\n[ /PDF /Text /ImageC ]\nendobj\n7 0 obj\n<<\n>>\nendobj\n8 0 obj\n<<\n/Type /XObject\n/Subtype /Image\n/Name /Im0\n/Filter [ /DCTDecode ]\n";
                pdfStream[6] = "/Width " + imageWidth + "\n";
                pdfStream[7] = "/Height " + imageHeight + "\n";
                // The image dictionary points at object 10 for its color space and object 9 for
                // its length. Both objects are written only after the JPEG bytes.
                pdfStream[8] = "/ColorSpace 10 0 R\n/BitsPerComponent 8\n/Length 9 0 R\n>>\nstream\n";
                
                // The header goes through a writer with the default charset. Every part is ASCII,
                // so the charset does not change its bytes. The writer is closed before the binary
                // copy, so the appends below land after the header.
                try (FileOutputStream fOut = new FileOutputStream(destination);
                     OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut)) {
                    for (int i = 0; i < 9; i++) myOutWriter.write(pdfStream[i]);
                }
                
                pdfStream[9] = "\nendstream\nendobj\n9 0 obj\n";
                int size;
                try (FileInputStream tempInputStream = new FileInputStream(tempFile);
                     FileOutputStream tempOut = new FileOutputStream(destination, true)) {
                    // size comes from available() on the freshly opened temp file. It is used both
                    // as the copy length and as the value of object 9.
                    size = tempInputStream.available();
                    byte[] buffer = new byte[size];
                    tempInputStream.read(buffer, 0, size);
                    tempOut.write(buffer, 0, size);
                }
                
                // Object 9 is the indirect /Length of the image stream, so it must equal the
                // number of JPEG bytes appended above.
                pdfStream[10] = (long) size + "\n";
                pdfStream[11] = "endobj\n10 0 obj\n/DeviceRGB\nendobj\n11 0 obj\n<<\n";
                pdfStream[12] = "/Title (GeMMorg)\n";
                // PDF dates take the form D:yyyyMMddHHmmss. Locale.US keeps the digits ASCII. Both
                // dates hold the same moment, taken after rendering.
                pdfStream[13] = "/CreationDate (D:" + dateFormat + ")\n";
                pdfStream[14] = "/ModDate (D:" + dateFormat + ")\n";
                pdfStream[15] = "/Producer (GeMMorg)\n";
                pdfStream[16] = "/Author (GeMMorg)\n";
                // The trailer declares 12 objects, 0 through 11, with object 11 as the info
                // dictionary and object 1 as the catalog.
                pdfStream[17] = ">>\nendobj\ntrailer\n<<\n/Size 12\n/Info 11 0 R\n/Root 1 0 R\n>>\n%%EOF\n";
                // Append mode again, so the info dictionary and trailer follow the image bytes.
                try (FileOutputStream fInfoOut = new FileOutputStream(destination, true);
                     OutputStreamWriter infoWriter = new OutputStreamWriter(fInfoOut)) {
                    for (int i = 9; i < 18; i++) infoWriter.write(pdfStream[i]);
                }
            } catch (Exception e1) {
                e1.printStackTrace();
                return null;
            } finally {
                // The JPEG was only staged for the copy above.
                tempFile.delete();
            }
            return destination;
        }
    }
    
    // Fetches the page at address and returns its HTML
    public static final String fetchHtml(String address) {
        Connection connection = Jsoup.connect(address);
        Connection.Request request = connection.request();
        // With content-type and HTTP-status checks off, non-HTML bodies and error pages are parsed
        // and returned instead of raising.
        request.ignoreContentType(true);
        request.ignoreHttpErrors(true);
        // A network failure surfaces as UncheckedIOException from executeRequest. The response is
        // stored back on the connection.
        Connection.Response response = executeRequest(connection);
        connection.response(response);
        Intrinsics.checkNotNullExpressionValue(response, "execute(...)");
        // The parsed document is serialised again with toString, so the result is Jsoup's
        // normalised markup, not the raw body.
        String html = parseResponse(response).toString();
        Intrinsics.checkNotNullExpressionValue(html, "toString(...)");
        String msg = "URL: ".concat(html);
        // The HTML is logged after the "URL: " and "HtmlUtil: " prefixes. If getInstance yields
        // null, the method throws after the fetch has already happened.
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        if (crashlytics == null) {
            throw new NullPointerException("FirebaseCrashlytics component is not present.");
        }
        crashlytics.log("HtmlUtil: ".concat(msg));
        return html;
    }

    public static final String stripBrackets(String text) {
        // The greedy patterns cut from the first opening bracket to the last closing one on a
        // line, text in between included. So "a [b] c [d] e" becomes "a  e". Braces work the same
        // way, and a match never crosses a newline.
        Pattern pattern = Pattern.compile("\\[.*\\]|\\{.*\\}");
        Intrinsics.checkNotNullExpressionValue(pattern, "compile(...)");
        String noBrackets = pattern.matcher(text).replaceAll("");
        Intrinsics.checkNotNullExpressionValue(noBrackets, "replaceAll(...)");
        return noBrackets;
    }
    
    /**
     * Adds the word wrapped in double quotes as a child branch. The guard compares the child list
     * with itself (childList() is the same list as children), so it never returns null.
     */
    public static Branch addQuoted(Branch branch, String word) {
        if (branch.children.size() > branch.children.size() + 7) {
            return null;
        } else return (Branch) branch.addBranch("\"" + word + "\"", null);
    }
    
    // Draws the bitmap on a larger canvas with a shadow and crops it to the drawn area
    public static Bitmap addShadowBorder(Bitmap bm) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        int shadowMarginX = 8;
        int shadowMarginY = 8;
        // The canvas adds an 8-pixel margin on every side, so 100x50 becomes 116x66.
        int newWidth = width + shadowMarginX * 2;
        int newHeight = height + shadowMarginY * 2;
        
        Bitmap output = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
        Intrinsics.checkNotNullExpressionValue(output, "createBitmap(...)");
        Canvas canvas = new Canvas(output);
        
        // The shadowed rectangle is drawn only when the top-left pixel is not 0. Its blur radius
        // is half the margin, 4 pixels, and it lies exactly under the copied image area.
        if(bm.getPixel(0, 0) != 0) {
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setShadowLayer(shadowMarginX / 2, 0, 0, -7829368);
            canvas.drawRect(shadowMarginX, shadowMarginY, width + shadowMarginX, height + shadowMarginY, paint);
        }
        
        // The bounds start inverted, left=width and right=0, so the first non-zero pixel sets all
        // four.
        int left = width;
        int top = height;
        int right = 0;
        int bottom = 0;
        
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Non-zero pixels are copied over the rectangle at the margin offset. Zero pixels
                // leave the canvas as it was, so the shadow shows through them.
                if (bm.getPixel(x, y) != 0) {
                    output.setPixel(x + shadowMarginX, y + shadowMarginY, bm.getPixel(x, y));
                    if (x < left) { left = x; }
                    if (x > right) { right = x; }
                    if (y < top) { top = y; }
                    if (y > bottom) { bottom = y; }
                }
            }
        }
        
        // The crop starts at the box's top-left in output coordinates, one margin before the
        // content, and spans the box plus both margins. For a 100x50 bitmap with no zero pixels
        // that is (0, 0) at 116x66, the whole canvas.
        int diffX = right - left + shadowMarginX * 2 + 1;
        int diffY = bottom - top + shadowMarginY * 2 + 1;
        // With only zero pixels, right - left is -width and bottom - top is -height. The result is
        // null once width or height reaches 17.
        if (diffX > 0 && diffY > 0) {
            return Bitmap.createBitmap(output, left, top, diffX, diffY);
        } else return null;
    }
    
    // Starts a background task for the main image of the page at baseUrl
    public static void getMainImage(Map map, String baseUrl, Bitmap fallbackImage) {
        Intrinsics.checkNotNullParameter(baseUrl, "baseUrl");
        // A missing Crashlytics component throws before anything is launched. getSubImage,
        // getTextAndAddBranch and getTitle follow the same pattern.
        FirebaseCrashlytics component = FirebaseCrashlytics.getInstance();
        if (component == null) {
            throw new NullPointerException("FirebaseCrashlytics component is not present.");
        } else {
            FirebaseCrashlytics crashlytics = component;
            String msg = "HtmlUtil: getMainImage";
            crashlytics.log(msg);
            // suggestLoadCover runs with the map, address and fallback bitmap on an IO thread, not
            // the caller's. This method does not wait for it.
            launchInBackground((scope, continuation) -> SuggestCoroutineKt.suggestLoadCover(map, baseUrl, fallbackImage, continuation));
        }
    }
    
    // Scale in numSteps equal steps so that the longer side ends at maxLength, preserving aspect ratio
    public static Bitmap scaleBitmap(Bitmap bitmap, int maxLength, int numSteps) {
        Intrinsics.checkNotNullParameter(bitmap, "bitmap");
        try {
            // ratio compares maxLength with the longer side, and the per-step factor is its
            // numSteps-th root. For example, 1000 px to 250 in 2 steps uses 0.5 twice: 1000, 500,
            // 250. A maxLength above the longer side enlarges the bitmap the same way.
            double ratio = (double) maxLength / Math.max(bitmap.getWidth(), bitmap.getHeight());
            float scaleStep = (float)Math.exp(Math.log(ratio) / (double)numSteps);
            Matrix matrix = new Matrix();
            matrix.postScale(scaleStep, scaleStep);
            // The loop starts from a createBitmap copy of the input. Each pass feeds the previous
            // result back in, with filtering on.
            Bitmap scaledBitmap = Bitmap.createBitmap(bitmap);
            Intrinsics.checkNotNullExpressionValue(scaledBitmap, "createBitmap(...)");
            // With numSteps 0 or less the loop does not run and the result keeps the input's size.
            for (int i = 0; i < numSteps; i++) {
                scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true);
                Intrinsics.checkNotNullExpressionValue(scaledBitmap, "createBitmap(...)");
            }
            return Bitmap.createBitmap(scaledBitmap);
        } catch (NullPointerException npe) {
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return null;
    }
    
    public static void getSubImage(Map map, String baseUrl, Branch branch) {
        Intrinsics.checkNotNullParameter(baseUrl, "baseUrl");
        FirebaseCrashlytics component = FirebaseCrashlytics.getInstance();
        if (component == null) {
            throw new NullPointerException("FirebaseCrashlytics component is not present.");
        } else {
            FirebaseCrashlytics crashlytics = component;
            String msg = "HtmlUtil: getSubImage";
            crashlytics.log(msg);
            // Branch, address and map go to a MapTaskCoroutine on the IO dispatcher. The method
            // returns without waiting.
            launchInBackground(new MapTaskCoroutine(branch, baseUrl, map, null, 1));
        }
    }
    
    public static void getTextAndAddBranch(Map map, String baseUrl) {
        Intrinsics.checkNotNullParameter(baseUrl, "baseUrl");
        FirebaseCrashlytics component = FirebaseCrashlytics.getInstance();
        if (component == null) {
            throw new NullPointerException("FirebaseCrashlytics component is not present.");
        } else {
            FirebaseCrashlytics crashlytics = component;
            String msg = "HtmlUtil: getTextAndAddBranch";
            crashlytics.log(msg);
            launchInBackground(new MapTaskCoroutine(map, baseUrl, null));
        }
    }
    
    public static void getTitle(Map map, String url, String subject) {
        Intrinsics.checkNotNullParameter(url, "url");
        Intrinsics.checkNotNullParameter(subject, "subject");
        FirebaseCrashlytics component = FirebaseCrashlytics.getInstance();
        if (component == null) {
            throw new NullPointerException("FirebaseCrashlytics component is not present.");
        } else {
            FirebaseCrashlytics crashlytics = component;
            String msg = "HtmlUtil: getTitle";
            crashlytics.log(msg);
            // The address and subject go to a MapTaskCoroutine on the IO dispatcher. The method
            // returns without waiting.
            launchInBackground(new MapTaskCoroutine(map, url, subject, null, 3));
        }
    }

    /**
     * Runs the request; the IOException of a failed fetch is passed on unchecked, since the
     * callers never declared it.
     */
    private static Connection.Response executeRequest(Connection connection) {
        try {
            return connection.execute();
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /**
     * Wraps parse failures of the body the same way executeRequest wraps fetch failures.
     */
    private static org.jsoup.nodes.Document parseResponse(Connection.Response response) {
        try {
            return response.parse();
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    // The names other parts of the app call these helpers by.

    public static Bitmap resizeBitmap(Bitmap bitmap, int maxLength, int numSteps) {
        return scaleBitmap(bitmap, maxLength, numSteps);
    }

    public static Bitmap processBitmap(Bitmap bm) {
        return addShadowBorder(bm);
    }

    public static void addSubject(Map map, String url, String subject) {
        getTitle(map, url, subject);
    }

    public static void addImageFromUrl(Map map, String baseUrl, Bitmap fallbackImage) {
        getMainImage(map, baseUrl, fallbackImage);
    }

    public static void addUrlText(Map map, String baseUrl) {
        getTextAndAddBranch(map, baseUrl);
    }

    public static void log(String tag, String msg) {
        SuggestHelper.logToCrashlytics(tag, msg);
    }

    public static void applyLocale(android.content.Context context) {
        SuggestHelper.applyLocale(context);
    }

    public static String cleanText(String text) {
        return stripBrackets(text);
    }

    public static void addImage(Map map, String baseUrl, Branch branch) {
        getSubImage(map, baseUrl, branch);
    }

    /**
     * Runs a coroutine block on the IO dispatcher, the way the page and image jobs above start.
     */
    private static Job launchInBackground(kotlin.jvm.functions.Function2<? super CoroutineScope, ? super kotlin.coroutines.Continuation<? super kotlin.Unit>, ?> block) {
        // Each call builds a new scope on Dispatchers.IO that nothing holds or cancels. Every
        // caller here discards the returned Job.
        return BuildersKt.launch(CoroutineScopeKt.CoroutineScope(Dispatchers.getIO()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, block);
    }

    /**
     * The address is used as given; URI.toASCIIString has already escaped it.
     */
    public static String encodeUrl(String url) {
        return url;
    }

    /**
     * Attaches a downloaded picture to the branch as an image element; the picture's address
     * becomes the image's link. Runs on the main thread.
     */
    public static void setBranchImage(Branch branch, Map map, Bitmap bitmap, String url) {
        ImageElement image = map.getMapEditActivity().insertImage(bitmap, branch, false, false);
        // When insertImage yields null, the map is neither marked modified nor redrawn.
        if (image != null) {
            image.link = url;
            map.setModified(true);
            map.invalidate();
        }
    }

    /**
     * Ends a page summary: closes its progress dialog, unlocks and redraws the map, which now
     * counts as changed. Runs on the main thread.
     */
    public static void finishSummary(Map map, Branch summary, ProgressDialogFragment dialog) {
        if (dialog != null) {
            dialog.dismiss();
        }
        // invalidate comes last, after the map is marked modified and the graphic module is
        // unlocked.
        map.setModified(true);
        map.getGraphicModule().setLocked(false);
        map.invalidate();
    }
}
