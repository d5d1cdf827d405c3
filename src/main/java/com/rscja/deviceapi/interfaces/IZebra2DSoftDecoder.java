package com.rscja.deviceapi.interfaces;

/** The extra controls of a Zebra 2D engine. */
public interface IZebra2DSoftDecoder {

    /** Told the image of the last decode (null when there is none). */
    interface IBarcodeImageCallback {
        /**
         * Receives null when no decode has happened yet.
         */
        void onBarcodeImage(byte[] image);
    }

    boolean startHandsFree();

    boolean stopHandsFree();

    /**
     * Numeric and string reads of a parameter number are separate calls.
     */
    int getNumParameter(int paramNum);

    String getStrParameter(int paramNum);

    String getStrProperty(int propNum);

    boolean setParameter(int paramNum, String paramVal);

    int fWUpdate(String path, boolean forceUpdate, boolean verify);

    void setBackgroundThreadCallback(boolean enable);

    /**
     * The image comes back through the callback, not as a return value.
     */
    void getLastDecImage(IBarcodeImageCallback callback);
}
