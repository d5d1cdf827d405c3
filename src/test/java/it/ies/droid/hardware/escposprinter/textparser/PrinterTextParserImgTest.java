package it.ies.droid.hardware.escposprinter.textparser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import it.ies.droid.hardware.escposprinter.EscPosPrinter;
import it.ies.droid.hardware.escposprinter.EscPosPrinterCommands;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * ESC/POS text elements: a tag is parsed, an image element prints its raster command.
 */
@RunWith(RobolectricTestRunner.class)
public class PrinterTextParserImgTest {

    @Test
    public void tagIsParsedWithItsAttributes() {
        PrinterTextParserTag tag = new PrinterTextParserTag(" <IMG a='C' size='2'> ");
        assertEquals("img", tag.getTagName());
        assertEquals("C", tag.getAttribute("a"));
        assertEquals("2", tag.getAttribute("size"));
        // The length runs from '<' to '>': the 22-character input less its leading and trailing
        // space gives 20. The tag name comes back lower case.
        assertEquals(20, tag.getLength());
        PrinterTextParserTag close = new PrinterTextParserTag("</b>");
        assertEquals("b", close.getTagName());
        assertTrue(close.isCloseTag());
    }

    @Test
    public void centredImageIsPaddedAndPrintedAsRaster() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        EscPosPrinterCommands commands = new EscPosPrinterCommands(out);
        EscPosPrinter printer = new EscPosPrinter(commands, 32, 8); // 4 bytes of paper, 8-dot chars
        PrinterTextParserColumn column = new PrinterTextParserColumn(new PrinterTextParserLine(new PrinterTextParser(printer)));

        Bitmap bmp = Bitmap.createBitmap(16, 2, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.WHITE);
        bmp.setPixel(0, 0, Color.BLACK);
        bmp.setPixel(15, 1, Color.BLACK);
        // A 16-dot-wide bitmap is 2 bytes per row and 2 rows high; after the raster header come
        // width 2 and height 2, each low byte first. Row 0 is 0x80 0x00 for the black pixel at x
        // 0, and row 1 is 0x00 0x01 for the one at x 15.
        byte[] raster = printer.bitmapToBytes(bmp);
        assertArrayEquals(new byte[]{0x1D, 0x76, 0x30, 0x00, 2, 0, 2, 0, (byte) 0x80, 0, 0, 0x01}, raster);

        // The element takes the raster as a hex string.
        PrinterTextParserImg img = new PrinterTextParserImg(column, "C", PrinterTextParserImg.bytesToHexadecimalString(raster));
        assertEquals(2, img.length());
        img.print(commands);
        // The line feed at the end follows the image rows.
        byte[] sent = out.toByteArray();
        // 2 spare bytes on the paper, centred: 1 byte of white on the left of each row
        assertArrayEquals(new byte[]{0x1D, 0x76, 0x30, 0x00, 3, 0, 2, 0, 0, (byte) 0x80, 0, 0, 0, 0x01, 0x0A}, sent);
    }
}
