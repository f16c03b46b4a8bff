/*
 * Tags a job schedule with its kind, which the loader switches on to decide how to register it.
 */
package net.sf.lanrania.scheduler.job;

public interface JobSchedule {
    Type getType();

    enum Type {
        CRON, AT
    }
}
