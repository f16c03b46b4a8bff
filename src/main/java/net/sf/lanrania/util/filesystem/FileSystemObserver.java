/*
 * Delivers changes in one folder to an EventHandler: watch registers the folder for create, modify
 * and delete events, then starts a named non-daemon thread that waits for each signalled key and
 * dispatches its events. Deletes go to onDelete and every other event goes to onUpdate, with the
 * entry path relative to the folder.
 */
package net.sf.lanrania.util.filesystem;

import static java.nio.file.StandardWatchEventKinds.ENTRY_CREATE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_DELETE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_MODIFY;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Watches a folder on a thread of its own, not a daemon: created or modified entries are updates.
 */
public class FileSystemObserver {
    private static final Logger LOGGER = LogManager.getLogger(FileSystemObserver.class);

    public static void watch(final Path directory, final EventHandler handler) {
        final WatchService service;
        try {
            // Registration happens before any thread exists, so a folder that can't be watched
            // fails in the caller as an IllegalStateException.
            service = directory.getFileSystem().newWatchService();
            directory.register(service, ENTRY_CREATE, ENTRY_MODIFY, ENTRY_DELETE);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        new Thread(() -> {
            while (true) {
                final WatchKey key;
                try {
                    key = service.take();
                } catch (InterruptedException e) {
                    // An interrupt while waiting ends the thread, and with it the watch.
                    return;
                }
                for (final WatchEvent<?> event: key.pollEvents()) {
                    final Path path = (Path) event.context();
                    try {
                        if (event.kind() == ENTRY_DELETE) {
                            handler.onDelete(directory, path);
                        } else {
                            handler.onUpdate(directory, path);
                        }
                    } catch (RuntimeException e) {
                        // One bad change must not end the watch.
                        LOGGER.error("on change of " + path, e);
                    }
                }
                // Without reset the key doesn't return to the ready state, so no later change in
                // the folder would be delivered.
                key.reset();
            }
        }, "watch " + directory).start();
    }
}
