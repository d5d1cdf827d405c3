/*
 * Scales bitmaps to a target width, keeping the aspect ratio, compresses them to JPEG, and returns
 * the result as a bitmap or as an unwrapped Base64 string.
 */
package it.ies.support.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class ImageUtils {

    /**
     * Scales to width 1920 and round-trips through JPEG at quality 100 before decoding; the
     * overload below does the same at width 600.
     */
    public Bitmap GetJpegScaledBitmap(Bitmap map,int quality) {

        Bitmap bmaestimated = getScaledBitmap(map,1920);
        byte[] bytes = getJpegBytesFromBitmap(bmaestimated,100);

        return BitmapFactory.decodeStream(new ByteArrayInputStream(bytes));
    }

    public Bitmap GetJpegScaledBitmap(Bitmap map) {

        Bitmap bmaestimated = getScaledBitmap(map,600);
        byte[] bytes = getJpegBytesFromBitmap(bmaestimated,100);

        return BitmapFactory.decodeStream(new ByteArrayInputStream(bytes));
    }

    public byte[] getJpegBytesFromBitmap(Bitmap bitmap, int quality) {

        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);

        return stream.toByteArray();
    }

    public Bitmap getScaledBitmap(Bitmap input,int targetWidth){

        float sourceWidth = input.getWidth();

        // Height follows the width ratio and is truncated: a 1000×750 source at width 600 gives k
        // 0.6 and height 450. Narrower sources are scaled up, and filter false skips smoothing.
        float k = targetWidth / sourceWidth;

        int newHeight = (int) (input.getHeight() * k);

        return Bitmap.createScaledBitmap(input, targetWidth, newHeight, false);

    }


    public String GetBase64StringFromByte(byte[] bts){

        // converts byte array to Base64 string
        String base64 = Base64.encodeToString(bts,Base64.NO_WRAP);

        return base64;
    }

    public String GetBase64StringFromBitmap(Bitmap input,int width,int quality){

        byte[] bts = getJpegBytesFromBitmap(getScaledBitmap(input,width),quality);

        return GetBase64StringFromByte(bts);
    }


}
