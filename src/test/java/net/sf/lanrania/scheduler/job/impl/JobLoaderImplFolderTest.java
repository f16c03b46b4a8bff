/*
 * Points DIRECTORY_JOB at a temporary folder that holds two job files and one text file, then
 * starts JobCoupling. It checks the first load, that writes and deletes in the folder are picked
 * up while it runs, and that a failing restart leaves loaded jobs in place. Changes arrive
 * asynchronously, so those tests poll through await.
 */
package net.sf.lanrania.scheduler.job.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import it.sauronsoftware.cron4j.InvalidPatternException;
import net.sf.lanrania.scheduler.job.Job;
import net.sf.lanrania.scheduler.job.JobCoupling;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * DIRECTORY_JOB set to a folder that is loaded at start and then watched.
 */
class JobLoaderImplFolderTest {
    /**
     * Static, so every test shares one folder and the jobs loaded from it in start.
     */
    @TempDir
    static Path folder;

    @BeforeAll
    static void start() throws IOException {
        write("a", "alpha", "0 0 * * *");
        write("b", "beta", "*/5 * * * *");
        Files.writeString(folder.resolve("notes.txt"), "not a job");
        // Set before JobCoupling.start so that the start loads this folder.
        System.setProperty("DIRECTORY_JOB", folder.toString());
        JobCoupling.start();
    }

    @Test
    void loadsEveryJsonFile() {
        assertEquals("alpha", JobCoupling.get("a").getDefinition());
        assertEquals("beta", JobCoupling.get("b").getDefinition());
        assertNull(JobCoupling.get("notes"));
    }

    @Test
    void reloadsAChangedJob() throws Exception {
        write("c", "one", "0 1 * * *");
        await(() -> definition("c") != null);
        write("c", "two", "0 2 * * *");
        await(() -> "two".equals(definition("c")));
    }

    @Test
    void dropsADeletedJob() throws Exception {
        write("d", "delta", "0 3 * * *");
        await(() -> definition("d") != null);
        Files.delete(folder.resolve("d.json"));
        await(() -> JobCoupling.get("d") == null);
    }

    @Test
    void failingLoadKeepsPreviousJobs() throws IOException {
        final Job before = JobCoupling.get("a");
        // Minute 61 is outside 0 to 59, so cron4j rejects the expression and the restart throws
        // InvalidPatternException.
        write("e", "bad", "61 * * * *");
        try {
            assertThrows(InvalidPatternException.class, JobCoupling::start);
            assertEquals(before, JobCoupling.get("a"));
        } finally {
            // Deleted even when an assertion fails, so the bad file doesn't break later starts.
            Files.delete(folder.resolve("e.json"));
        }
    }

    private static void write(final String name, final String definition, final String expression) throws IOException {
        // The file carries specs kind job and format 1.0, the given definition and one cron
        // schedule; name a gives a.json.
        Files.writeString(folder.resolve(name + ".json"), "{\"specs\": {\"kind\": \"job\", \"format\": \"1.0\"}, \"definition\": \""
            + definition + "\", \"schedules\": [{\"type\": \"cron\", \"expression\": \"" + expression + "\"}]}");
    }

    private static String definition(final String name) {
        final Job job = JobCoupling.get(name);
        // Null for a missing job keeps the await conditions free of null checks.
        return job == null ? null : job.getDefinition();
    }

    private static void await(final BooleanSupplier condition) throws InterruptedException {
        // Up to 100 checks 100 ms apart, about 10 seconds; the final assert reads the condition
        // once more, so a late success still passes.
        for (int i = 0; i < 100 && ! condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }
}
