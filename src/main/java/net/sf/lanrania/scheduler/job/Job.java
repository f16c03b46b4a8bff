/*
 * An Effort built from a job file's definition and context that also carries its parsed schedules,
 * which the loader reads to register triggers; the list is stored as given.
 */
package net.sf.lanrania.scheduler.job;

import java.util.List;
import java.util.Map;

import net.sf.lanrania.effort.Effort;

public class Job extends Effort {
    private final List<JobSchedule> schedules;
    public Job(String definition, Map<String, Object> context, List<JobSchedule> schedules) {
        super(definition, context);
        this.schedules = schedules;
    }

    public List<JobSchedule> getSchedules() {
        return this.schedules;
    }
}
