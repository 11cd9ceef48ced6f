/*
 * A React Native bridge module that lets JavaScript start Android activities and get their results
 * back as promises. askUserForPhotoSource opens the camera through FileUtils, share copies a file
 * into a cache sub-folder and opens a chooser for it, and startActivity builds an Intent from a
 * map of options. Each of these stores its Promise in the shared promise field before launching,
 * and onActivityResult picks the branch by request code, then settles and clears that promise.
 * Only one promise is held at a time, so a second call made before the first result arrives
 * replaces it.
 */
package com.welnemex.spectro.intent;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.BadParcelableException;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.welnemex.spectro.BuildConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class IntentLauncherModule extends ReactContextBaseJavaModule
  implements ActivityEventListener {
  /**
   * Request codes tell onActivityResult which branch to run; share and startActivity both use
   * SHARE_REQUEST_CODE, so their results are handled the same way.
   */
  public static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 111;
  private static final int SHARE_REQUEST_CODE = 12;
  private static final int REQUEST_CAMERA_ACCESS = 13;

  private static final String TAG_EXTRA = "extra";
  private static final String ATTR_CLASS_NAME = "className";
  private static final String ATTR_PACKAGE_NAME = "packageName";
  private static final String ATTR_ACTION = "action";
  private static final String ATTR_DATA = "data";
  private static final String ATTR_TYPE = "type";
  private static final String ATTR_FLAGS = "flags";
  private static final String ATTR_CATEGORY = "category";
  /**
   * The promise still waiting for an activity result; it is set just before launching and set to
   * null in onActivityResult.
   */
  Promise promise;
  /**
   * The file the camera app is asked to write into, as returned by FileUtils.openCameraIntent; it
   * is cleared once the capture result has been handled.
   */
  File mImageLocation;

  public IntentLauncherModule(ReactApplicationContext reactContext) {
    super(reactContext);
    // Registering here is what routes results from this module's launches into onActivityResult.
    reactContext.addActivityEventListener(this);
  }

  /**
   * Streams src into destination in 4096-byte chunks, creating or truncating destination; both
   * streams close via try-with-resources, and the error is printed and then rethrown so callers
   * can reject.
   */
  public static void copyContents(File src, File destination) throws IOException {
    try (FileInputStream input = new FileInputStream(src);
         FileOutputStream output = new FileOutputStream(destination)) {
      int len = 0;
      byte[] buf = new byte[4096];
      // read returns -1 at end of stream; a 10000-byte file is written as 4096, 4096 and 1808
      // bytes.
      while ((len = input.read(buf)) != -1) {
        output.write(buf, 0, len);
      }
    } catch (IOException e) {
      e.printStackTrace();
      throw e;
    }
  }

  @ReactMethod
  public void askUserForPhotoSource(ReadableMap options, Promise promise) {
    Activity activity = getCurrentActivity();
    if (activity == null) {
      promise.reject(new Exception("activity is null"));
      return;
    }

    int permissionCheck =
      activity.checkPermission(Manifest.permission.CAMERA, Process.myPid(), Process.myUid());
    boolean hasPermission = permissionCheck == PackageManager.PERMISSION_GRANTED;

    // Before Android M the permission is granted at install, so a runtime request happens only on
    // M and later; the promise is rejected at once and the caller must call again after the user
    // answers.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !hasPermission) {
      ActivityCompat.requestPermissions(
        getCurrentActivity(), new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_ACCESS);
      promise.reject(new Exception("camera permission not granted"));
    } else {
      try {
        mImageLocation = FileUtils.openCameraIntent(getCurrentActivity(),
          CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
        // The promise is stored only after the camera intent launched, so an IOException rejects
        // directly and leaves nothing pending.
        this.promise = promise;
      } catch (IOException ex) {
        promise.reject(ex);
      }
    }
  }

  @ReactMethod
  public void share(ReadableMap options, Promise promise) {
    // If the given path does not exist, a file with the same name in the cache directory is used
    // instead.
    File source = new File(options.getString("file_path"));
    if (!source.exists()) {
      source = new File(getReactApplicationContext().getCacheDir(), source.getName());
    }

    Log.d("Variable-SDK", "source_file: " + source.getPath());

    // The share type itself names the cache sub-folder
    String subFolder = options.getString("share_type");

    switch (subFolder) {
      case "images":
        break;
      case "inspections":
        break;
    }

    File cacheDir = getReactApplicationContext().getCacheDir();
    // share_type is joined onto the cache directory, so "images" gives cacheDir/images.
    File parentContent = new File(cacheDir, subFolder);
    try {
      // Canonical paths resolve ".." and links, so a share_type such as "../x" that points outside
      // the cache is rejected before any folder is created.
      if (!isWithin(cacheDir, parentContent)) {
        promise.reject(new IllegalArgumentException("share_type must name a folder inside the cache"));
        return;
      }
    } catch (IOException ex) {
      promise.reject(ex);
      return;
    }
    parentContent.mkdirs();

    // The copy is named with a millisecond prefix, like "1712345678901-photo.jpg", so repeated
    // shares of the same name get distinct files.
    final File sharedFile = new File(parentContent, String.format("%s-%s", System.currentTimeMillis(),
      source.getName()));
    try {
      IntentLauncherModule.copyContents(source, sharedFile);
    } catch (IOException ex) {
      promise.reject(ex);
      return;
    }
    // The source is removed after the copy, so the shared file exists only under the cache folder.
    source.delete();

    // The authority is the application ID plus ".files" and has to match a FileProvider declared
    // for the app, or getUriForFile throws.
    String authority = String.format("%s.files", BuildConfig.APPLICATION_ID);
    Uri fileUri = FileProvider.getUriForFile(getReactApplicationContext(), authority, sharedFile);

    Intent shareIntent =
      ShareCompat.IntentBuilder.from(getCurrentActivity()).setStream(fileUri).getIntent();
    // The read grant lets the receiving app open the content URI without holding storage
    // permissions.
    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

    if (options.hasKey("mime_type")) {
      shareIntent.setType(options.getString("mime_type"));
    }

    Intent chooser = Intent.createChooser(shareIntent, options.getString("dialog_text"));

    this.promise = promise;
    getReactApplicationContext().startActivityForResult(chooser, SHARE_REQUEST_CODE, null);
  }

  @ReactMethod
  public void startActivity(ReadableMap options, Promise promise) {
    this.promise = promise;
    // Every option is optional; an empty map produces an empty Intent.
    Intent intent = new Intent();
    if (options.hasKey(ATTR_CLASS_NAME)) {
      ComponentName component;
      // Without a package name the class is resolved against this app's own package.
      if (options.hasKey(ATTR_PACKAGE_NAME)) {
        component = new ComponentName(options.getString(ATTR_PACKAGE_NAME),
          options.getString(ATTR_CLASS_NAME));
      } else {
        component = new ComponentName(getReactApplicationContext(),
          options.getString(ATTR_CLASS_NAME));
      }
      intent.setComponent(component);
    }
    if (options.hasKey(ATTR_ACTION)) {
      intent.setAction(options.getString(ATTR_ACTION));
    }
    if (options.hasKey(ATTR_DATA)) {
      intent.setData(Uri.parse(options.getString(ATTR_DATA)));
    }
    if (options.hasKey(ATTR_TYPE)) {
      intent.setType(options.getString(ATTR_TYPE));
    }
    if (options.hasKey(TAG_EXTRA)) {
      Bundle bundle = Arguments.toBundle(options.getMap(TAG_EXTRA));
      // EXTRA_STREAM arrives from JavaScript as a string, so it is parsed and stored again as a
      // Uri parcelable.
      if (bundle.containsKey(Intent.EXTRA_STREAM)) {
        String previousUri = bundle.getString(Intent.EXTRA_STREAM);
        bundle.remove(previousUri);
        Uri formattedUri = Uri.parse(previousUri);
        bundle.putParcelable(Intent.EXTRA_STREAM, formattedUri);
      }

      intent.putExtras(bundle);
    }
    if (options.hasKey(ATTR_FLAGS)) {
      // addFlags ORs the given bits into any flags already on the intent.
      intent.addFlags(options.getInt(ATTR_FLAGS));
    }
    if (options.hasKey(ATTR_CATEGORY)) {
      intent.addCategory(options.getString(ATTR_CATEGORY));
    }

    try {
      getReactApplicationContext().startActivityForResult(intent, SHARE_REQUEST_CODE, null);
    } catch (ActivityNotFoundException ex) {
      // A failed launch rejects and clears the promise so no result callback will find it later.
      this.promise.reject(ex);
      this.promise = null;
    }
  }

  /**
   * Returns true when candidate is base itself or lies below it; the separator is appended so
   * "/data/cache2" is not counted as inside "/data/cache".
   */
  private static boolean isWithin(File base, File candidate) throws IOException {
    String basePath = base.getCanonicalPath();
    String candidatePath = candidate.getCanonicalPath();
    return candidatePath.equals(basePath)
      || candidatePath.startsWith(basePath.endsWith(File.separator)
        ? basePath : basePath + File.separator);
  }

  @Override
  public String getName() {
    // JavaScript reaches this module as NativeModules.IntentLauncher.
    return "IntentLauncher";
  }

  @Override
  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    if(requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
      // A cancelled capture resolves with an empty uri instead of rejecting.
      if (resultCode == Activity.RESULT_CANCELED) {
        WritableMap resultMap = Arguments.createMap();
        resultMap.putString("uri", "");
        promise.resolve(resultMap);
        promise = null;
        mImageLocation = null;
      } else if (resultCode == Activity.RESULT_OK) {
        if (mImageLocation == null) {
          mImageLocation = null;
          promise.reject("0001", "file system error");
          promise = null;
          new AlertDialog.Builder(activity)
                  .setTitle("File Error")
                  .setMessage("We encountered an unknown error with your file system. Please try " +
                          "again later.")
                  .show();
          return;
        }

        // When the expected file is still empty but the camera returned a URI in data, the empty
        // file is deleted and the real path is resolved through FileUtils.getPath.
        if (mImageLocation.length() == 0 && data != null && data.getData() != null) {
          mImageLocation.delete();
          String path = FileUtils.getPath(getReactApplicationContext(), data.getData());
          mImageLocation = new File(path);
        }

        WritableMap resultMap = Arguments.createMap();
        resultMap.putString("uri", Uri.fromFile(mImageLocation).toString());
        mImageLocation = null;
        promise.resolve(resultMap);
        promise = null;
      }
    } else if(requestCode == SHARE_REQUEST_CODE) {
      // resultCode, data and extra are filled in only when data is non-null; otherwise the promise
      // resolves with an empty map.
      WritableMap resultMap = Arguments.createMap();
      try {
        if(data != null) {
          resultMap.putInt("resultCode", resultCode);
          Uri uri = data.getData();
          if(uri != null)
            resultMap.putString("data", uri.toString());
          Bundle bundle = data.getExtras();
          if(bundle != null)
            resultMap.putMap("extra", Arguments.fromBundle(bundle));
        }
      } catch (BadParcelableException e) {
        if(promise != null)
          promise.resolve(resultMap);
        promise = null;
        return;
      } finally {
        if(promise != null)
          promise.resolve(resultMap);
      }
    }
    // The pending promise is cleared after every result that reaches this listener, whatever its
    // request code.
    promise = null;
  }

  /**
   * Required by ActivityEventListener; new intents need no handling here.
   */
  @Override
  public void onNewIntent(final Intent intent) {
  }
}
