/*
 * Receives progress as a percentage; the tests expect the last report of a download to be 100.
 */
package com.welnemex.util;

public interface ProgressListener {
    void onProgress(float percent);
}
