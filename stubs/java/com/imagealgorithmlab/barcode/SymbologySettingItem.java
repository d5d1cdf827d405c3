/* Stand-in for a CoAsia engine symbology switch (com.imagealgorithmlab.barcode.SymbologySettingItem). */
package com.imagealgorithmlab.barcode;

public class SymbologySettingItem {
    private final String name;
    private final int value;

    SymbologySettingItem(String name, int value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public int getValue() {
        return value;
    }
}
