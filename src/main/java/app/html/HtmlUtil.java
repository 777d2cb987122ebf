package app.html;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import app.branch.Branch;
import app.element.Element;
import app.ui.SuggestCoroutine;

import e8.x_2;

import f5.FirebaseCrashlytics;

import elrevo.gemmorg.map.Map;

import v7.Intrinsics;

import y4.FirebaseApp;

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
     * Articles on newsstand.google.com get ".html" appended; mobile Wikipedia hosts lose their
     * ".m." so the desktop page is used; any other URL is returned unchanged.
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
     * points; returns null only when the map cannot be rendered.
     */
    public static final File createPdf(Map map) {
        File destination = new File(map.getContext().getCacheDir(), FileNames.sanitizeFilename(map.getRoot().isCrossing().concat(".pdf")));
        // Rendered at 4x so the page keeps detail when zoomed; a 1000x500 render gives a 1000x500
        // point page.
        Bitmap pdfImage = map.getGraphicModule().renderBitmap(4.0F);
        if (pdfImage == null) {
            return null;
        } else {
            File tempFile = null;
            try {
                // The JPEG is staged in a temp file because its byte length must be written after
                // the image stream, as object 9.
                tempFile = File.createTempFile("GeMMorgTempFile", null, map.getContext().getCacheDir());
                if (tempFile == null) {
                    return null;
                }
                FileOutputStream out = new FileOutputStream(tempFile);
                pdfImage.compress(Bitmap.CompressFormat.JPEG, 95, out);
                out.close();
            } catch (Exception e1) {
                e1.printStackTrace();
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
                pdfStream[3] = "/Contents 4 0 R\n/Thumb 11 0 R\n>>\nendobj\n4 0 obj\n<<\n/Length 5 0 R\n>>\nstream\nq\n";
                pdfStream[4] = imageWidth + " 0 0 " + imageHeight + " 0 0 cm\n";
                // Object 5 holds the content stream length; 31 matches the "q", cm and "Im0 Do Q"
                // lines only for certain width and height digit counts.
                pdfStream[5] = "/Im0 Do\nQ\nendstream\nendobj\n5 0 obj\n31\nendobj\n6 0 obj\n[ /PDF /Text /ImageC ]\nendobj\n7 0 obj\n<<\n>>\nendobj\n8 0 obj\n<<\n/Type /XObject\n/Subtype /Image\n/Name /Im0\n/Filter [ /DCTDecode ]\n";
                pdfStream[6] = "/Width " + imageWidth + "\n";
                pdfStream[7] = "/Height " + imageHeight + "\n";
                pdfStream[8] = "/ColorSpace 10 0 R\n/BitsPerComponent 8\n/Length 9 0 R\n>>\nstream\n";
                
                FileOutputStream fOut = new FileOutputStream(destination);
                OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
                // The header is written as text first; the JPEG bytes are then appended in binary
                // so the writer never re-encodes them.
                for (int i = 0; i < 9; i++) myOutWriter.write(pdfStream[i]);
                myOutWriter.close();
                fOut.close();
                
                pdfStream[9] = "\nendstream\nendobj\n9 0 obj\n";
                FileInputStream tempInputStream = new FileInputStream(tempFile);
                FileOutputStream tempOut = new FileOutputStream(destination, true);
                // available() is taken as the whole file size; the same count is both copied and
                // written as the image length in object 9.
                int size = tempInputStream.available();
                byte[] buffer = new byte[size];
                tempInputStream.read(buffer, 0, size);
                tempOut.write(buffer, 0, size);
                tempInputStream.close();
                tempOut.close();
                
                // Object 9 must equal the exact number of JPEG bytes appended above, or readers
                // misread the image stream.
                pdfStream[10] = (long) size + "\n";
                pdfStream[11] = "endobj\n10 0 obj\n/DeviceRGB\nendobj\n11 0 obj\n<<\n";
                pdfStream[12] = "/Title (GeMMorg)\n";
                pdfStream[13] = "/CreationDate (D:" + dateFormat + ")\n";
                pdfStream[14] = "/ModDate (D:" + dateFormat + ")\n";
                pdfStream[15] = "/Producer (GeMMorg)\n";
                pdfStream[16] = "/Author (GeMMorg)\n";
                // No xref table is written; the trailer only names the root and info objects.
                pdfStream[17] = ">>\nendobj\ntrailer\n<<\n/Size 12\n/Info 11 0 R\n/Root 1 0 R\n>>\n%%EOF\n";
                FileOutputStream fInfoOut = new FileOutputStream(destination, true);
                OutputStreamWriter infoWriter = new OutputStreamWriter(fInfoOut);
                for (int i = 9; i < 18; i++) infoWriter.write(pdfStream[i]);
                infoWriter.close();
                fInfoOut.close();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            return destination;
        }
    }
    
    // Fetches the page at address and returns its HTML
    public static final String fetchHtml(String address) {
        // Sets two request flags before executing; the returned body is logged to Crashlytics
        // before being returned.
        y8.f connection = a3.g_2.g(address);
        y8.d_2 request = connection.a;
        request.k = true;
        request.h = true;
        y8.e_2 response = y8.e_2.f(request, null);
        connection.b = response;
        Intrinsics.checkNotNullExpressionValue(response, "execute(...)");
        String html = response.e().toString();
        Intrinsics.checkNotNullExpressionValue(html, "toString(...)");
        String msg = "URL: ".concat(html);
        FirebaseCrashlytics crashlytics = (FirebaseCrashlytics) FirebaseApp.getInstance().get(FirebaseCrashlytics.class);
        if (crashlytics == null) {
            // Every Crashlytics lookup here throws if Firebase has no Crashlytics component, so
            // callers need Firebase set up.
            throw new NullPointerException("FirebaseCrashlytics component is not present.");
        }
        crashlytics.a.c("HtmlUtil: ".concat(msg));
        return html;
    }

    /**
     * Greedy patterns: "a[b]c[d]e" becomes "ae", since everything from the first "[" to the last
     * "]" is removed.
     */
    public static final String stripBrackets(String text) {
        Pattern pattern = Pattern.compile("\\[.*\\]|\\{.*\\}");
        Intrinsics.checkNotNullExpressionValue(pattern, "compile(...)");
        String noBrackets = pattern.matcher(text).replaceAll("");
        Intrinsics.checkNotNullExpressionValue(noBrackets, "replaceAll(...)");
        return noBrackets;
    }
    
    /**
     * Returns null without adding once children outnumber childList() by more than 7; otherwise
     * adds the word wrapped in double quotes.
     */
    public static Branch addQuoted(Branch branch, String word) {
        if (branch.children.size() > branch.childList().size() + 7) {
            return null;
        } else return Element.createElement(branch, "\"" + word + "\"", 2);
    }
    
    // Draws the bitmap on a larger canvas with a shadow and crops it to the drawn area
    public static Bitmap addShadowBorder(Bitmap bm) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        int shadowMarginX = 8;
        int shadowMarginY = 8;
        int newWidth = width + shadowMarginX * 2;
        int newHeight = height + shadowMarginY * 2;
        
        Bitmap output = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
        Intrinsics.checkNotNullExpressionValue(output, "createBitmap(...)");
        Canvas canvas = new Canvas(output);
        
        if(bm.getPixel(0, 0) != 0) {
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setShadowLayer(shadowMarginX / 2, 0, 0, -7829368);
            canvas.drawRect(shadowMarginX, shadowMarginY, width + shadowMarginX, height + shadowMarginY, paint);
        }
        
        // Start bounds inverted so the first opaque pixel sets them; the copy keeps only non-zero
        // pixels.
        int left = width;
        int top = height;
        int right = 0;
        int bottom = 0;
        
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (bm.getPixel(x, y) != 0) {
                    output.setPixel(x + shadowMarginX, y + shadowMarginY, bm.getPixel(x, y));
                    if (x < left) { left = x; }
                    if (x > right) { right = x; }
                    if (y < top) { top = y; }
                    if (y > bottom) { bottom = y; }
                }
            }
        }
        
        // Crop width spans the opaque box plus both margins, e.g. x from 2 to 9 gives 9-2+16+1 =
        // 24. A fully transparent bitmap gives right-left = -width, so larger images return null.
        int diffX = right - left + shadowMarginX * 2 + 1;
        int diffY = bottom - top + shadowMarginY * 2 + 1;
        if (diffX > 0 && diffY > 0) {
            return Bitmap.createBitmap(output, left, top, diffX, diffY);
        } else return null;
    }
    
    // Starts a background task for the main image of the page at baseUrl
    public static void getMainImage(Map map, String baseUrl, Bitmap fallbackImage) {
        Intrinsics.checkNotNullParameter(baseUrl, "baseUrl");
        FirebaseCrashlytics component = (FirebaseCrashlytics) FirebaseApp.getInstance().get(FirebaseCrashlytics.class);
        if (component == null) {
            throw new NullPointerException("FirebaseCrashlytics component is not present.");
        } else {
            FirebaseCrashlytics crashlytics = component;
            String msg = "HtmlUtil: getMainImage";
            crashlytics.a.c(msg);
            x_2.h(x_2.a(m8.d_2.q), null, new SuggestCoroutine(map, baseUrl, fallbackImage, null), 3);
        }
    }
    
    // Scale in numSteps equal steps so that the longer side ends at maxLength, preserving aspect ratio
    public static Bitmap scaleBitmap(Bitmap bitmap, int maxLength, int numSteps) {
        Intrinsics.checkNotNullParameter(bitmap, "bitmap");
        try {
            // Per-step factor is the numSteps-th root of the total ratio: 1000 to 250 in 2 steps
            // uses 0.5 twice.
            double ratio = (double) maxLength / Math.max(bitmap.getWidth(), bitmap.getHeight());
            float scaleStep = (float)Math.exp(Math.log(ratio) / (double)numSteps);
            Matrix matrix = new Matrix();
            matrix.postScale(scaleStep, scaleStep);
            Bitmap scaledBitmap = Bitmap.createBitmap(bitmap);
            Intrinsics.checkNotNullExpressionValue(scaledBitmap, "createBitmap(...)");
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
        FirebaseCrashlytics component = (FirebaseCrashlytics) FirebaseApp.getInstance().get(FirebaseCrashlytics.class);
        if (component == null) {
            throw new NullPointerException("FirebaseCrashlytics component is not present.");
        } else {
            FirebaseCrashlytics crashlytics = component;
            String msg = "HtmlUtil: getSubImage";
            crashlytics.a.c(msg);
            x_2.h(x_2.a(m8.d_2.q), null, new MapTaskCoroutine(branch, baseUrl, map, null, 1), 3);
        }
    }
    
    public static void getTextAndAddBranch(Map map, String baseUrl) {
        Intrinsics.checkNotNullParameter(baseUrl, "baseUrl");
        FirebaseCrashlytics component = (FirebaseCrashlytics) FirebaseApp.getInstance().get(FirebaseCrashlytics.class);
        if (component == null) {
            throw new NullPointerException("FirebaseCrashlytics component is not present.");
        } else {
            FirebaseCrashlytics crashlytics = component;
            String msg = "HtmlUtil: getTextAndAddBranch";
            crashlytics.a.c(msg);
            x_2.h(x_2.a(m8.d_2.q), null, new MapTaskCoroutine(map, baseUrl, null), 3);
        }
    }
    
    public static void getTitle(Map map, String url, String subject) {
        Intrinsics.checkNotNullParameter(url, "url");
        Intrinsics.checkNotNullParameter(subject, "subject");
        FirebaseCrashlytics component = (FirebaseCrashlytics) FirebaseApp.getInstance().get(FirebaseCrashlytics.class);
        if (component == null) {
            throw new NullPointerException("FirebaseCrashlytics component is not present.");
        } else {
            FirebaseCrashlytics crashlytics = component;
            String msg = "HtmlUtil: getTitle";
            crashlytics.a.c(msg);
            x_2.h(x_2.a(m8.d_2.q), null, new MapTaskCoroutine(map, url, subject, null, 3), 3);
        }
    }
}
