/*
 * Posts work to the main looper and returns at once; the task runs only when that looper next
 * processes its messages.
 */
package com.welnemex.util;

import android.os.Handler;
import android.os.Looper;

public class ThreadMarshaller {
    /**
     * Runs the task on the main thread.
     */
    public static void dispatch(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }
}
