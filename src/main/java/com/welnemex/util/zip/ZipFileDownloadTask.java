/*
 * Downloads a zip archive through a Retrofit call, streams it to a randomly named file in the
 * app's files directory, then extracts the entries matched by the given ZipFileNode list in
 * parallel and deletes the archive. Progress goes to the optional listener through
 * ThreadMarshaller on a single 0–100 scale, with the download filling the first 33 points and
 * extraction the rest. cancel() sets a flag that the download loop checks, and isRunning() reports
 * whether that flag is still unset.
 */
package com.welnemex.util.zip;

import android.content.Context;

import com.welnemex.util.CancelableTask;
import com.welnemex.util.ProgressListener;
import com.welnemex.util.ThreadMarshaller;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.annotation.Nullable;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

public class ZipFileDownloadTask implements CancelableTask {

  /**
   * Share of overall progress given to the download phase; decompressArchive starts its counter at
   * the same share, so both phases meet at 33.
   */
  private static float DOWNLOAD_TASK_WEIGHT = 0.33F;
  private final Context context;
  @Nullable private final ProgressListener listener;
  /**
   * Volatile because cancel() may be called from another thread while the copy loop reads the
   * flag.
   */
  private volatile boolean isCanceled = false;

  private final Call<ResponseBody> call;
  private final List<ZipFileNode> nodes;

  public ZipFileDownloadTask(
      Context context,
      Call<ResponseBody> call,
      List<ZipFileNode> nodes,
      @Nullable ProgressListener listener) {
    this.context = context;
    this.call = call;
    this.nodes = nodes;
    this.listener = listener;
  }

  /**
   * Runs the whole download-then-extract sequence on the calling thread, blocking until the
   * matched entries are written or a ZipFileException is thrown.
   */
  public void download() throws IOException {
    Response<ResponseBody> response = null;
    // An IOException from execute() leaves response null and maps to NETWORK_ERROR, while a
    // non-2xx reply reaches the catch through the throw below and maps to MISSING_CONTENT.
    try {
      response = call.execute();
      if (!response.isSuccessful()) {
        throw new IOException("download failed");
      }
    } catch (IOException e) {
      if (response == null) {
        throw ZipFileException.NETWORK_ERROR;
      }

      if (!response.isSuccessful()) {
        throw ZipFileException.MISSING_CONTENT;
      }
    }

    // Try-with-resources closes the body, and with it the network stream, only after extraction
    // has finished.
    try (ResponseBody body = response.body()) {
      if (body == null) {
        throw new IOException("download failed");
      }
      File archive = writeResponseBodyToDisk(context, body);
      decompressArchive(archive, nodes);
    }
  }

  private File writeResponseBodyToDisk(Context context, ResponseBody body) throws IOException {
    // A random UUID name keeps concurrent tasks from writing to the same temporary file.
    File rawFilePath = new File(context.getFilesDir(), UUID.randomUUID() + ".zip");

    try (InputStream inputStream = body.byteStream();
        OutputStream outputStream = new FileOutputStream(rawFilePath)) {

      byte[] buffer = new byte[8096];
      long fileSize = body.contentLength();
      long fileSizeDownloaded = 0;

      long lastDispatched = -1;
      int read;
      // The cancel flag is checked once per buffer, so cancelling stops the copy after the current
      // chunk at most.
      while ((read = inputStream.read(buffer)) != -1 && !isCanceled) {
        outputStream.write(buffer, 0, read);
        if (listener != null) {
          fileSizeDownloaded += read;
          // Maps the byte count to 0–100 and scales it by the weight: at half the content length,
          // 50 becomes round(50 × 0.33) = 17, and a finished download gives 33.
          double progress = fileSizeDownloaded * 1.0 / fileSize * 100.0;
          int progressInt = (int) Math.round(progress);
          int weightProgress = Math.round(progressInt * DOWNLOAD_TASK_WEIGHT);
          // Only changed values are dispatched, so the 0–33 range yields at most 34 callbacks
          // however many chunks arrive.
          if (weightProgress != lastDispatched) {
            ThreadMarshaller.dispatch(() -> listener.onProgress(weightProgress));
            lastDispatched = weightProgress;
          }
        }
      }
      outputStream.flush();
    } catch (IOException e) {
      // Any read or write failure, including failing to create the output file, becomes
      // DOWNLOAD_ERROR.
      throw ZipFileException.DOWNLOAD_ERROR;
    }

    return rawFilePath;
  }

  private void decompressArchive(File src, List<ZipFileNode> nodes) throws IOException {
    List<Runnable> taskList = new ArrayList<>();
    try (ZipFile zipFile = new ZipFile(src)) {
      ProgressListener localListener = null;
      if (listener != null) {
        // The counter is kept in hundredths of a percent so fractional shares keep two decimals
        // before division; it starts at 3300, the end of the download phase.
        AtomicInteger uncompressProgress =
            new AtomicInteger(Math.round(DOWNLOAD_TASK_WEIGHT * 10000));
        localListener =
            (progress) -> {
              // Each per-entry delta in whole percent is scaled to the remaining 66.67 points: a
              // delta of 5 adds round(333.35) = 333, moving 3300 to 3633, which dispatches 36.
              int cumulate = uncompressProgress.addAndGet(Math.round(progress * 100 * 0.6667F));
              int percentage = cumulate / 100;
              ThreadMarshaller.dispatch(() -> listener.onProgress(percentage));
            };
      }

      Enumeration<? extends ZipEntry> entries = zipFile.entries();
      while (entries.hasMoreElements()) {
        ZipEntry element = entries.nextElement();
        // Entries no node claims, and directory entries, are skipped; catch-all nodes create
        // parent directories when writing each file.
        ZipFileNode node = ZipFileNode.find(nodes, element);
        if (node == null || element.isDirectory()) {
          continue;
        }
        taskList.add(node.decompressFileAsync(zipFile, element, localListener));
      }

      // Each task reads its own entry from the shared ZipFile; forEach returns only after all
      // tasks finish, so the finally deletes the archive after extraction, and an unchecked
      // ZipFileException from a task propagates out of it.
      taskList.parallelStream().forEach(Runnable::run);
    } catch (IOException e) {
      throw ZipFileException.DECOMPRESSION_ERROR;
    } finally {
      src.delete();
    }
  }

  @Override
  public boolean isRunning() {
    // Reports true until cancel() is called, including after download() has returned.
    return !isCanceled;
  }

  @Override
  public void cancel() {
    isCanceled = true;
  }
}
