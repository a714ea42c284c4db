/*
 * Builds log lines in memory, each written as "[HH:mm:ss] message" in the default time zone. Both
 * methods synchronize on the instance, so only one thread at a time uses the shared
 * SimpleDateFormat.
 */
package com.rennenia.model;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class SyncLog {
    private final StringBuilder buffer = new StringBuilder();
    private final SimpleDateFormat fmt = new SimpleDateFormat("HH:mm:ss", Locale.US);

    public synchronized void add(String message) {
        buffer.append("[").append(fmt.format(new Date())).append("] ").append(message).append("\n");
    }

    public synchronized String text() {
        return buffer.toString();
    }
}
