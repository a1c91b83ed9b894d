/*
 * Stand-in for the maker's application code (com.mitebex.apex), which can't be had here: only the
 * members the installer calls.
 */
package com.mitebex.apex.component.scheduling.quartz;

import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;

/** Hands on to the Quartz scheduler it is given. */
public class PersistentSchedulerManager
{
    private final Scheduler scheduler;

    public PersistentSchedulerManager(Scheduler scheduler)
    {
        this.scheduler = scheduler;
    }

    public JobDetail getJobDetail(String name, String group) throws SchedulerException
    {
        return scheduler.getJobDetail(name, group);
    }

    public void scheduleNewJob(JobDetail detail, Trigger trigger) throws SchedulerException
    {
        scheduler.scheduleJob(detail, trigger);
    }
}
