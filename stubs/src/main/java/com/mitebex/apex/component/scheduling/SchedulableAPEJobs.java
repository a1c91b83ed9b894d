/*
 * Stand-in for the maker's application code (com.mitebex.apex), which can't be had here: only the
 * members the installer calls.
 */
package com.mitebex.apex.component.scheduling;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;

/** The application's scheduled jobs: bean name, group and Quartz job class. */
public enum SchedulableAPEJobs
{
    DELETE_EXPIRED_SIMPLE_RESPONSE_CHOICES("deleteExpiredSimpleResponseChoicesJob", "MAINTENANCE");

    private final String beanName;
    private final String group;

    SchedulableAPEJobs(String beanName, String group)
    {
        this.beanName = beanName;
        this.group = group;
    }

    public String getBeanName()
    {
        return beanName;
    }

    public String getGroup()
    {
        return group;
    }

    public Class<? extends Job> getJobClass()
    {
        return BeanJob.class;
    }

    /** Runs the application bean named in the job data; the application is not here, so it logs the call. */
    public static class BeanJob implements Job
    {
        public void execute(JobExecutionContext context)
        {
            Logger.getLogger(BeanJob.class).info("Job for bean " + context.getMergedJobDataMap().get(JobParameter.BEAN_NAME.toString()));
        }
    }
}
