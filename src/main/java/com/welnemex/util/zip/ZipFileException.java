package com.welnemex.util.zip;

import com.welnemex.error.VariableException;

/**
 * Download failures of ZipFileDownloadTask. A VariableException, so the failure can reach the
 * SDK error listeners unchanged.
 */
public class ZipFileException extends VariableException {
    /**
     * Shared instances with fixed codes 9020 to 9023. The connect test expects 9021 on JS for
     * content not available.
     */
    public static final ZipFileException NETWORK_ERROR = new ZipFileException(9020, "no response from server");
    public static final ZipFileException MISSING_CONTENT = new ZipFileException(9021, "content not available");
    public static final ZipFileException DOWNLOAD_ERROR = new ZipFileException(9022, "failed to write download");
    public static final ZipFileException DECOMPRESSION_ERROR = new ZipFileException(9023, "failed to decompress archive");

    /**
     * Package-private, so codes outside these four are not created from other packages.
     */
    ZipFileException(int code, String message) {
        super(code, message);
    }
}
