package imaging;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

import elrevo.gemmorg.map.Map;

import image.ImageElement;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * The picture of an image element: its file (a path like "img/<name>" relative to the map's
 * folder in the cache, or to cache/tmp for images added since the map was opened) and the bitmap
 * loaded from it. Draws the bitmap where its owner is laid out.
 */
public final class ImageSource {

    public final ImageElement owner;

    public String filePath;

    public Bitmap bitmap;

    public final Paint paint;

    public ImageSource(ImageElement owner) {
        this.owner = owner;
        this.filePath = "";
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        this.paint = paint;
    }

    public ImageElement getOwner() {
        return this.owner;
    }

    public Bitmap getBitmap() {
        return this.bitmap;
    }

    public String getFilePath() {
        return this.filePath;
    }

    /** Stores the path and loads the bitmap from it (null when no such file can be read). */
    public void setFilePath(String path) {
        // A null path is stored as empty. The old bitmap is dropped before any load, so a failed
        // or skipped load leaves null.
        this.filePath = path == null ? "" : path;
        this.bitmap = null;
        Map map = this.owner.map;
        if (map == null || this.filePath.length() == 0) {
            return;
        }
        File cacheDir = map.getContext().getCacheDir();
        // tmp is checked first, so an image added since the map was opened wins over one of the
        // same name in the map's folder.
        File file = new File(new File(cacheDir, "tmp"), this.filePath);
        if (!file.exists()) {
            try {
                file = new File(new File(cacheDir, map.getMapId()), this.filePath);
            } catch (Exception e) {
                // no map id yet: only the tmp folder can hold the file
                return;
            }
        }
        if (file.exists()) {
            try (FileInputStream in = new FileInputStream(file)) {
                // decodeStream returns null for data it cannot decode, leaving the bitmap null.
                this.bitmap = BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /** Draws the bitmap with the owner's matrix and opacity. */
    public void draw(Canvas canvas) {
        Bitmap bitmap = this.bitmap;
        // Drawing a recycled bitmap throws, so it is skipped like a missing one.
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        // The paint takes the owner's current opacity at each draw.
        this.paint.setAlpha(this.owner.opacity);
        canvas.drawBitmap(bitmap, this.owner.matrix, this.paint);
    }

    /** Same as setFilePath(path). */
    public void load(String path) {
        setFilePath(path);
    }
}
