package it.ies.droid.hardware.escposprinter;

import java.io.IOException;
import java.io.OutputStream;

import timber.log.Timber;

/**
 * Writes ESC/POS commands to the printer connection.
 */
public class EscPosPrinterCommands {

    public static final byte[] RESET_PRINTER = new byte[]{0x1B, 0x40};

    private final OutputStream printerConnection;

    public EscPosPrinterCommands(OutputStream printerConnection) {
        this.printerConnection = printerConnection;
    }

    /**
     * GS v 0 m=0 header for an image widthBytes wide and heightPx high, followed by zeroed rows.
     */
    public static byte[] initImageCommand(int widthBytes, int heightPx) {
        byte[] data = new byte[8 + widthBytes * heightPx];
        data[0] = 0x1D;
        data[1] = 0x76;
        data[2] = 0x30;
        data[3] = 0x00;
        data[4] = (byte) (widthBytes & 0xFF);
        data[5] = (byte) ((widthBytes >> 8) & 0xFF);
        data[6] = (byte) (heightPx & 0xFF);
        data[7] = (byte) ((heightPx >> 8) & 0xFF);
        return data;
    }

    /**
     * Sends a raster image built by initImageCommand / EscPosPrinterSize.bitmapToBytes, then a
     * line feed. Write errors are logged.
     */
    public EscPosPrinterCommands printImage(byte[] image) {
        try {
            printerConnection.write(image);
            printerConnection.write(0x0A);
            printerConnection.flush();
        } catch (IOException e) {
            Timber.tag("ESCPOS").d("PRINT IMAGE ERROR %s", e.getMessage());
        }
        return this;
    }
}
