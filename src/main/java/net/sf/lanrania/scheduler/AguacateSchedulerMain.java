/*
 * Program entry point: loads job definitions through JobCoupling.start and ignores command-line
 * arguments.
 */
package net.sf.lanrania.scheduler;

import net.sf.lanrania.scheduler.job.JobCoupling;

public class AguacateSchedulerMain {
    public static void main(String[] args) {
        JobCoupling.start();
    }
}
