/* Stand-in for the Honeywell last-image attributes (com.hsm.barcode.ImageAttributes). */
package com.hsm.barcode;

public class ImageAttributes {
    public int ExposureValue;
    public int GainValue;
}
