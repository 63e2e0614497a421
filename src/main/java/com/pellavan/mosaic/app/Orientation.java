/*
 * Maps each supported clockwise rotation to its EXIF orientation tag and builds rotation matrices
 * from it.
 */
package com.pellavan.mosaic.app;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;

public enum Orientation {
    DEGREES_0(0, ExifInterface.ORIENTATION_NORMAL),
    DEGREES_90(90, ExifInterface.ORIENTATION_ROTATE_90),
    DEGREES_180(180, ExifInterface.ORIENTATION_ROTATE_180),
    DEGREES_270(270, ExifInterface.ORIENTATION_ROTATE_270);

    final int degrees;
    final int EXIF;

    Orientation(int degreesRotated, int exif) {
        degrees = degreesRotated;
        EXIF = exif;
    }

    /**
     * setRotate replaces whatever the reused matrix held with a rotation about the bitmap centre;
     * integer halving puts the pivot of a 101-pixel-wide bitmap at 50.
     */
    public Matrix matrixFor(Bitmap bitmap, Matrix reuse) {
        reuse.setRotate(degrees, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        return reuse;
    }

    /**
     * Any tag without a match, such as a mirrored orientation, yields DEGREES_0.
     */
    public static Orientation exifToOrientation(int EXIF) {
        for (Orientation orientation : values()) {
            if (orientation.EXIF == EXIF) {
                return orientation;
            }
        }
        return DEGREES_0;
    }

    /**
     * Only exactly 0, 90, 180 or 270 match; -90 or 450 fall back to DEGREES_0.
     */
    public static Orientation valueOf(int degree) {
        switch (degree) {
            case 90:
                return DEGREES_90;
            case 180:
                return DEGREES_180;
            case 270:
                return DEGREES_270;
            case 0:
            default:
                return DEGREES_0;
        }
    }
}
