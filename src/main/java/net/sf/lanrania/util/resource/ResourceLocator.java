package net.sf.lanrania.util.resource;

import java.io.IOException;
import java.io.InputStream;

/**
 * A place that holds named resources.
 */
public interface ResourceLocator {
    /**
     * The names, relative to the place, that end with the suffix.
     */
    String[] list(String suffix);

    InputStream open(String name) throws IOException;
}
