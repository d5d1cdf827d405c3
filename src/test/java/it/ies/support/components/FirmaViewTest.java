package it.ies.support.components;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FirmaViewTest {

    @Test
    public void drawnSignatureComesBackAsAnImage() {
        FirmaView pad = padWithInk();

        assertFalse(pad.isDrawed());
        stroke(pad);
        assertTrue(pad.isDrawed());

        // Getitmap returns PNG bytes, so the test decodes them and checks size and pixels instead
        // of comparing raw bytes.
        byte[] png = pad.Getitmap();
        Bitmap image = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(200, image.getWidth());
        assertEquals(100, image.getHeight());
        // (90, 50) lies on the stroke. (90, 10) is 40 px above it, far outside an 8 px wide line,
        // so it stays transparent.
        assertEquals(Color.BLACK, image.getPixel(90, 50));
        assertEquals(Color.TRANSPARENT, image.getPixel(90, 10));
        // The Base64 form must decode to exactly the same PNG bytes.
        assertArrayEquals(png, Base64.decode(pad.GetBase64Bitmap(), Base64.DEFAULT));

        // a new bitmap wipes the signature
        pad.putANewBitmap();
        png = pad.Getitmap();
        assertEquals(Color.TRANSPARENT, BitmapFactory.decodeByteArray(png, 0, png.length).getPixel(90, 50));
    }

    @Test
    public void aSignatureSurvivesTheViewShrinkingAndGrowingBack() {
        FirmaView pad = padWithInk();
        stroke(pad);

        // the soft keyboard shrinks the layout, then it closes again
        pad.layout(0, 0, 200, 40);
        // Back to 200x100 after a 40 px tall layout, which would cut off y 50. The ink at (90, 50)
        // must still be there.
        pad.layout(0, 0, 200, 100);

        byte[] png = pad.Getitmap();
        Bitmap image = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(Color.BLACK, image.getPixel(90, 50));
    }

    /** A 200x100 pad with black ink 8 px wide. */
    private static FirmaView padWithInk() {
        FirmaView pad = new FirmaView(RuntimeEnvironment.getApplication());
        Paint ink = new Paint();
        ink.setColor(Color.BLACK);
        ink.setStyle(Paint.Style.STROKE);
        ink.setStrokeWidth(8f);
        pad.setmPaint(ink);
        pad.layout(0, 0, 200, 100);
        return pad;
    }

    /** A horizontal stroke across the middle, from x 20 to 180 at y 50. */
    private static void stroke(FirmaView pad) {
        touch(pad, MotionEvent.ACTION_DOWN, 20, 50);
        touch(pad, MotionEvent.ACTION_MOVE, 100, 50);
        touch(pad, MotionEvent.ACTION_MOVE, 180, 50);
        touch(pad, MotionEvent.ACTION_UP, 180, 50);
    }

    private static void touch(FirmaView pad, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are the same. The last argument is meta state, so no modifier
        // keys.
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        pad.onTouchEvent(e);
        // MotionEvent comes from a pool, so it is returned once the view has handled it.
        e.recycle();
    }
}
