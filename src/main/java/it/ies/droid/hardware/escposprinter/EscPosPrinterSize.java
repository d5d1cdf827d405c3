package it.ies.droid.hardware.escposprinter;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Paper width and character width of an ESC/POS printer, in dots, and the conversion of a bitmap
 * into the printer's raster image command.
 */
public class EscPosPrinterSize {

    protected int printerWidthPx;
    protected int printerCharSizeWidthPx;

    public EscPosPrinterSize(int printerWidthPx, int printerCharSizeWidthPx) {
        this.printerWidthPx = printerWidthPx;
        this.printerCharSizeWidthPx = printerCharSizeWidthPx;
    }

    public int getPrinterWidthPx() {
        return printerWidthPx;
    }

    public int getPrinterCharSizeWidthPx() {
        return printerCharSizeWidthPx;
    }

    /**
     * GS v 0 raster command: 8-byte header (1D 76 30 00 xL xH yL yH, width in bytes and height in
     * dots, low byte first), then one bit per dot, 1 = black, most significant bit first. A bitmap
     * wider than the paper is scaled down to it.
     */
    public byte[] bitmapToBytes(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width > printerWidthPx) {
            height = Math.round((float) height * printerWidthPx / width);
            width = printerWidthPx;
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        }
        int widthBytes = (int) Math.ceil(width / 8f);
        byte[] image = EscPosPrinterCommands.initImageCommand(widthBytes, height);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = bitmap.getPixel(x, y);
                int lum = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
                if (Color.alpha(c) > 127 && lum < 160) {
                    image[8 + y * widthBytes + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        return image;
    }
}
