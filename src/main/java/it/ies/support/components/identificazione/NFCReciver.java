/*
 * Callback through which a scanned NFC tag ID reaches a listener.
 */
package it.ies.support.components.identificazione;

public interface NFCReciver {
    void newNFCScanned(String tagID);
}
