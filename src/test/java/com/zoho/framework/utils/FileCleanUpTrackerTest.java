/*
 * Checks that FileCleanUpTracker deletes files marked for startup cleanup and defers those marked
 * for async cleanup to a second call. It also checks that whatever cannot be deleted is written
 * back to list files under the server home's conf directory.
 */
package com.zoho.framework.utils;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class FileCleanUpTrackerTest {

    static Path home;

    @BeforeAll
    static void serverHome() throws Exception {
        // The server home with its conf directory must exist before the tracker is used, because
        // the leftover lists are read back from conf.
        home = Files.createTempDirectory("server");
        Files.createDirectory(home.resolve("conf"));
        System.setProperty("server.home", home.toString());
    }

    @Test
    void marksUnmarksAndDeletesFiles() throws Exception {
        FileCleanUpTracker tracker = FileCleanUpTracker.getInstance();
        Path kept = Files.createFile(home.resolve("kept.txt"));
        Path deleted = Files.createFile(home.resolve("deleted.txt"));
        Path asyncDeleted = Files.createFile(home.resolve("async.txt"));
        // A directory that still holds a file, so deleting it as a single path cannot succeed.
        Path undeletable = Files.createDirectory(home.resolve("full"));
        Files.createFile(undeletable.resolve("inside.txt"));

        tracker.addToCleanupOnStartup(kept);
        // This file is marked through a path with a "./" segment, and the test still expects it to
        // be deleted.
        tracker.addToCleanupOnStartup(home.resolve("./deleted.txt"));
        tracker.addToCleanupOnStartup(undeletable);
        // Unmarking after marking cancels the mark, so kept.txt survives the deletion run.
        tracker.removeFromCleanupOnStartup(kept);
        tracker.addToAsyncCleanupOnStartup(asyncDeleted);

        tracker.deleteMarkedFiles();
        assertTrue(Files.exists(kept));
        assertFalse(Files.exists(deleted));
        assertTrue(Files.exists(asyncDeleted));
        // The non-empty directory is the only path that could not be deleted, so it is the single
        // line left in the startup cleanup list.
        assertEquals(List.of(undeletable.toString()), Files.readAllLines(home.resolve("conf/startup_file_cleanup.txt")));

        // Async-marked files are deleted only by this second call, after which the async list file
        // is left empty.
        tracker.deleteMarkedAsyncFiles();
        assertFalse(Files.exists(asyncDeleted));
        assertEquals(List.of(), Files.readAllLines(home.resolve("conf/startup_file_async_cleanup.txt")));
    }
}
