/*
 * Contract for loading job definitions in bulk and then looking them up by name.
 */
package net.sf.lanrania.scheduler.job;

public interface JobLoader {
    void load();

    Job get(String name);
}
