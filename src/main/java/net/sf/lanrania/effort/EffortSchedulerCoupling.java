package net.sf.lanrania.effort;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import it.sauronsoftware.cron4j.Scheduler;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Runs efforts by name on Unix cron expressions, with one scheduler for the process. A firing
 * resolves the name through the registered EffortDefinitionLoader at that moment.
 */
public class EffortSchedulerCoupling {
    private static final Logger LOGGER = LogManager.getLogger(EffortSchedulerCoupling.class);
    private static final EffortDefinitionLoader LOADER = ServiceLoader.load(EffortDefinitionLoader.class).findFirst().orElseThrow();
    /**
     * Not a daemon, so the program keeps running after main returns.
     */
    private static final Scheduler SCHEDULER = new Scheduler();
    private static final Map<String, List<String>> IDS = new HashMap<>();
    static {
        SCHEDULER.start();
    }

    /**
     * Throws when cron4j can't parse the expression.
     */
    public static synchronized void scheduleUnixCronExpression(final String name, final String expression) {
        final String id = SCHEDULER.schedule(expression, () -> run(name));
        IDS.computeIfAbsent(name, key -> new ArrayList<>()).add(id);
        LOGGER.info("Scheduled {}: {}", name, expression);
    }

    public static synchronized void removeSchedules(final String name) {
        final List<String> ids = IDS.remove(name);
        if (ids != null) {
            ids.forEach(SCHEDULER::deschedule);
        }
    }

    private static void run(final String name) {
        final Effort effort = LOADER.get(name);
        if (effort == null) {
            LOGGER.warn("No effort: {}", name);
            return;
        }
        // The engine that carries out definitions is not part of this program: a run is logged.
        LOGGER.info("Running effort {}: definition {}, context {}", name, effort.getDefinition(), effort.getContext());
    }
}
