/*
 * Gives native code image files it can read. openCameraIntent creates an empty cache file and
 * hands the camera a content URI for it, and getPath turns a file or content URI into a readable
 * path. Both rely on createImageFile, which makes uniquely named JPEG files under the cache's
 * images folder. The FileProvider authority is the application ID plus .files and must match the
 * provider declared for the app.
 */
package com.welnemex.spectro.intent;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.welnemex.spectro.BuildConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;

public class FileUtils {
    private static final String AUTHORITY = BuildConfig.APPLICATION_ID + ".files";
    private static final String IMAGE_FOLDER = "images";

    /**
     * Creates an empty image file in the cache and starts the camera to write into it through the
     * FileProvider; the result reaches the activity's onActivityResult with requestCode.
     */
    public static File openCameraIntent(Activity activity, int requestCode) throws IOException {
        File image = createImageFile(activity);
        // The camera gets a content URI rather than a file path, so it can reach the app's private
        // cache file only through the granted permission.
        Uri output = FileProvider.getUriForFile(activity, AUTHORITY, image);

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        // Grants the receiving camera app read and write access to that URI.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Log.d("Variable-SDK", "camera output: " + image.getPath());
        activity.startActivityForResult(intent, requestCode);
        // Returns the file so the caller can read the photo once the result arrives.
        return image;
    }

    /**
     * A readable file path for a file or content URI: the file's own path, the media store's
     * path when it reports a readable one, else a copy of the content in the cache.
     */
    public static String getPath(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        ContentResolver resolver = context.getContentResolver();
        try (Cursor cursor = resolver.query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                // A missing DATA column or an unreadable path falls through to copying the
                // content.
                String path = column < 0 ? null : cursor.getString(column);
                if (path != null && new File(path).canRead()) {
                    return path;
                }
            }
        } catch (RuntimeException ex) {
            // A provider that rejects the query is not fatal; the content is copied instead.
            Log.d("Variable-SDK", "no media path for " + uri + ": " + ex);
        }

        try (InputStream input = resolver.openInputStream(uri)) {
            if (input == null) {
                throw new IOException("cannot open " + uri);
            }
            File copy = createImageFile(context);
            try (OutputStream output = new FileOutputStream(copy)) {
                byte[] buf = new byte[4096];
                int len;
                while ((len = input.read(buf)) != -1) {
                    output.write(buf, 0, len);
                }
            }
            return copy.getPath();
        } catch (IOException ex) {
            // I/O failures leave as an unchecked exception, so callers are not forced to catch
            // IOException.
            throw new UncheckedIOException(ex);
        }
    }

    private static File createImageFile(Context context) throws IOException {
        File folder = new File(context.getCacheDir(), IMAGE_FOLDER);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("cannot create " + folder);
        }
        // The time plus the random part that createTempFile adds keep names distinct, as in
        // IMG_<millis>_<random>.jpg.
        return File.createTempFile("IMG_" + System.currentTimeMillis() + "_", ".jpg", folder);
    }
}
