/*
 * Lists and opens the files of one folder, resolving each name against it.
 */
package net.sf.lanrania.util.resource.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import net.sf.lanrania.util.resource.ResourceLocator;

/**
 * The files of one folder.
 */
public class ResourceLocatorFileImpl implements ResourceLocator {
    private final File directory;

    public ResourceLocatorFileImpl(File directory) {
        this.directory = directory;
    }

    @Override
    public String[] list(final String suffix) {
        // Names come in the order File.list gives, unsorted, and the filter passes any entry,
        // subfolders too, whose name ends with the suffix.
        return this.directory.list((dir, name) -> name.endsWith(suffix));
    }

    @Override
    public InputStream open(final String name) throws IOException {
        return new FileInputStream(new File(this.directory, name));
    }
}
