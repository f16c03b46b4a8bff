/*
 * Lists and opens the resources in the package folder of a class. list asks the class loader for
 * every classpath location of that folder. It reads jar locations entry by entry, hands plain
 * folders to ResourceLocatorFileImpl and merges all names into one sorted set without duplicates.
 * open resolves a listed name against the same package.
 */
package net.sf.lanrania.util.resource.impl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import net.sf.lanrania.util.resource.ResourceLocator;

/**
 * The resources beside a class, in its package folder of every classpath entry, folder or jar.
 */
public class ResourceLocatorClassImpl implements ResourceLocator {
    private final Class<?> type;
    private final String folder;

    public ResourceLocatorClassImpl(Class<?> type) {
        this.type = type;
        // For a class in net.sf.lanrania.scheduler.job this gives net/sf/lanrania/scheduler/job/,
        // the prefix that jar entry names carry.
        this.folder = type.getPackageName().replace('.', '/') + '/';
    }

    @Override
    public String[] list(final String suffix) {
        final Set<String> names = new TreeSet<>();
        try {
            final Enumeration<URL> urls = this.type.getClassLoader().getResources(this.folder);
            while (urls.hasMoreElements()) {
                final URL url = urls.nextElement();
                if ("jar".equals(url.getProtocol())) {
                    final JarURLConnection connection = (JarURLConnection) url.openConnection();
                    // Uncached, the JarFile belongs to this call, so closing it doesn't close one
                    // shared with other connections.
                    connection.setUseCaches(false);
                    try (JarFile jar = connection.getJarFile()) {
                        jar.stream().map(JarEntry::getName)
                            .filter(name -> name.startsWith(this.folder) && name.endsWith(suffix) && name.indexOf('/', this.folder.length()) < 0)
                            .forEach(name -> names.add(name.substring(this.folder.length())));
                    }
                } else {
                    Collections.addAll(names, new ResourceLocatorFileImpl(new File(url.toURI())).list(suffix));
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return names.toArray(new String[0]);
    }

    /**
     * Null where the class has no such resource.
     */
    @Override
    public InputStream open(final String name) {
        return this.type.getResourceAsStream(name);
    }
}
