package com.rscja.deviceapi.interfaces;

/** Told the picture a scan head took: format, size and bytes. */
public interface IBarcodePictureCallback {
    /**
     * format says how data is laid out; width and height give its size.
     */
    void onPictureTaken(int format, int width, int height, byte[] data);
}
