package com.rscja.deviceapi.interfaces;

/** Told each video frame of a scan head: format, size and bytes. */
public interface IBarcodeVideoCallback {
    /**
     * Called once for each frame while video runs.
     */
    void onVideoFrame(int format, int width, int height, byte[] data);
}
