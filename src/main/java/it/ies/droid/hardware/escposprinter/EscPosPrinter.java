package it.ies.droid.hardware.escposprinter;

/**
 * A printer of a given size, reached through its command writer.
 */
public class EscPosPrinter extends EscPosPrinterSize {

    private final EscPosPrinterCommands printer;

    public EscPosPrinter(EscPosPrinterCommands printer, int printerWidthPx, int printerCharSizeWidthPx) {
        super(printerWidthPx, printerCharSizeWidthPx);
        this.printer = printer;
    }
}
