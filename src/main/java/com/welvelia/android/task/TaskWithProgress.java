/*
 * A base for Work tasks that report integer progress. onProgress forwards to the listener that
 * TaskScheduler or a caller set through setProgressListener, and onStart and onStop are empty
 * hooks.
 */
package com.welvelia.android.task;

import com.welvelia.android.task.TaskTypes.ProgressListener;
import com.welvelia.android.task.TaskTypes.Work;

public abstract class TaskWithProgress extends TaskBase implements ProgressListener<Integer>, Work {
	
	private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(TaskWithProgress.class);

	protected ProgressListener<Integer> listener = null ;
	
	public TaskWithProgress(String name) {
		super(name);
	}

	@Override
	public void onProgress(Integer... progress) {
		try {
			// With no listener set, progress is dropped, and a listener's exception never reaches
			// the task's call.
			if( this.listener !=  null ) {
				listener.onProgress(progress);
			}
		} catch (Exception e) {
			// Les erreurs de progression sont ignorees
		}
	}
	
	@Override
	public void setProgressListener(ProgressListener<Integer> listener) {
		this.listener = listener ;
	}
	
	public void onStart() {};
	
	public void onStop() {};
}
