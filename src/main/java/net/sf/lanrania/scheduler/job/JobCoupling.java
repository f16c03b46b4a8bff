/*
 * Static holder of one shared JobLoaderImpl: start runs a full load, and get reads whatever that
 * loader's cache currently holds.
 */
package net.sf.lanrania.scheduler.job;

import net.sf.lanrania.scheduler.job.impl.JobLoaderImpl;

public class JobCoupling {
    private static final JobLoader LOADER = new JobLoaderImpl();
    public static void start() {
        LOADER.load();
    }

    public static Job get(String name) {
        return LOADER.get(name);
    }

}
