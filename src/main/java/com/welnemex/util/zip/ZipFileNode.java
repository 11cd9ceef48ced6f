/*
 * Describes where matching zip entries are extracted and writes one entry's bytes there. A node
 * holds a name fragment and a target: with a fragment, entries whose names contain it are written
 * to the target file itself; with an empty fragment, entries go under the target directory at
 * their archive paths, and any entry that would escape it is refused. find picks the node for an
 * entry, and decompressFileAsync wraps decompressFile in a Runnable that reports progress as
 * whole-percent deltas over the whole archive's uncompressed size.
 */
package com.welnemex.util.zip;

import android.text.TextUtils;
import android.util.Log;

import com.welnemex.util.ProgressListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Optional;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipFileNode {
  private final String partialFileName;
  private final File extractedFileLocation;
  private final boolean appendZipEntryFileName;

  /**
   * Builds a one-node list holding a catch-all node, so every file entry is extracted under
   * extractedLocation, keeping its path.
   */
  public static final List<ZipFileNode> all(File extractedLocation) {
    return new ArrayList<ZipFileNode>() {
          {
            add(new ZipFileNode("", extractedLocation));
          }
        };
  }

  /**
   * Returns the first node, in list order, whose fragment occurs anywhere in the entry name; a
   * lone node with an empty fragment serves as fallback, and null tells the caller to skip the
   * entry.
   */
  public static ZipFileNode find(List<ZipFileNode> nodeList, ZipEntry element) {
    Optional<ZipFileNode> nodeFounded =
        nodeList
            .stream()
            .filter(node -> element.getName().contains(node.partialFileName))
            .findFirst();
    if (nodeFounded.isPresent()) {
      return nodeFounded.get();
    } else if (nodeList.size() == 1 && TextUtils.isEmpty(nodeList.get(0).partialFileName)) {
      return nodeList.get(0);
    }
    return null;
  }

  public ZipFileNode(String fileName, File extractedFilePath) {
    this.partialFileName = fileName;
    this.extractedFileLocation = extractedFilePath;
    this.appendZipEntryFileName = TextUtils.isEmpty(partialFileName);
  }

  /**
   * Example for a catch-all node at /data/out: entry "img/a.png" gives /data/out/img/a.png with
   * img created, while "../a.png" resolves to /data/a.png and throws.
   */
  private File getCompleteFilePath(ZipEntry element) throws IOException {
    if (!appendZipEntryFileName) {
      return extractedFileLocation;
    } else {
      File file = new File(extractedFileLocation, element.getName());
      // Reject entries that would resolve outside the extraction directory
      String basePath = extractedFileLocation.getCanonicalPath() + File.separator;
      // Appending the separator to the base keeps a sibling directory such as /data/outside from
      // passing the prefix check.
      if (!file.getCanonicalPath().startsWith(basePath)) {
        throw new IOException("zip entry outside target directory: " + element.getName());
      }
      file.getParentFile().mkdirs();
      return file;
    }
  }

  void decompressFile(ZipFile zipFile, ZipEntry element, ProgressListener listener) {
    // Sums the uncompressed sizes of all entries in the archive, not just matched ones, so
    // percentages from every entry share one base.
    int totalSizeToExtract = 0;
    Enumeration<? extends ZipEntry> entries = zipFile.entries();
    while (entries.hasMoreElements()) {
      totalSizeToExtract += entries.nextElement().getSize();
    }
    try (InputStream inputStream = zipFile.getInputStream(element);
        FileOutputStream outputStream = new FileOutputStream(getCompleteFilePath(element)); ) {

      int read = 0;
      long extracted = 0;
      byte[] buffer = new byte[8096];
      int lastProgress = 0;
      // Reports only the change in whole percent since the last report: with a 200000-byte total,
      // 8096 bytes give 4 and a delta of 4, and 16192 bytes give 8 and another 4.
      while ((read = inputStream.read(buffer)) > 0) {
        outputStream.write(buffer, 0, read);
        if (listener != null) {
          extracted += read;
          double progressFraction = extracted * 1.0 / totalSizeToExtract * 100.0;
          int actualProgress = (int) Math.round(progressFraction);
          if (actualProgress != lastProgress) {
            // The caller's listener adds these deltas up into an overall figure.
            listener.onProgress(actualProgress - lastProgress);
            lastProgress = actualProgress;
          }
        }
      }
    } catch (IOException e) {
      // A failed entry fails the task.
      Log.e("Variable-SDK", "decompression error", e);
      throw ZipFileException.DECOMPRESSION_ERROR;
    }
  }

  /**
   * Returning a Runnable defers extraction, so the task can collect all entries first and run them
   * together.
   */
  Runnable decompressFileAsync(ZipFile zipFile, ZipEntry element, ProgressListener listener) {
    return () -> decompressFile(zipFile, element, listener);
  }
}
