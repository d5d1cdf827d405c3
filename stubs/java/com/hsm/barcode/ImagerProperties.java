/* Stand-in for the Honeywell imager's properties (com.hsm.barcode.ImagerProperties), filled by Decoder.getImagerProperties. */
package com.hsm.barcode;

public class ImagerProperties {
    public int FirmwareEngineID;
    public int Columns;
    public int Rows;
    public int AimerType;
    public int Optics;
}
