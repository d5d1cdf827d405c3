/* Stand-in for a Honeywell symbology configuration (com.hsm.barcode.SymbologyConfig). */
package com.hsm.barcode;

public class SymbologyConfig {
    public int symID;
    public int Mask;
    public int Flags;
    public int MinLength;
    public int MaxLength;

    public SymbologyConfig(int symID) {
        this.symID = symID;
    }
}
