/*
 * Static helpers for camera capture, photo post-processing, turning content Uris into Attachment
 * objects, delayed execution and reading the app version. In the camera flow, runPhotoIntent
 * creates an empty .jpg in the cache's export directory and hands its FileProvider Uri to the
 * camera under TAKE_PHOTO_CODE. It also returns that Uri to the caller.
 * processPhotoIntent(Context, Uri) can then shrink the photo according to the PHOTO_QUALITY
 * preference, with resizeImage and savebitmap writing the result into the export directory under
 * the Uri's last path segment. Most failures are shown as toasts or logged, and null is returned
 * instead of throwing.
 */
package it.ies.mdbdroid.components;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import it.ies.mdbdroid.MDBHelper;
import it.ies.mdbdroid.R;
import it.ies.mdbdroid.adapters.ImageAttachAdapter;
import it.ies.mdbdroid.fragments.Attachment;
import it.ies.mdbdroid.managers.dataobjects.DBClass;
import it.ies.mdbdroid.managers.dataobjects.DBDocumentTypes;
import it.ies.support.common.Common;
import it.ies.support.components.IesToast;
import it.ies.support.utils.ImageUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class Utils {
    private static final String TAG = "MDB_UTILS";
    /**
     * Request code that both camera helpers pass to startActivityForResult; the caller's
     * onActivityResult must compare against it.
     */
    public static final int TAKE_PHOTO_CODE = 6789;

    /**
     * Returns the content Uri of the file the camera should fill. It returns null when the CAMERA
     * permission is missing or the file cannot be created; in each null case a toast has been
     * shown and no camera activity was started.
     */
    public static Uri runPhotoIntent(Activity a, String provider, String indirizzo, String fileName) {
        if (ContextCompat.checkSelfPermission(a, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            Toast toast = IesToast.ShowIesToast(a, a.getString(R.string.Autorizzazioni_Mancanti), Toast.LENGTH_LONG);
            toast.show();
        } else {
            File path = new File(a.getCacheDir(), "export");
            // mkdirs returns false when the directory already exists, which is no error here; only
            // an actual creation is logged.
            if (path.mkdirs()) Log.d(TAG, "DIRECTORY CREATED");
            String nomeMese = Common.TimeStamp_Stringa();
            // Whitespace is stripped from indirizzo, so fileName IMG with indirizzo "A B C" gives
            // IMG_ABC_, followed by the timestamp string and .jpg.
            String pref = fileName + "_" + indirizzo.replaceAll("\\s+", "") + "_" + nomeMese;
            pref += ".jpg";
            String fullPath = path + "/" + pref;
            File outFile = new File(fullPath);
            try {
                // createNewFile returns false when a file of that name already exists; that case
                // shows a toast and falls through to return null.
                if (outFile.createNewFile()) {
                    // getUriForFile throws IllegalArgumentException when the provider's configured
                    // paths do not cover this file; only IOException is caught here.
                    Uri uri = FileProvider.getUriForFile(
                            a,
                            provider,
                            outFile);
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // Grants the receiving camera activity read access to the content Uri.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                    // Path and name ride in the request only (cameras do not echo them back), so
                    // the caller keeps the returned Uri to find the file again.
                    intent.putExtra("PATH_NAME", fullPath);
                    intent.putExtra("FILE_NAME", pref);
                    a.startActivityForResult(intent, TAKE_PHOTO_CODE);
                    return uri;
                } else {
                    Toast toast = IesToast.ShowIesToast(a, "Problemi con la creazione del file", Toast.LENGTH_LONG);
                    toast.show();
                }
            } catch (IOException ex) {
                Toast toast = IesToast.ShowIesToast(a, "Problemi con la creazione del file", Toast.LENGTH_LONG);
                toast.show();
            }
        }
        return null;
    }

    /**
     * Creates the same kind of named empty file as runPhotoIntent, but without a permission check
     * and without EXTRA_OUTPUT. The camera is therefore given no target file and, per the
     * platform's convention, returns only a small bitmap in the result. This method always returns
     * null.
     */
    public static Uri runRawPhotoIntent(Activity a, String provider, String indirizzo, String fileName) {
        File path = new File(a.getCacheDir(), "export");
        if (path.mkdirs()) Log.d(TAG, "DIRECTORY CREATED");
        String nomeMese = Common.TimeStamp_Stringa();
        String pref = fileName + "_" + indirizzo.replaceAll("\\s+", "") + "_" + nomeMese;
        pref += ".jpg";
        String fullPath = path + "/" + pref;
        File outFile = new File(fullPath);
        try {
            if (outFile.createNewFile()) {
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                a.startActivityForResult(cameraIntent, Utils.TAKE_PHOTO_CODE);
            } else {
                Toast toast = IesToast.ShowIesToast(a, "Problemi con la creazione del file", Toast.LENGTH_LONG);
                toast.show();
            }
        } catch (IOException ex) {
            Toast toast = IesToast.ShowIesToast(a, "Problemi con la creazione del file", Toast.LENGTH_LONG);
            toast.show();
        }
        return null;
    }

    /**
     * Reads the file named by the PATH_NAME extra fully into memory, decodes it, lets ImageUtils
     * scale it and re-encodes it as JPEG at quality 80. The buffer is sized from File.length,
     * which is 0 for a missing file. Opening that file then throws FileNotFoundException, an
     * IOException, so the method returns null.
     */
    public static ImageFileResult processPhotoIntent(Intent i) {
        String fullPath = i.getStringExtra("PATH_NAME");
        String fileName = i.getStringExtra("FILE_NAME");
        File f = new File(fullPath);
        int length = (int)f.length();
        byte[] bytes = new byte[(int)f.length()];
        try {
            BufferedInputStream buf = new BufferedInputStream(new FileInputStream(f));
            int read = buf.read(bytes, 0, bytes.length);
            Log.d(TAG, "RESULT: " + read);
            buf.close();
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, length);
            ImageUtils iUs = new ImageUtils();
            Bitmap scaledBMP = iUs.GetJpegScaledBitmap(bitmap);
            byte[] imageBytes = iUs.getJpegBytesFromBitmap(scaledBMP, 80);
            ImageFileResult _result = new ImageFileResult();
            _result.bitmap = scaledBMP;
            _result.fileName = fileName;
            _result.fullPath = fullPath;
            _result.imageBytes = imageBytes;
            return _result;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static Uri getUriFromPhotoResult(Intent i) {
        String fullPath = i.getStringExtra("PATH_NAME");
        String fileName = i.getStringExtra("FILE_NAME");
        File f = new File(fullPath);
        return Uri.fromFile(f);
    }

    /**
     * categoryID is an index into the DBClass document type list, not an ID. The type at that
     * index supplies the ID stored as the category code, so index 2 holding a type with ID 7
     * stores 7. Any failure, such as an out-of-range index, an unreadable Uri or null coordinates,
     * is caught and yields null.
     */
    static public Attachment extractAttachFromUri(Activity a, Uri uri, DBClass dbclass, int categoryID, List<Integer> docTypes, String coordinates, Location loc) {
        Attachment newAtt = null;
        try {
            List<DBDocumentTypes> t = dbclass.getDocumentsTypes();
            dbclass.getDocumentsCategories();
            InputStream iStream = a.getContentResolver().openInputStream(uri);
            int categoryCode = 1;
            DBDocumentTypes currT = t.get(categoryID);
            categoryCode = currT.getID();
            // The whole stream is read into memory before the Attachment is built.
            byte[] inputData = MDBHelper.getBytes(iStream);
            iStream.close();
            newAtt = new Attachment(uri.getPath(), inputData, Integer.valueOf(categoryCode), docTypes, coordinates.toString(), uri.toString(),loc);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return newAtt;
    }

    /**
     * Works like extractAttachFromUri but needs no DBClass, and the category code is always 0; any
     * failure again yields null.
     */
    static public Attachment extractSimpleAttachFromUri(Activity a, Uri uri, int categoryID, List<Integer> docTypes, String coordinates, Location loc) {
        Attachment newAtt = null;
        try {
            InputStream iStream = a.getContentResolver().openInputStream(uri);
            int categoryCode = 0;
            byte[] inputData = MDBHelper.getBytes(iStream);
            iStream.close();
            newAtt = new Attachment(uri.getPath(), inputData, Integer.valueOf(categoryCode), docTypes, coordinates.toString(), uri.toString(),loc);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return newAtt;
    }

    /**
     * Sleeps for delay milliseconds on a new thread and then runs the task on that same thread,
     * not the UI thread, so the task must not touch views directly. An interrupt during the sleep
     * skips the task, and any exception is printed to stderr.
     */
    public static void runDelayed(Runnable runnable, int delay) {
        new Thread(() -> {
            try {
                Thread.sleep(delay);
                runnable.run();
            }
            catch (Exception e) {
                System.err.println(e);
            }
        }).start();
    }

    /**
     * Decodes in two passes: the bounds pass reads only the dimensions, and the second pass
     * decodes with a power-of-two inSampleSize. Errors are only logged, and the file is then left
     * unchanged.
     */
    public static void resizeImage(Context c, Uri uri, final int targetSize) {
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            InputStream input = c.getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(input, null, o);
            input.close();

            int width_tmp = o.outWidth, height_tmp = o.outHeight;
            int scale = 1;
            // Halves while both halves stay at or above targetSize. A 4000x3000 image with target
            // 720 goes to 2000x1500, then 1000x750, and stops because 500 < 720, giving scale 4.
            // An image already smaller than the target keeps scale 1.
            while (true) {
                if (width_tmp / 2 < targetSize || height_tmp / 2 < targetSize)
                    break;
                width_tmp /= 2;
                height_tmp /= 2;
                scale *= 2;
            }

//Decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            // The bounds pass consumed the first stream, so the Uri is opened again.
            input = c.getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(input, null, o2);
            input.close();

            bitmap = ImageAttachAdapter.rotateImageIfRequired(c, bitmap, uri);
            savebitmap(c, bitmap, uri);
        } catch (Exception e) {
            Log.d(TAG, "RESIZE IMAGE ERROR");
        }
    }

    /**
     * Writes the bitmap as JPEG at quality 90 into cache/export, named after the Uri's last path
     * segment. An existing file of that name is overwritten, because the result of createNewFile
     * is not checked and FileOutputStream truncates. IO failures propagate to the caller.
     */
    public static File savebitmap(Context c, Bitmap bmp, Uri fileUri) throws IOException {
        File dstFileTmp = null;
        List<String> pathSegments = fileUri.getPathSegments();
        String fileName = pathSegments.get(pathSegments.size() - 1);
        File path = new File(c.getCacheDir(), "export");
        if (path.mkdirs()) {
            Log.d(TAG, "DIRECTORY CREATED");
        }
        String fullPath = path + "/" + fileName;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 90, bytes);

        dstFileTmp = new File(fullPath);
        dstFileTmp.createNewFile();

        FileOutputStream fo = new FileOutputStream(dstFileTmp);
        fo.write(bytes.toByteArray());
        fo.close();
        return dstFileTmp;
    }

    /**
     * Resizes according to the PHOTO_QUALITY preference, which is LOW when unset. HIGH leaves the
     * file untouched, MEDIUM targets 1080 and any other value targets 720; the halving in
     * resizeImage never takes either side below the target.
     */
    public static void processPhotoIntent(Context c, Uri fileUri) {
        SharedPreferences sp = c.getSharedPreferences(c.getString(it.ies.support.R.string.user_data), Context.MODE_PRIVATE);
        String qualita = sp.getString("PHOTO_QUALITY", "LOW");
        if (qualita != null && !qualita.equals("HIGH")) {
            if ("MEDIUM".equals(qualita)) {
                resizeImage(c, fileUri, Integer.parseInt("1080"));
            } else {//LOW
                resizeImage(c, fileUri, Integer.parseInt("720"));
            }
        }
    }

    /**
     * Returns the package versionName, or "0" when the package lookup fails.
     */
    public static String getVersionName(Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "0";
        }
    }

    /**
     * Returns the package versionCode, or 0 when the package lookup fails.
     */
    public static Integer getVersionCode(Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Being Serializable, this boolean flag and date pair can be put into a Bundle or an Intent
     * extra.
     */
    public static class Esito_Richiesta_Date implements Serializable {
        public boolean Errori;
        public Date data;
    }
}
