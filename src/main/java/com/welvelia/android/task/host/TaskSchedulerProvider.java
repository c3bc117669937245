/*
 * Single-method interface that hands out the TaskSchedulerApi in use.
 */
package com.welvelia.android.task.host;

import com.welvelia.android.task.TaskSchedulerApi;

/**
 * Gives access to the application's task scheduler.
 */
public interface TaskSchedulerProvider {

    TaskSchedulerApi getTaskScheduler();
}
