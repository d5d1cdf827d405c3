/*
 * Contract for a tag reader: default UHF and LF power levels, plus callbacks for reads and writes.
 */
package it.ies.droid.hardware;

public interface UHFReader {

    int GetDefaultUHFPower();
    int GetDefaultLFPower();

    interface OnNewUHFResponse {
        void onNewMessageReceived(String epc, Double temperature, boolean converted);
        void onNewLfMessageRecevied(String lfdata);
        void onNewWriteReceived(boolean result);
    }
}
