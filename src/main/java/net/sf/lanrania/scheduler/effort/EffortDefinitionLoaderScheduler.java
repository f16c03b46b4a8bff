/*
 * Answers effort definition lookups with jobs by name from the shared job loader's cache, so a
 * name not yet loaded gives null.
 */
package net.sf.lanrania.scheduler.effort;

import net.sf.lanrania.effort.Effort;
import net.sf.lanrania.effort.EffortDefinitionLoader;
import net.sf.lanrania.scheduler.job.JobCoupling;

public class EffortDefinitionLoaderScheduler implements EffortDefinitionLoader {
    @Override
    public Effort get(String name) {
        return JobCoupling.get(name);
    }
}
