package image;

import android.graphics.PointF;

/**
 * Something images can be attached to (a node, or the map itself).
 */
public interface ImageListener {

    void addImage(ImageElement image);

    void onImageRemoved(ImageElement image);

    /** Same as onImageRemoved(image). */
    default void removeImage(ImageElement image) {
        // Implementers override onImageRemoved; removeImage adds nothing of its own.
        onImageRemoved(image);
    }

    /** The point the attached images are placed relative to. */
    PointF getImageBasePosition();
}
