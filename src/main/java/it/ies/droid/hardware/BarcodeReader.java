package it.ies.droid.hardware;

public interface BarcodeReader{

    //Interfaccia di callback per la ricezione del barcode letto
    interface OnNewBarcodeResponse {
        /**
         * Receives the decoded text; the implementations pass null when a scan produced no data.
         */
        void onNewMessageReceived(String Barcode);
    }


    void readBarcode();
}
