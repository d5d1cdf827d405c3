package it.ies.droid.hardware.escposprinter.textparser;

import it.ies.droid.hardware.escposprinter.EscPosPrinterCommands;
import it.ies.droid.hardware.escposprinter.exceptions.EscPosEncodingException;

/**
 * One printable piece of a parsed line: its width in characters and the commands that print it.
 */
public interface IPrinterTextParserElement {
    int length() throws EscPosEncodingException;

    IPrinterTextParserElement print(EscPosPrinterCommands printerSocket);
}
