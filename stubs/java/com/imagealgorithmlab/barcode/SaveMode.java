/* Stand-in for the CoAsia engine's image-saving modes (com.imagealgorithmlab.barcode.SaveMode); nothing is saved. */
package com.imagealgorithmlab.barcode;

public enum SaveMode {
    NOTSAVE, SAVEPREVIEWLASTBMP, SAVEDECODESUCCESSLASTBMP, SAVEPREVIEWALLBMP, SAVEDECODESUCCESSALLBMP
}
