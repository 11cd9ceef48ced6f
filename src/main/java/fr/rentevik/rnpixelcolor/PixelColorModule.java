/*
 * React Native module, registered as "RNPixelColor", that returns the colour of one pixel in an
 * image given by URI. getHex decodes the image with ImageDecoder on API 29 and later, or with
 * MediaStore's getBitmap before that, reads the pixel at coord.x and coord.y, and answers through
 * the callback as (error, hex). Both decoders produce an uppercase "#RRGGBB" string and recycle
 * every bitmap they create.
 */
package fr.rentevik.rnpixelcolor;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

import java.io.IOException;

public class PixelColorModule extends ReactContextBaseJavaModule {

  private final Context context;

  private ContentResolver getContentResolver() {
    return context.getContentResolver();
  }

  public PixelColorModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.context = reactContext;
  }

  @ReactMethod
  public void getHex(String path, ReadableMap coord, Callback callback) {
    try {
      String hex =
          Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
              ? extract(Uri.parse(path), coord.getInt("x"), coord.getInt("y"))
              : legacyExtract(Uri.parse(path), coord.getInt("x"), coord.getInt("y"));
      callback.invoke(null, hex);
    } catch (IOException | IllegalArgumentException e) {
      e.printStackTrace();
      callback.invoke(e.getMessage(), "");
    }
  }

  @Deprecated
  public String legacyExtract(Uri imageUri, int x, int y) throws IOException {
    Bitmap b = null;
    try {
      b = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
      // An immutable bitmap is copied to ARGB_8888 before reading, which keeps every colour bit.
      if (!b.isMutable()) {
        Bitmap bm = b.copy(Bitmap.Config.ARGB_8888, false);
        // The original is recycled at once because b now points to the copy, which the finally
        // block recycles.
        b.recycle();
        b = bm;
      }
      int pixel = b.getPixel(x, y);
      // Drops the alpha byte: 0xFF336699 becomes "#336699"; the alpha is set to 0xFF first so
      // the substring always starts at the colour.
      return "#" + Integer.toHexString(pixel | 0xFF000000).substring(2).toUpperCase();
    } finally {
      // Null only when decoding threw before assignment.
      if (b != null) {
        b.recycle();
      }
    }
  }

  public String extract(Uri imageUri, int x, int y) throws IOException {
    Bitmap b = null;
    try {
      // The source is read through the ContentResolver, so the path must parse to a URI the
      // resolver can open.
      ImageDecoder.Source source = ImageDecoder.createSource(getContentResolver(), imageUri);
      b = ImageDecoder.decodeBitmap(source);
      // Same immutable copy step as the legacy path, with the same ARGB_8888 precision.
      if (!b.isMutable()) {
        Bitmap bm = b.copy(Bitmap.Config.ARGB_8888, false);
        b.recycle();
        b = bm;
      }
      int pixel = b.getPixel(x, y);
      return "#" + Integer.toHexString(pixel | 0xFF000000).substring(2).toUpperCase();
    } finally {
      if (b != null) {
        b.recycle();
      }
    }
  }

  @Override
  public String getName() {
    // Name under which JavaScript finds this module in NativeModules.
    return "RNPixelColor";
  }
}
