/*
 * Backs a grid of attachment cells for a list of content URIs, and holds static helpers that
 * orient and downsample bitmaps read from such URIs. Unless noAction is set, the grid starts with
 * two action cells: an add cell that asks the hosting MDBDocumentActivity to pick a document, and
 * a camera cell that asks it to take a photo. Each URI follows them, shifted by two positions.
 * Each cell shows either a Glide thumbnail or a font glyph, chosen from the MIME type the
 * ContentResolver reports. The decode helpers open the URI once to read its bounds and again to
 * decode it.
 */
package it.ies.mdbdroid.adapters;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;

import com.bumptech.glide.Glide;

import it.ies.mdbdroid.R;
import it.ies.mdbdroid.components.MDBDocumentActivity;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ImageAttachAdapter extends BaseAdapter {

    /**
     * Used to inflate cells and start Glide loads, and cast to MDBDocumentActivity on click, so it
     * must be that activity whenever noAction is false.
     */
    private final Context ctx;
    private final ContentResolver contentResolver;
    private static final String TAG = "IMAGE_ATTACH_ADAPTER";
    /**
     * Held by reference, not copied: the constructor and putList store the caller's list, and
     * getList hands the same object back.
     */
    private List<Uri> list;
    /**
     * smallView picks the compact layout and its view ids; noAction drops the two leading action
     * cells and makes clicks return early.
     */
    private final boolean smallView, noAction;

    @Override
    public int getCount() {
        // Example: three URIs give 3 cells with noAction, or 5 without it, where positions 0 and 1
        // are the action cells and positions 2 to 4 show URIs 0 to 2.
        if(noAction)
            return list.size();
        else
            return list.size() + 2;
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View gridView;
        // A recycled convertView always matches the wanted layout, because smallView is final for
        // the adapter.
        if (convertView == null) {
            if (smallView)
                gridView = LayoutInflater.from(ctx).inflate(R.layout.attach_grid_item_small, null);
            else
                gridView = LayoutInflater.from(ctx).inflate(R.layout.attach_grid_item, null);
        } else
            gridView = convertView;

        // The listener is set on every call, because a recycled view still carries the one bound
        // to its earlier position.
        gridView.setOnClickListener(view -> {
            if(noAction)
                return;
            if (position == 0)
                ((MDBDocumentActivity) ctx).selectDocument();
            if (position == 1)
                ((MDBDocumentActivity) ctx).selectFromCamera();
        });

        // Returning false leaves the long click unconsumed.
        gridView.setOnLongClickListener(view -> {
            return false;
        });

        ImageView image;
        TextView iconText;
        if (smallView) {
            iconText = (TextView) gridView.findViewById(R.id.iconTextSmall);
            image = (ImageView) gridView.findViewById(R.id.iconImageSmall);
        } else {
            iconText = (TextView) gridView.findViewById(R.id.iconText);
            image = (ImageView) gridView.findViewById(R.id.iconImage);
        }

        // Both index choices follow the getCount layout: with action cells, position p maps to
        // list index p - 2.
        if (position > 1 || noAction) {
            Uri currentUri;
            if(!noAction)
                currentUri = list.get(position - 2);
            else
                currentUri = list.get(position);

            Log.d(TAG, "PATH: " + currentUri.getPath());

            // When getType yields null, the URI is still handed to Glide as an image in the final
            // else branch.
            String uriType = contentResolver.getType(currentUri);
            Log.d(TAG, "Current element type: " + uriType);
            if (uriType != null) {
                // Each branch sets the visibility of both views, since a recycled cell keeps
                // whatever its last binding left.
                if (uriType.contains("pdf")) {
                    iconText.setVisibility(View.VISIBLE);
                    image.setVisibility(View.GONE);
                    iconText.setText("\uf1c1");
                } else if (uriType.contains("image")) {
                    iconText.setVisibility(View.GONE);
                    image.setVisibility(View.VISIBLE);
                    Glide.with(ctx).load(currentUri).centerCrop().into(image);
                } else {
                    iconText.setText("\uf15b");
                    iconText.setVisibility(View.VISIBLE);
                    image.setVisibility(View.GONE);
                }
            } else {
                iconText.setVisibility(View.GONE);
                image.setVisibility(View.VISIBLE);
                Glide.with(ctx).load(currentUri).centerCrop().into(image);
            }
        } else {
            // Positions 0 and 1 are only reached here without noAction; each gets its own glyph
            // and hides the image view.
            if (position == 0) {
                iconText.setText("\uf067");
                iconText.setVisibility(View.VISIBLE);
                image.setVisibility(View.GONE);
            } else {
                iconText.setText("\uf030");
                iconText.setVisibility(View.VISIBLE);
                image.setVisibility(View.GONE);
            }
        }

        return gridView;
    }

    public ImageAttachAdapter(Context _context, ArrayList<Uri> _list, boolean _smallView, boolean _noAction) {
        ctx = _context;
        contentResolver = ctx.getContentResolver();
        list = _list;
        smallView = _smallView;
        noAction = _noAction;
    }

    public List<Uri> getList(){
        return list;
    }

    /**
     * notifyDataSetChanged makes the grid rebuild with the new count, including the two action
     * cells.
     */
    public void putList(List<Uri> _list) {
        list = _list;
        notifyDataSetChanged();
    }

    /**
     * Reads the EXIF orientation of the URI and returns img rotated by 90, 180 or 270 degrees to
     * match. Any other value, including the NORMAL default used when the tag is absent, returns
     * img unchanged. When a rotation applies, img is recycled, so callers must use only the
     * returned bitmap.
     */
    public static Bitmap rotateImageIfRequired(Context context, Bitmap img, Uri selectedImage) throws IOException {

        InputStream input = context.getContentResolver().openInputStream(selectedImage);
        ExifInterface ei;
        // Above API 23 the EXIF data is read from the content stream; on older versions a file URI
        // is read through its path and any other URI through the stream.
        try {
            if (Build.VERSION.SDK_INT > 23)
                ei = new ExifInterface(input);
            else
                ei = "file".equals(selectedImage.getScheme()) ? new ExifInterface(selectedImage.getPath()) : new ExifInterface(input);
        } finally {
            // ExifInterface parses the attributes while it is constructed, so the stream is no
            // longer needed once the constructor returns.
            closeQuietly(input);
        }

        // Only the three plain rotations are handled below; every other orientation value falls to
        // default.
        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return rotateImage(img, 90);

            case ExifInterface.ORIENTATION_ROTATE_180:
                return rotateImage(img, 180);

            case ExifInterface.ORIENTATION_ROTATE_270:
                return rotateImage(img, 270);

            default:
                return img;
        }
    }

    /**
     * The filter flag smooths the rotated pixels. The source bitmap is recycled here, so it must
     * not be drawn or reused after the call.
     */
    private static Bitmap rotateImage(Bitmap img, int degree) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        Bitmap rotatedImg = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, true);
        img.recycle();
        return rotatedImg;
    }

    /**
     * Tolerates null so it can run in finally blocks where opening the stream failed; close errors
     * are only printed.
     */
    private static void closeQuietly(InputStream input) {
        if (input == null)
            return;
        try {
            input.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a power-of-two sample factor, and a requested size of 0 becomes 512. Example:
     * outHeight 2000, outWidth 1500, both requests 0: the halves are 1000 and 750, both at least
     * 512, so the factor becomes 2. Then 1000/2 = 500 is below 512 and stops the loop, giving 2
     * and a decode of about 1000 by 750.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int reWi = reqHeight == 0 ? 512 : reqHeight;
        int rehe = reqWidth == 0 ? 512 : reqWidth;

        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // If the image already fits within both limits, the factor stays 1.
        if (height > reWi || width > rehe) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) >= reWi && (halfWidth / inSampleSize) >= rehe) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Two passes: the bounds-only decode fills outWidth and outHeight without allocating pixels,
     * then the URI is reopened because the first pass consumed the stream.
     */
    public Bitmap decodeSampledBitmapFromResource(Uri resId, int reqWidth, int reqHeight) {

        InputStream input = null;
        try {
            input = ctx.getContentResolver().openInputStream(resId);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeStream(input, null, options);
        // Closed before the second open, so only one stream is held at a time.
        closeQuietly(input);

        // Calculate inSampleSize
        options.inSampleSize = ImageAttachAdapter.calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        try {
            input = ctx.getContentResolver().openInputStream(resId);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        try {
            return BitmapFactory.decodeStream(input, null, options);
        } finally {
            closeQuietly(input);
        }
    }

    /**
     * scale goes straight into inSampleSize with no bounds pass. BitmapFactory rounds it down to a
     * power of two and treats values below 1 as 1, so 3 decodes at half size.
     */
    public Bitmap decodeSampledBitmapX(Uri resId, int scale) {
        InputStream input = null;
        try {
            input = ctx.getContentResolver().openInputStream(resId);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = scale;
        options.inJustDecodeBounds = false;
        try {
            return BitmapFactory.decodeStream(input, null, options);
        } finally {
            closeQuietly(input);
        }
    }
}
