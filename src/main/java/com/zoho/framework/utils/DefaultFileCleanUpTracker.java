/*
 * Keeps two startup cleanup lists as UTF-8 text files under the server's conf directory, one path
 * per line: one list for plain cleanup and one for async cleanup. The add and remove methods read
 * a list into a set, change it, and rewrite the whole file. The delete methods delete each listed
 * path that still exists through a configurable handler, then rewrite the list with only the paths
 * whose deletion failed. Each list is guarded by locking its own Path constant. The static
 * initializer must first create both files and load the handler.
 */
package com.zoho.framework.utils;

import com.zoho.conf.Configuration;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.NonNull;

public class DefaultFileCleanUpTracker extends FileCleanUpTracker {
    /**
     * Resolved in order: the server.home system property, then server_home, then app.home from
     * Configuration, then the working directory's parent. For example, with only app.home set to
     * /opt/app, the lists are /opt/app/conf/startup_file_cleanup.txt and its async counterpart.
     */
    private static final String SERVER_HOME =
        System.getProperty("server.home") != null ? System.getProperty("server.home") :
            System.getProperty("server_home") != null ?  System.getProperty("server_home") :
                Configuration.getString("app.home") != null ? Configuration.getString("app.home") :
        // Falls back to the parent directory of the working directory
                ".." + File.separator;

    /**
     * The conf directory must already exist, because Files.createFile does not create parent
     * directories.
     */
    private static final Path STARTUP_FILE_CLEANUP = Paths.get(SERVER_HOME, "conf", "startup_file_cleanup.txt");
    private static final Path STARTUP_FILE_ASYNC_CLEANUP = Paths.get(SERVER_HOME, "conf", "startup_file_async_cleanup.txt");

    
    /**
     * Assigned once in the static block. It is used by both delete methods, and its boolean result
     * decides whether a path stays listed.
     */
    private static final FileHandler FILE_HANDLER;

    private static Logger out = Logger.getLogger(DefaultFileCleanUpTracker.class.getName());
    
    static {
        // Creating the files up front lets the later Files.lines reads assume the lists exist. An
        // empty file simply means nothing is marked.
        try {
            if (!Files.exists(STARTUP_FILE_CLEANUP)) {
                out.info("Going to create clean up file " + STARTUP_FILE_CLEANUP.toAbsolutePath().toString());
                Files.createFile(STARTUP_FILE_CLEANUP);
            }
            if (!Files.exists(STARTUP_FILE_ASYNC_CLEANUP)) {
                out.info("Going to create clean up file " + STARTUP_FILE_ASYNC_CLEANUP.toAbsolutePath().toString());
                Files.createFile(STARTUP_FILE_ASYNC_CLEANUP);
            }
        }catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        try {
            String fileHandlerClassName = Configuration.getString("file.handler");
            // The class named by file.handler is loaded through the context class loader and needs
            // an accessible no-arg constructor. Any failure here throws from the static
            // initializer, so the class cannot be initialized.
            FILE_HANDLER = fileHandlerClassName == null ? new DefaultFileHandler() : (FileHandler) Thread.currentThread().getContextClassLoader().loadClass(fileHandlerClassName).newInstance();
        }catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void addToCleanupOnStartup(@NonNull Path fileToCleanup) {
        // Locking the same Path object as removeFromCleanupOnStartup and deleteMarkedFiles keeps
        // each read-modify-write of this list from interleaving with another thread's.
        synchronized (STARTUP_FILE_CLEANUP) {
            try {
                // Normalizing makes different spellings of one file match a single entry. For
                // example, with working directory /srv, "logs/../tmp/a" and "/srv/tmp/a" both
                // become "/srv/tmp/a".
                String fileName = fileToCleanup.toAbsolutePath().normalize().toString();
                addFile(fileName, STARTUP_FILE_CLEANUP);
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
        }
    }

    @Override
    public void removeFromCleanupOnStartup(@NonNull Path fileToCleanup) {
        synchronized (STARTUP_FILE_CLEANUP) {
            try {
                String fileName = fileToCleanup.toAbsolutePath().normalize().toString();
                removeFile(fileName, STARTUP_FILE_CLEANUP);
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
        }
    }

    @Override
    public void deleteMarkedFiles() {
        synchronized (STARTUP_FILE_CLEANUP) {
            try (Stream<String> files = Files.lines(STARTUP_FILE_CLEANUP, StandardCharsets.UTF_8)) {
                // Missing paths are dropped as already done, and only paths whose delete returns
                // false are kept. For example, with the list a, b, c, where a is gone, b deletes
                // and c fails, the file is rewritten to hold only c.
                List<String> filesFailedToDelete = files.map(Paths::get)
                        .filter(Files::exists)
                        .filter(path -> !FILE_HANDLER.delete(path.toFile()))
                        .map(Path::toString)
                        .collect(Collectors.toList());
                out.info(filesFailedToDelete + " are failed to delete.");
                // Rewriting with only the failures keeps them for the next run. An all-success run
                // leaves the file empty.
                writeFileContent(filesFailedToDelete, STARTUP_FILE_CLEANUP);
            }catch (IOException ex){
                throw new UncheckedIOException(ex);
            }
        }
    }

    private void removeFile(String fileToCleanup, Path fileCleanupPath) throws IOException {
        Set<String> fileContent = getFileContent(fileCleanupPath);
        // The file is rewritten only when the path was actually listed, so removing an unlisted
        // path changes nothing.
        if (fileContent.remove(fileToCleanup)){
            writeFileContent(fileContent, fileCleanupPath);
            out.info(fileToCleanup + " is removed from " + fileCleanupPath.getFileName());
        }
    }

    private void addFile(String fileToCleanup, Path fileCleanupPath) throws IOException {
        Set<String> fileContent = getFileContent(fileCleanupPath);
        // The duplicate check keeps each path on at most one line.
        if (fileContent.contains(fileToCleanup)) {
            out.info(fileToCleanup + " is already present in the file.");
        } else {
            fileContent.add(fileToCleanup);
            writeFileContent(fileContent, fileCleanupPath);
            out.info("Added " + fileToCleanup + " to the " + fileCleanupPath.getFileName());
        }
    }

    /**
     * With no open options, Files.write creates or truncates the file and writes each element as
     * its own line.
     */
    private void writeFileContent(Iterable<? extends CharSequence> fileContent, Path fileCleanupPath) throws IOException {
        Files.write(fileCleanupPath, fileContent, StandardCharsets.UTF_8);
    }

    private Set<String> getFileContent(Path filePath) throws IOException {
        try (Stream<String> lines = Files.lines(filePath, StandardCharsets.UTF_8)){
            // Collecting to a set drops duplicate lines and does not keep line order, so a rewrite
            // may reorder the list.
            return lines.collect(Collectors.toSet());
        }
    }

    @Override
    public void addToAsyncCleanupOnStartup(@NonNull Path fileToCleanup) {
        // The async list has its own lock, so updates to it never wait on the plain list.
        synchronized (STARTUP_FILE_ASYNC_CLEANUP) {
            try {
                String fileName = fileToCleanup.toAbsolutePath().normalize().toString();
                addFile(fileName, STARTUP_FILE_ASYNC_CLEANUP);
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
        }
    }

    @Override
    public void removeFromAsyncCleanupOnStartup(@NonNull Path fileToCleanup) {
        synchronized (STARTUP_FILE_ASYNC_CLEANUP) {
            try {
                String fileName = fileToCleanup.toAbsolutePath().normalize().toString();
                removeFile(fileName, STARTUP_FILE_ASYNC_CLEANUP);
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
        }
    }

    @Override
    public void deleteMarkedAsyncFiles() {
        synchronized (STARTUP_FILE_ASYNC_CLEANUP) {
            try (Stream<String> files = Files.lines(STARTUP_FILE_ASYNC_CLEANUP, StandardCharsets.UTF_8)) {
                List<String> filesFailedToDelete = files.map(Paths::get)
                        .filter(Files::exists)
                        .filter(path -> !FILE_HANDLER.delete(path.toFile()))
                        .map(Path::toString)
                        .collect(Collectors.toList());
                out.info(filesFailedToDelete + " are failed to delete.");
                // Same retry rule as deleteMarkedFiles, applied to the async list: only failed
                // deletions remain.
                writeFileContent(filesFailedToDelete, STARTUP_FILE_ASYNC_CLEANUP);
            }catch (IOException ex){
                throw new UncheckedIOException(ex);
            }
        }
    }
}
