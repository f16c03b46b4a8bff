/*
 * Loads job definitions from JSON files, keeps them in a name-keyed cache and registers their cron
 * schedules with the effort scheduler. The job directory comes from the DIRECTORY_JOB system
 * property, then the environment variable; without either, files come from a locator built on
 * Job's class and nothing is watched. With a directory, a file-system observer calls onUpdate and
 * onDelete, which re-parse or drop a single job. Every writer builds a new map and swaps it into
 * the volatile cache under the instance lock, so get reads without locking.
 */
package net.sf.lanrania.scheduler.job.impl;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.lanrania.effort.EffortSchedulerCoupling;
import net.sf.lanrania.scheduler.job.Job;
import net.sf.lanrania.scheduler.job.JobLoader;
import net.sf.lanrania.scheduler.job.JobSchedule;
import net.sf.lanrania.scheduler.job.JobScheduleCron;
import net.sf.lanrania.util.codec.bridge.CodecCoupling;
import net.sf.lanrania.util.filesystem.EventHandler;
import net.sf.lanrania.util.filesystem.FileSystemObserver;
import net.sf.lanrania.util.resource.ResourceLocator;
import net.sf.lanrania.util.resource.impl.ResourceLocatorClassImpl;
import net.sf.lanrania.util.resource.impl.ResourceLocatorFileImpl;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JobLoaderImpl implements JobLoader, EventHandler {
    private static final Logger LOGGER = LogManager.getLogger(JobLoaderImpl.class);
    /**
     * Separate named logger for file-level load, change and removal events, kept apart from class
     * diagnostics.
     */
    private static final Logger JOB_FILE_LOGGER = LogManager.getLogger("aguacate.file.job");
    private static final String ENVIRONMENT = "DIRECTORY_JOB";
    /**
     * Null means no directory was configured; the constructor reads it to choose the locator and
     * whether to watch.
     */
    private static File DIRECTORY;
    /**
     * The exact specs block every job file must carry; checkSpecs compares whole maps, so an extra
     * or differing key is refused.
     */
    private static final Map<String, Object> SPECS;
    private static final String SUFFIX = ".json";
    /**
     * Must equal SUFFIX.length(), because removeSuffix cuts this many chars, e.g. "backup.json"
     * gives "backup".
     */
    private static final int SUFFIX_LENGTH = 5;
    static {
        assert SUFFIX_LENGTH == SUFFIX.length();
        // The system property takes precedence; the environment variable is read only when the
        // property is absent or empty.
        String temp = System.getProperty(ENVIRONMENT);
        if (temp != null && ! temp.isEmpty()) {
            LOGGER.info("using DIRECTORY_JOB (prop): {}", temp);
            DIRECTORY = new File(temp);
        } else {
            temp = System.getenv(ENVIRONMENT);
            if (temp != null && ! temp.isEmpty()) {
                LOGGER.info("using DIRECTORY_JOB (env): {}", temp);
                DIRECTORY = new File(temp);
            } else {
                LOGGER.info("No DIRECTORY_JOB defined, using default");
                DIRECTORY = null;
            }
        }
        Map<String, Object> specs = new HashMap<>();
        specs.put("kind", "job");
        specs.put("format", "1.0");
        SPECS = specs;
    }
    private final ResourceLocator locator;
    /**
     * Always replaced, never mutated, so a reader in get sees either the old or the new complete
     * map.
     */
    private volatile Map<String, Job> cache = Collections.emptyMap();
    public JobLoaderImpl() {
        assert cache != null && cache.isEmpty();

        if (DIRECTORY == null) {
            // Without a directory no observer is registered, so the cache changes only when load
            // runs.
            locator = new ResourceLocatorClassImpl(Job.class);
        } else {
            locator = new ResourceLocatorFileImpl(DIRECTORY);
            // Registers this loader for delete and update callbacks on the configured directory.
            FileSystemObserver.watch(DIRECTORY.toPath(), this);
        }
    }

    @Override
    public synchronized void load() {
        // Each listed file becomes a cache key with its suffix cut off.
        final String[] names = this.locator.list(SUFFIX);
        final Map<String, Job> temp = new HashMap<>();
        for (final String filename: names) {
            final String name = this.removeSuffix(filename);
            // A file that fails to parse throws out of load and leaves the previous cache in
            // place, while schedules already registered for earlier files in this pass stay
            // registered.
            final Job job = load0(filename);
            temp.put(name, job);

            final List<JobSchedule> schedules = job.getSchedules();
            if (schedules != null && ! schedules.isEmpty()) {
                final int size = schedules.size();
                for (int i = 0; i < size; i++) {
                    final JobSchedule schedule = schedules.get(i);
                    switch (schedule.getType()) {
                        case CRON:
                            // The cast holds because JobScheduleCron is the shown type that
                            // reports CRON.
                            EffortSchedulerCoupling.scheduleUnixCronExpression(name, ((JobScheduleCron)schedule).getCronExpression());
                            break;
                        case AT:
                            throw new IllegalStateException("Not implemented");
                        default:
                            throw new IllegalArgumentException(schedule.getType().name());
                    }
                }
            }

        }
        LOGGER.trace("jobs: {}", temp);
        // Swapped in only after every file has parsed and been scheduled, so jobs whose files are
        // gone since the last load drop out of the cache.
        this.cache = temp;
    }

    @Override
    public Job get(String name) {
        return this.cache.get(name);
    }

    /* package */ Job load0(final String filename) {
        // Opens the file through the locator, checks its specs, then builds a Job from
        // "definition", "context" and each "schedules" entry; I/O errors become
        // IllegalStateException, and once opened the stream is closed on every path.
        LOGGER.debug(filename);
        JOB_FILE_LOGGER.info("Loading script: {}", filename);
        try {
            final InputStream inputStream = this.locator.open(filename);
            if (inputStream == null) {
                // A null stream from the locator takes the same IOException path as a read error.
                throw new FileNotFoundException(filename);
            }
            try {
                // Decoded as UTF-8 whatever the platform default; specs are checked before any
                // other field is read.
                final Map<String, Object> source = this.checkSpecs(CodecCoupling.jsonCodecBridge().decodeMap(new InputStreamReader(inputStream, StandardCharsets.UTF_8)));
                final List<Map<String,Object>> scheds = (List<Map<String,Object>>)source.get("schedules");
                // A file without schedules is refused, so each Job built here has at least one.
                if (scheds == null || scheds.isEmpty()) {
                    throw new IllegalArgumentException("No schedules");
                }

                final int size = scheds.size();
                final List<JobSchedule> schedules = new ArrayList<>(size);
                for (int i = 0; i < size; i++) {
                    final Map<String, Object> current = scheds.get(i);
                    final String type = (String) current.get("type");
                    // A String switch on null throws NullPointerException, so an entry without
                    // "type" also fails.
                    switch (type) {
                        case "cron":
                            // "cron" is the one accepted type; the expression is not checked here.
                            schedules.add(new JobScheduleCron((String)current.get("expression")));
                            break;
                        default:
                            throw new IllegalArgumentException(type);
                    }
                }

                // Definition and context are passed as decoded and are null when the file lacks
                // them.
                return new Job((String)source.get("definition"), (Map<String, Object>)source.get("context"), schedules);
            } finally {
                try {
                    // A close failure is only logged, so it cannot replace the parse result or an
                    // exception already thrown.
                    inputStream.close();
                } catch (IOException e) {
                    LOGGER.warn("on close inputstream", e);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns the decoded map itself when its "specs" object equals SPECS, e.g.
     * {"kind":"job","format":"1.0"}; a missing block or any difference is refused, with the
     * offending specs encoded in the message.
     */
    Map<String,Object> checkSpecs(Map<String, Object> data) {
        final Map<String, Object> specs = (Map<String, Object>) data.get("specs");
        if (specs == null) {
            throw new IllegalArgumentException("no specs");
        }

        if (SPECS.equals(specs)) {
            return data;
        }

        throw new IllegalArgumentException("unsupported specs: ".concat(CodecCoupling.jsonCodecBridge().encode(specs)));
    }

    @Override
    public void onDelete(Path directory, Path deleted) {
        final String file = deleted.toString();
        if (file.endsWith(SUFFIX)) {
            JOB_FILE_LOGGER.warn("Removing job: {}", deleted);
            final String name = this.removeSuffix(file);
            synchronized (this) {
                // Copy-on-write: a fresh map without the name is swapped in, leaving any reader's
                // current map intact; an unknown name changes nothing.
                if (this.cache.containsKey(name)) {
                    final Map<String, Job> temp = new HashMap<>(this.cache);
                    temp.remove(name);
                    this.cache = temp;
                }
            }

            // Schedules are removed even when the name was not cached, and outside the lock.
            EffortSchedulerCoupling.removeSchedules(name);
        } else {
            LOGGER.debug("ignore deleted file: {}", deleted);
        }
    }

    @Override
    public void onUpdate(Path directory, Path updated) {
        final String file = updated.toString();
        if (file.endsWith(SUFFIX)) {
            JOB_FILE_LOGGER.info("Change detected on job: {}", updated);
            final String name = this.removeSuffix(file);

            synchronized (this) {
                final Map<String, Job> temp = new HashMap<>(this.cache);
                // Parsing comes before any change, so an invalid file throws with the old job and
                // its schedules still in place.
                final Job job = this.load0(file);
                temp.put(name, job);

                // Old schedules are removed once the file has parsed, and before the reloaded ones
                // are added, so that they don't add to them.
                EffortSchedulerCoupling.removeSchedules(name);

                final List<JobSchedule> schedules = job.getSchedules();
                if (schedules != null && ! schedules.isEmpty()) {
                    final int size = schedules.size();
                    for (int i = 0; i < size; i++) {
                        final JobSchedule schedule = schedules.get(i);
                        switch (schedule.getType()) {
                            case CRON:
                                EffortSchedulerCoupling.scheduleUnixCronExpression(name, ((JobScheduleCron)schedule).getCronExpression());
                                break;
                            case AT:
                                throw new IllegalStateException("Not implemented");
                            default:
                                throw new IllegalArgumentException(schedule.getType().name());
                        }
                    }
                }

                // The swap comes last; if registering a schedule throws, the cache keeps the old
                // job though its old schedules are already removed.
                this.cache = temp;
            }
        } else {
            // Files without the suffix are logged on both loggers and otherwise ignored.
            JOB_FILE_LOGGER.warn("Ignored : {}", updated);
            LOGGER.debug("ignore updated file: {}", updated);
        }
    }

    /* package */ String removeSuffix(final String name) {
        // Callers pass names checked with endsWith or listed by suffix; a name shorter than five
        // characters would throw StringIndexOutOfBoundsException.
        return name.substring(0, name.length() - SUFFIX_LENGTH);
    }
}
