/*
 * Converts raster image data to hexadecimal text and back, and wraps that data as a printable
 * element of a parsed text line. The static helpers turn a Bitmap into bytes through the printer
 * size and then into lowercase hex. The constructors decode the hex and pad each row on the left
 * to center or right-align it within the printer width, and print sends the bytes to the printer
 * commands.
 */
package it.ies.droid.hardware.escposprinter.textparser;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import it.ies.droid.hardware.escposprinter.EscPosPrinter;
import it.ies.droid.hardware.escposprinter.EscPosPrinterCommands;
import it.ies.droid.hardware.escposprinter.EscPosPrinterSize;
import it.ies.droid.hardware.escposprinter.exceptions.EscPosEncodingException;

public class PrinterTextParserImg implements IPrinterTextParserElement {
    public static String bitmapToHexadecimalString(EscPosPrinterSize printerSize, Drawable drawable) {
        String res = "";
        // Any drawable that is not a BitmapDrawable yields an empty string rather than an error.
        if (drawable instanceof BitmapDrawable) res = bitmapToHexadecimalString(printerSize, (BitmapDrawable) drawable);
        return res;
    }

    public static String bitmapToHexadecimalString(EscPosPrinterSize printerSize, BitmapDrawable bitmapDrawable) {
        return bitmapToHexadecimalString(printerSize, bitmapDrawable.getBitmap());
    }

    public static String bitmapToHexadecimalString(EscPosPrinterSize printerSize, Bitmap bitmap) {
        byte[] bytes = printerSize.bitmapToBytes(bitmap);
        String hex = bytesToHexadecimalString(bytes);
        return hex;
    }

    public static String bytesToHexadecimalString(byte[] bytes) {
        String ch;
        StringBuilder stringBuilder = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xFF keeps negative bytes positive, so -1 becomes "ff" instead of
            // "ffffffff". A single digit such as "a" gets a leading zero, so every byte takes two
            // characters.
            ch = Integer.toHexString(b & 0xFF);
            if (ch.length() == 1) stringBuilder.append("0");
            stringBuilder.append(ch);
        }
        return stringBuilder.toString();
    }
    public static byte[] hexadecimalStringToBytes(String hex) throws NumberFormatException {
        // An odd-length string drops its last character, and a non-hex pair throws
        // NumberFormatException.
        byte[] res = new byte[hex.length() / 2];
        for(int i = 0; i < res.length; i ++) {
            res[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return res;
    }

    private int length;
    private byte[] image;

    public PrinterTextParserImg(PrinterTextParserColumn column, String alignment, String hexString) {
        this(column, alignment, hexadecimalStringToBytes(hexString));
    }

    public PrinterTextParserImg(PrinterTextParserColumn column, String alignment, byte[] initImage) {
        byte[] init = initImage;
        EscPosPrinter printer = column.getLine().getTextParser().getPrinter();
        // The data is read as an 8-byte header followed by rows: bytes 4-5 hold the row width in
        // bytes and bytes 6-7 the height in pixels, both little-endian.
        int widthBytes = (init[4] & 0xFF) + ((init[5] & 0xFF) * 256);
        int heightPx = (init[6] & 0xFF) + ((init[7] & 0xFF) * 256);
        // Spare width in whole bytes: a 384 px printer and a 32-byte (256 px) image give
        // floor(128/8) = 16. An image wider than the printer gives a negative value, so it is not
        // padded.
        int extendW = (int) Math.floor(((float) printer.getPrinterWidthPx() - (widthBytes * 8)) / 8f);
        int offsetW = 0;
        // Only "C" and "R" shift the image; any other alignment keeps offset 0 and the original
        // bytes.
        switch (alignment) {
            case "C":
                offsetW = Math.round(((float) extendW) / 2);
                break;
            case "R":
                offsetW = extendW;
                break;
        }
        if (offsetW > 0) {
            int finalW = widthBytes + offsetW;
            byte[] data = EscPosPrinterCommands.initImageCommand(finalW, heightPx);
            for (int h = 0; h < heightPx; h ++) {
                // Each row is copied into the wider buffer shifted right by offsetW bytes. With
                // 32-byte rows, offset 8 and finalW 40, row h lands at 16 + 40h.
                System.arraycopy(init, 8 + widthBytes * h, data, 8 + offsetW + finalW * h, widthBytes);
            }
            init = data;
        }
        // The width in characters uses the unpadded image: 256 px with 12 px characters gives
        // ceil(21.33) = 22.
        this.length = (int) Math.ceil((float) (widthBytes * 8) / printer.getPrinterCharSizeWidthPx());
        this.image = init;
    }

    @Override
    public int length() throws EscPosEncodingException {
        return this.length;
    }

    @Override
    public PrinterTextParserImg print(EscPosPrinterCommands printerSocket) {
        printerSocket.printImage(this.image);
        return this;
    }
}
