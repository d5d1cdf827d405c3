package com.rscja.deviceapi.interfaces;

import android.view.Surface;

/** A scan head that can also show its preview, take a picture and stream video frames. */
public interface IBarcodePhoto {
    void setPreviewDisplay(Surface surface);

    void startPreview();

    void stopPreview();

    /**
     * The picture arrives through the callback, not as a return value.
     */
    void takePicture(IBarcodePictureCallback callback);

    void startVideo(IBarcodeVideoCallback callback);
}
