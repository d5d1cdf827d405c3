/*
 * Defines one setup call that gives a device both a barcode listener and a UHF listener.
 */
package it.ies.droid.hardware;

public interface HardwareDevice {
    void initDevice(BarcodeReader.OnNewBarcodeResponse barcodeListener, UHFReader.OnNewUHFResponse uhfListener);
}
