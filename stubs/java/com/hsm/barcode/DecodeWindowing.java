/* Stand-in for the Honeywell decode window types (com.hsm.barcode.DecodeWindowing). */
package com.hsm.barcode;

public class DecodeWindowing {
    public static class DecodeWindow {
        public int UpperLeftX;
        public int UpperLeftY;
        public int LowerRightX;
        public int LowerRightY;
    }
}
