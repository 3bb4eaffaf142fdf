package com.zoho.framework.utils;

import com.zoho.conf.Configuration;

import java.nio.file.Path;

import lombok.NonNull;

/**
 * The tracker implementation can be configured using the configuration key
 * file.cleanup.tracker, otherwise the default one {@link DefaultFileCleanUpTracker} will be used.
 *
 * Marked file paths are stored as absolute, normalized paths and are deleted
 * by {@link #deleteMarkedFiles()} and {@link #deleteMarkedAsyncFiles()}.
 */
public abstract class FileCleanUpTracker {
    private static FileCleanUpTracker fileTracker = null;

    public abstract void addToCleanupOnStartup(@NonNull Path fileToCleanup);

    public abstract void removeFromCleanupOnStartup(@NonNull Path fileToCleanup);

    public abstract void deleteMarkedFiles();

    public abstract void addToAsyncCleanupOnStartup(@NonNull Path fileToCleanup);

    public abstract void removeFromAsyncCleanupOnStartup(@NonNull Path fileToCleanup);

    public abstract void deleteMarkedAsyncFiles();

    /**
     * Caches the first tracker created. If creation fails, nothing is cached, so the next call
     * tries again.
     */
    public static FileCleanUpTracker getInstance() {
        if (fileTracker != null) {
            return fileTracker;
        }
        try {
            String fileCleanUpTrackerClassName = Configuration.getString("file.cleanup.tracker");
            // A class named by file.cleanup.tracker must extend this class and have a public
            // no-arg constructor. Otherwise the cast or newInstance fails and is rethrown as
            // RuntimeException.
            fileTracker = fileCleanUpTrackerClassName != null ?
                    (FileCleanUpTracker) Thread.currentThread().getContextClassLoader().loadClass(fileCleanUpTrackerClassName).newInstance() : new DefaultFileCleanUpTracker();
            return fileTracker;
        }catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

}
