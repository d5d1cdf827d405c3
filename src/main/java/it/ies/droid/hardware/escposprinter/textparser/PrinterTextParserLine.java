package it.ies.droid.hardware.escposprinter.textparser;

/**
 * One line of parsed text.
 */
public class PrinterTextParserLine {
    private final PrinterTextParser textParser;

    public PrinterTextParserLine(PrinterTextParser textParser) {
        this.textParser = textParser;
    }

    public PrinterTextParser getTextParser() {
        return textParser;
    }
}
