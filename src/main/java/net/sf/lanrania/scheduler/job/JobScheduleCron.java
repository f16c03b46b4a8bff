/*
 * A cron schedule holding the raw expression from a job file's "expression" field; the loader
 * passes it unchanged to the effort scheduler as a Unix cron expression.
 */
package net.sf.lanrania.scheduler.job;

public class JobScheduleCron implements JobSchedule {
    private final String cronExpression;

    public JobScheduleCron(String cronExpression) {
        this.cronExpression = cronExpression;
    }

    @Override
    public Type getType() {
        return Type.CRON;
    }

    public String getCronExpression() {
        return this.cronExpression;
    }
}
