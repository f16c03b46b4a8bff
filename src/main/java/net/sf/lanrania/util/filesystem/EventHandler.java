package net.sf.lanrania.util.filesystem;

import java.nio.file.Path;

/**
 * Told of changes in a watched folder; the changed entry is relative to it.
 */
public interface EventHandler {
    void onDelete(Path directory, Path deleted);

    void onUpdate(Path directory, Path updated);
}
