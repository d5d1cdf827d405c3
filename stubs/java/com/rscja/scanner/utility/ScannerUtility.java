/*
 * Stand-in for the client side of the terminal's scanner service app, package com.rscja.scanner
 * (com.rscja.scanner.utility.ScannerUtility): hands out the one IScanner.
 */
package com.rscja.scanner.utility;

import com.rscja.scanner.IScanner;
import com.rscja.scanner.ScannerService;

public class ScannerUtility {
    public static IScanner getScannerInerface() {
        return ScannerService.INSTANCE;
    }
}
