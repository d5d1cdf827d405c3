/*
 * Holds a processed photo: its path, name, scaled bitmap and JPEG bytes.
 */
package it.ies.mdbdroid.components;

import android.graphics.Bitmap;

public class ImageFileResult {
    String fullPath;
    Bitmap bitmap;
    String fileName;
    int size;
    public byte[] imageBytes;
}
