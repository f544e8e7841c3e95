// Stand-in for the host platform's BackgroundJob: a Quartz job that the host schedules when enabled.
package com.torneno.quartz;

import org.quartz.Job;

public interface BackgroundJob extends Job {
    boolean isEnabled();

    String getCronExpression();
}
