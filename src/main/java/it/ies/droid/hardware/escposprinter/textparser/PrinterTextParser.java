package it.ies.droid.hardware.escposprinter.textparser;

import it.ies.droid.hardware.escposprinter.EscPosPrinter;

/**
 * Parser of formatted text for one printer.
 */
public class PrinterTextParser {
    private final EscPosPrinter printer;

    public PrinterTextParser(EscPosPrinter printer) {
        this.printer = printer;
    }

    public EscPosPrinter getPrinter() {
        return printer;
    }
}
