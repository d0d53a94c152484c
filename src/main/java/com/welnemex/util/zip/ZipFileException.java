/*
 * Names the ways a zip download can fail as three shared IOException instances.
 */
package com.welnemex.util.zip;

import java.io.IOException;

public class ZipFileException extends IOException {
    public static final ZipFileException DOWNLOAD_ERROR = new ZipFileException("failed to download the zip file");
    public static final ZipFileException DECOMPRESSION_ERROR = new ZipFileException("failed to decompress the zip file");
    public static final ZipFileException MISSING_CONTENT = new ZipFileException("the zip file lacks its content");

    /**
     * Private, so these three constants are the only instances and callers can compare them by
     * identity. Their stack traces point to class initialisation, not to where they are thrown.
     */
    private ZipFileException(String message) {
        super(message);
    }
}
