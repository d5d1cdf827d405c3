package it.ies.droid.hardware.escposprinter.textparser;

/**
 * One column of a parsed line.
 */
public class PrinterTextParserColumn {
    private final PrinterTextParserLine line;

    public PrinterTextParserColumn(PrinterTextParserLine line) {
        this.line = line;
    }

    public PrinterTextParserLine getLine() {
        return line;
    }
}
