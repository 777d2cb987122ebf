/*
 * Stores, fetches and removes bitmaps by string key for image views.
 */
package app.ui;

import android.graphics.Bitmap;

public interface BitmapCache {
    Bitmap getBitmap(String key);

    void putBitmap(String key, Bitmap bitmap);

    void remove(String key);
}
