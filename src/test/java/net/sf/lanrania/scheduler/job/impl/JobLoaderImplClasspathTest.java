/*
 * Starts the job machinery without setting DIRECTORY_JOB and checks three things: that it finds
 * the jobs stored beside Job on the test classpath, that they fire through
 * EffortSchedulerCoupling, and that malformed job files are rejected with fixed messages. A log4j
 * appender copies every message of EffortSchedulerCoupling's logger into LINES, so a firing shows
 * up as its log line.
 */
package net.sf.lanrania.scheduler.job.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.sf.lanrania.effort.EffortSchedulerCoupling;
import net.sf.lanrania.scheduler.effort.EffortDefinitionLoaderScheduler;
import net.sf.lanrania.scheduler.job.JobCoupling;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * DIRECTORY_JOB unset: the jobs beside Job on the test classpath.
 */
class JobLoaderImplClasspathTest {
    /**
     * The cron4j thread writes to this list while the test thread reads it, hence a copy-on-write
     * list.
     */
    private static final List<String> LINES = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void start() {
        final AbstractAppender appender = new AbstractAppender("lines", null, null, true, Property.EMPTY_ARRAY) {
            @Override
            public void append(final LogEvent event) {
                LINES.add(event.getMessage().getFormattedMessage());
            }
        };
        // The appender is started and attached before JobCoupling.start, so lines from the first
        // scheduling onward are kept.
        appender.start();
        ((Logger) LogManager.getLogger(EffortSchedulerCoupling.class)).addAppender(appender);
        JobCoupling.start();
    }

    @Test
    void looksUpJobsBesideJob() {
        assertEquals("sample", JobCoupling.get("sample").getDefinition());
        // The scheduler's loader must hand back the very object JobCoupling holds.
        assertSame(JobCoupling.get("sample"), new EffortDefinitionLoaderScheduler().get("sample"));
        assertNull(JobCoupling.get("noschedules"));
    }

    @Test
    void firesOnSchedule() throws InterruptedException {
        final String line = "Running effort sample: definition sample, context {target=/srv/sample}";
        // Cron fires at most once a minute, so 650 waits of 100 ms, about 65 seconds, cover at
        // least one minute boundary after start.
        for (int i = 0; i < 650 && ! LINES.contains(line); i++) {
            Thread.sleep(100);
        }
        assertTrue(LINES.contains(line), LINES.toString());
    }

    @Test
    void rejectsBadFiles() {
        final JobLoaderImpl loader = new JobLoaderImpl();
        // An empty map has no specs at all, and a specs map with a kind but no format is rejected
        // and shown as JSON in the message.
        assertEquals("no specs", assertThrows(IllegalArgumentException.class, () -> loader.checkSpecs(Map.of())).getMessage());
        assertEquals("unsupported specs: {\"kind\":\"job\"}", assertThrows(IllegalArgumentException.class,
            () -> loader.checkSpecs(Map.of("specs", Map.of("kind", "job")))).getMessage());
        assertEquals("No schedules", assertThrows(IllegalArgumentException.class, () -> loader.load0("bad/noschedules.json")).getMessage());
        assertEquals("at", assertThrows(IllegalArgumentException.class, () -> loader.load0("bad/at.json")).getMessage());
    }
}
