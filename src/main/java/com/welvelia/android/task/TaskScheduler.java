/*
 * Runs Work and ParamTask jobs on a pool of daemon worker threads fed from one shared queue, and
 * reports outcomes through an Android Handler. Queued tasks are sorted current group first, then
 * by priority. Each worker waits on a TaskQueueWaiter whose priority is the lowest it accepts, and
 * enqueue wakes the most selective idle waiter that takes the task. Delayed tasks skip the queue
 * and run on a Timer thread. Results, cancellations and progress reach callbacks as messages on
 * the Handler's thread, and an optional Startable listener is started and stopped as current-group
 * work appears and runs out.
 */
package com.welvelia.android.task;

import android.os.Handler;
import android.os.Message;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

import com.welvelia.android.task.TaskTypes.ErrorCallback;
import com.welvelia.android.task.TaskTypes.Lifecycle;
import com.welvelia.android.task.TaskTypes.ParamTask;
import com.welvelia.android.task.TaskTypes.ProgressListener;
import com.welvelia.android.task.TaskTypes.Progressive;
import com.welvelia.android.task.TaskTypes.Work;

public class TaskScheduler implements TaskSchedulerApi {
	
	private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(TaskScheduler.class);

	/**
	 * Message what codes dispatched by ResultHandler: task outcomes, listener start and stop, and
	 * progress notices.
	 */
	private static final int MSG_WORK_FATAL = 13111;
	private static final int MSG_WORK_DONE = 13112;
	private static final int MSG_WORK_FAILED = 13113;
	private static final int MSG_WORK_CANCELLED = 13114;
	private static final int MSG_STOP = 13115;
	private static final int MSG_START = 13116;
	private static final int MSG_WORK_PROGRESS = 13117;
	private static final int MSG_WORK_PARAM_TASK_PROGRESS = 13118;

    /**
     * Read by isRunning under the workers lock. While it is false, ResultHandler drops every
     * message, so outcomes posted after stop are never delivered.
     */
    private boolean running = true ;
	
	private final int maxWorkers;
	
	/**
	 * One slot per worker. The index decides which waiter the worker uses (see start), and stop
	 * nulls the slots so the next start builds fresh threads.
	 */
	private final WorkerThread[] workers;
	
	/**
	 * Shared pending-task queue. Every access locks on it, and takeTask re-sorts it before each
	 * pick.
	 */
	private final LinkedList<ScheduledTask> queue ;
	
	/**
	 * Runs delayed tasks. Created lazily by start or scheduleTask; stop cancels it, which drops
	 * everything it had scheduled, and clears the field.
	 */
	private Timer timer;
	
	/**
	 * The int is the lowest task priority that waiter's worker will take: 2, 1 and 0.
	 */
	private final TaskQueueWaiter highPrioWaiter = new TaskQueueWaiter("HighPrioTaskWaiter", 2);
	private final TaskQueueWaiter medPrioWaiter = new TaskQueueWaiter("MedPrioTaskWaiter", 1);
	private final TaskQueueWaiter lowPrioWaiter = new TaskQueueWaiter("LowPrioTaskWaiter", 0);
	/**
	 * Indexed by worker number in start, so the order must stay high, medium, low.
	 */
	private final TaskQueueWaiter[] waiters = new TaskQueueWaiter[]{ highPrioWaiter, medPrioWaiter, lowPrioWaiter};
	
	/**
	 * -1 means no group. removeGroup ignores it, and scheduleDelayed tags its tasks with -1.
	 */
	private int currentGroup = -1 ;
	
	/**
	 * Null unless assigned elsewhere; while it is null, no MSG_START or MSG_STOP is sent.
	 * listenerStarted is flipped only inside ResultHandler, on the handler thread.
	 */
	protected Startable listener = null ;
	protected boolean listenerStarted = false ;

	/**
	 * Target of MSG_WORK_PROGRESS; stop clears it.
	 */
	private ProgressListener<Integer> progressCallback = null ;
	private ErrorListener errorHandler = null ;
	
	/**
	 * new Handler() binds to the Looper of the thread that constructs the scheduler, so that
	 * thread needs a Looper and all callbacks run on it.
	 */
	private final Handler handler = new ResultHandler();
	
	/**
	 * @param maxWorkers Le nombre de threads de travail
	 */
	public TaskScheduler (int maxWorkers) {

		super();
		
		// maxWorkers sizes the array, so it cannot be negative. With 0, start creates no workers
		// and queued tasks never run.
		this.maxWorkers = maxWorkers ;
		this.workers = new WorkerThread[this.maxWorkers];
		this.queue = new LinkedList<ScheduledTask>();
	}
	
	/**
	 * Same as the single-argument form, plus the listener that receives throwables caught from
	 * tasks and callbacks.
	 */
	public TaskScheduler(int maxWorkers, ErrorListener l ) {
		this(maxWorkers);
		this.errorHandler = l ;
	}
	
	/**
	 * Wraps the code, payload and priority (in arg1) in a pooled Message and posts it to
	 * ResultHandler. Callable from any thread.
	 */
	private final void sendMessage(int what, Object data, int priority) {
		
		Message m = Message.obtain();
		m.obj = data;
		m.arg1 = priority;
		m.what = what;
		
		handler.sendMessage(m);

	}
	
	/**
	 * Drops only repeating tasks tagged with the group; one-shot tasks of that group stay queued.
	 */
	private void removeGroup(int group) {
		if( group == -1 ) return ;
		synchronized (queue) {
			
			int i = 0 ;
			// The index advances only when nothing was removed, because a removal shifts the next
			// task into slot i.
			while( i < queue.size()) {
				final ScheduledTask curTask = queue.get(i) ;
				if( curTask.repeating == true && curTask.group == group  )  {
					queue.remove(i);
				} else {
					i += 1 ;
				}
			}
		}
	}
	
	/**
	 * Gives the worker the first sorted task at or above its waiter's priority; otherwise it
	 * blocks on the waiter and returns null, so the worker loops and retries. Example: with
	 * current group 5 and queue [(group 3, prio 2), (group 5, prio 0)], the low worker gets the
	 * group-5 task, while the high worker skips it (0 < 2) and takes the group-3 one.
	 */
	protected ScheduledTask takeTask( final TaskQueueWaiter waiter) {
		try {
			synchronized (queue) {
				// The sort runs on every take with the group current at that moment, so setGroup
				// reorders waiting tasks at once. The sort is stable, so equal tasks stay
				// first-in, first-out.
				Collections.sort(queue, new PriorityComparator(currentGroup));
				
				for( final ScheduledTask t : queue ) {
					if( t.priority < waiter.priority ) {
						continue ;
					} else {
						
						// Removing inside the for-each works only because the method returns right
						// after; continuing the loop would throw ConcurrentModificationException.
						queue.remove(t);
						
						// Current-group tasks sort first, so reaching another group's task means
						// no current-group task this worker accepts is left; a started listener is
						// told to stop.
						if( t.group != currentGroup && this.listener != null && this.listenerStarted ) 
							sendMessage(MSG_STOP, null, -1);
						
						return t ;
					}
				}
			}
			
			// With no eligible task, the Startable listener is told to stop when listenerStarted
			// is set.
			if( this.listener != null && this.listenerStarted )
				sendMessage(MSG_STOP, null, -1);

			// Returns at once if a wakeup was stored while no thread waited. An interrupt from
			// stopWorker lands in the catch below, and the worker's loop then checks its state.
			waiter.await();

		} catch (InterruptedException e) {
			// Interruption ignoree
		} catch (Exception e) {
			// Erreur ignoree
		}

		// null also follows an interrupt or any exception, so the caller treats null as "try
		// again".
		return null ;
	}
	
	/**
	 * RUNNING takes tasks, PAUSED moves to WAITING and blocks until start notifies it, and
	 * STOPPED ends the loop.
	 */
	private class WorkerThread extends Thread {
		public static final int RUNNING = 1 ;
		public static final int PAUSED = 2 ;
		public static final int WAITING = 3 ;
		public static final int STOPPED = 4 ;
		
		/**
		 * Starts as RUNNING. stop sets STOPPED only from RUNNING, so a worker in WAITING exits
		 * through the interrupt in its wait instead.
		 */
		protected int state = RUNNING ;
		
		/**
		 * The task being run, kept so stopWorker can cancel it. It is reset to null before each
		 * take, so a finished task is not cancelled.
		 */
		protected ScheduledTask current = null ;
		
		/**
		 * Shadows the scheduler's queue field: this is the waiter whose priority limits what this
		 * worker takes.
		 */
		private final TaskQueueWaiter queue ;

		public WorkerThread(TaskQueueWaiter q) {
			super();
			setDaemon(true);
			this.queue = q ;
		}

		/**
		 * Cancels the running task, then interrupts the thread so a blocked wait or takeTask
		 * returns.
		 */
		public synchronized void stopWorker() {
			if( current != null ) {
				current.cancel();
			}
			interrupt();
		}
		
		public void run() {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
			while (state != STOPPED  ) {
				
				// Pause
				if( state == PAUSED ) {
					try {
						// WAITING tells start that this thread sits in wait and needs notify. An
						// interrupt while waiting ends the thread.
						state = WAITING ;
						synchronized(this) {
							this.wait();
						}
					} catch (InterruptedException e) {
						return;
					}
				}
				
				// Tache
				current = null ;
				current = takeTask(queue);
				// A task is run only while the state is still RUNNING. A task taken after stop set
				// STOPPED is dropped, and stop has already cleared the queue.
				if( state == RUNNING && current != null  ) {
					try {
						current.run();
					} catch (Throwable e) {
						if( errorHandler != null ) {
							errorHandler.onError(e);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Brings each slot to a running thread. Live RUNNING threads are left alone, PAUSED and
	 * WAITING ones resume, and missing, dead or STOPPED ones are replaced. It can be called again
	 * after stop.
	 */
	public void start() {
		
		synchronized (workers) {
			this.running = true ;
			for( int i = 0 ; i < this.maxWorkers ; i += 1 ) {
				
				WorkerThread w = workers[i];
				
				// Slots past index 2 share the low waiter, so maxWorkers 5 gives high, medium,
				// low, low, low. With maxWorkers 1 only the high worker exists, and it never takes
				// tasks below priority 2.
				TaskQueueWaiter queue = waiters[Math.min(i, 2)];
				
				boolean create = true ;
				if( w != null && w.isAlive()) {
					create = false ;
					
					switch (w.state) {
					// The thread has not reached wait yet, so setting RUNNING before its pause
					// check is enough.
					case WorkerThread.PAUSED:
						w.state = WorkerThread.RUNNING ;
						break;
					
					// A thread still alive in STOPPED is left to finish, and a new one takes its
					// slot.
					case WorkerThread.STOPPED:
						// Sorti malgre tout !
						create = true ;
						break;
						
					case WorkerThread.WAITING:
						w.state = WorkerThread.RUNNING ;
						// notify needs the worker's monitor, the same one its wait holds.
						synchronized (w) {
							w.notify();
						}
						break;
					}
				} 
				
				if( create ) {
					
					// Recreer sinon
					w = new WorkerThread(queue);
					w.state = WorkerThread.RUNNING ;
					w.start();
				} 
				
				workers[i] = w ;
			}
		}
		
		if( timer == null ) {
			this.timer = new Timer() ;
		}
	}
	
	/**
	 * Switches the current group. Repeating tasks of the old group are removed; then the listener
	 * is started if any queued task belongs to the new group, or stopped if none does. Passing the
	 * current group does nothing.
	 */
	public void setGroup(int group) {
		synchronized (this.queue) {
			if( group != this.currentGroup ) {
				// removeGroup locks queue again, which works because Java monitors are reentrant.
				removeGroup(this.currentGroup);
				this.currentGroup = group ;
				
				boolean pause = true ;
				
				if( this.listener != null) {
					for( final ScheduledTask t : queue ) {
						if( t.group == this.currentGroup ) {
							pause = false ;
							break ;
						}
					}
					
					if( pause ) {
						if( listenerStarted ) {
							sendMessage(MSG_STOP, null, -1);
						}
					} else {
						if( !listenerStarted ) {
							sendMessage(MSG_START, null, -1);
						}
					}
				} 
			}
		}
	}
	
	/**
	 * One-shot task, run once by a worker. The group sets the sort order and listener signals; the
	 * priority decides which workers may take it.
	 */
	public void schedule(Work run, int group, int priority) {
		this.enqueue(new CallableRunner(run, group, priority, false));
	}
	
	/**
	 * The task is marked repeating so setGroup can drop it.
	 */
	public void scheduleRepeating(Work run, int group, int priority) {
		// After a worker takes it, this class does not queue it again.
		this.enqueue(new CallableRunner(run, group, priority, true));
	}

	/**
	 * Bypasses the worker queue: the task runs on the Timer's single thread with group -1 and
	 * priority 2. When repetitive, delay is also the period, so it must be positive or Timer
	 * throws IllegalArgumentException.
	 */
	public void scheduleDelayed(Work run, long delay, boolean repetitive) {
		scheduleTask(new CallableRunner(run, -1, 2, false), delay, repetitive);
	}
	
	/**
	 * Appends the task, may signal the listener, then wakes one idle worker able to take it.
	 */
	public void enqueue( ScheduledTask r ) {
		synchronized (queue) {
			queue.addLast(r);
			// Signals start only for a task of the current group while listenerStarted is clear.
			if( r.group == currentGroup && this.listener != null && !this.listenerStarted ){
				sendMessage(MSG_START, null, r.priority);
			}
		}
		
		// On s'assure que la taches soit execute le plus vite possible
		// (a defaut, on reveille un thread de priorite inferieure)
		switch (r.priority) {
		// Falls through. A priority-2 task tries the high, then medium, then low waiter, stopping
		// at the first that had a thread waiting. Priority 1 starts at medium, and anything else
		// goes straight to low. Each waiter tried with nobody waiting stores a signal, so its next
		// await returns at once.
		case 2:
			if( highPrioWaiter.notifyWaiter() ) {
				return ;
			}
		
		case 1:
			if( medPrioWaiter.notifyWaiter() ) {
				return ;
			}
			
		default:
			lowPrioWaiter.notifyWaiter();
		}

	}
	
	/**
	 * A TimerTask object can be scheduled only once; passing the same ScheduledTask again throws
	 * IllegalStateException.
	 */
	public void scheduleTask( ScheduledTask r, long delay, boolean repetitive ) {
		if( this.timer == null ) {
			this.timer = new Timer() ;
		}
		
		if( repetitive ) {
			// periodic keeps CallableRunner from clearing its Work after each run. schedule(r,
			// delay, delay) is Timer's fixed-delay mode, so a late run pushes back the later ones.
			r.periodic = true ;
			this.timer.schedule(r, delay, delay);
		} else {
			this.timer.schedule(r, delay);
		}
	}
	
	/**
	 * Clears the queue, stops and cancels every worker and empties its slot, cancels the Timer
	 * with all its pending tasks, and drops the progress callback. Setting running to false also
	 * makes ResultHandler ignore later messages. start may be called again afterwards.
	 */
	public void stop() {
		synchronized (this.workers) {
            this.running = false ;
			this.clearQueue();
			for( int i = 0 ; i < this.maxWorkers ; i += 1 ) {
				WorkerThread w = workers[i];
				if( w != null ) {
					// Only RUNNING workers are marked STOPPED. PAUSED and WAITING ones end through
					// the interrupt, which makes their wait throw.
					if( w.state == WorkerThread.RUNNING ) {
						w.state = WorkerThread.STOPPED ;
					}
					w.stopWorker();
					workers[i] = null ;
				}
			}
		}
		
		if( this.timer != null ) {
			this.timer.cancel() ;
			this.timer = null ;
		}
		
		this.progressCallback = null ;
	}

	public boolean isRunning() {
        synchronized (this.workers) {
            return this.running;
        }
	}
	
	/**
	 * Drops pending tasks only; tasks already taken by workers and tasks on the Timer keep
	 * running.
	 */
	public void clearQueue() {
		synchronized (this.queue) {
			queue.clear();
		}
	}

	@Override
	protected void finalize() throws Throwable {
		stop();
		super.finalize();
	}
	
	public abstract class ScheduledTask extends TimerTask implements Runnable {
		
		public final int group;
		
		public final int priority;
		
		public final boolean repeating ;
		
		/**
		 * Set from a separate thread started by cancel. Once true, it suppresses the outcome
		 * message from run.
		 */
		protected boolean cancelled = false;
		
		protected boolean periodic = false ;
		
		protected ScheduledTask(int group, int priority, boolean repeat) {
			this.group = group ;
			this.priority = priority ;
			this.repeating = repeat ;
		}
	}
	
	/**
	 * Adapts Work to ScheduledTask. call returning true becomes MSG_WORK_DONE, false becomes
	 * MSG_WORK_FAILED, and a throw becomes MSG_WORK_FATAL, each handled on the Handler thread.
	 */
	protected class CallableRunner extends ScheduledTask {
		
		protected Work callable;
		
		protected CallableRunner(Work callable, int group, int priority, boolean repeat) {
			super(group, priority, repeat);
			this.callable = callable;
		}

		@Override
		public void run() {
			final Work work = this.callable ;
			try {
				final boolean success = this.callable.call();
				// No outcome is posted once cancel has run or the worker was interrupted by
				// stopWorker.
				if( !cancelled && !Thread.currentThread().isInterrupted() ) {
					if( success ) {
						sendMessage(MSG_WORK_DONE, work, 0);
					} else {
						sendMessage(MSG_WORK_FAILED, work, 0);
					}
				}
			} catch (InterruptedException e) {
				// Interruption ignoree
			} catch (Throwable t) {
				if( !cancelled && !Thread.currentThread().isInterrupted() ) {
					// The payload pairs the Work with its throwable, so the handler can call
					// onError(t).
					sendMessage(MSG_WORK_FATAL, new TaskFailure(work, t), 0);
				}
			} finally {
				// Cleared, unless the Timer runs it again, so a later cancel finds nothing and posts
				// no cancel notice.
				if( !periodic ) {
					this.callable = null ;
				}
			}

		}
		
		@Override
		public boolean cancel() {
			// With a Work still attached, a separate thread sets cancelled and posts
			// MSG_WORK_CANCELLED, whose handler calls onStop. cancel returns without waiting for
			// that thread, and super.cancel stops any further Timer runs.
			final Work cur = this.callable ;
			if( cur != null ) {
				new Thread() {
					public void run() {
						cur.onStart();
						cancelled = true ;
						sendMessage(MSG_WORK_CANCELLED, cur, 0);
					};
				}.start();
			}
			return super.cancel();
		}

		@Override
		public String toString() {
			return null ;
		}
		
	}

	/**
	 * Current-group tasks first, then higher priority first. Example with group 1: A(1, 0), B(2,
	 * 2), C(1, 1) sorts to C, A, B.
	 */
	private class PriorityComparator implements Comparator {
		
		private final int group;
		
		PriorityComparator(int group) {
			this.group = group ;
		}

		public int compareTasks(final ScheduledTask s1, final ScheduledTask s2) {
			if( s1.group == this.group && s2.group != this.group ) {
				return -1;
			} else
			if( s1.group != this.group && s2.group == this.group ) {
				return +1 ;
			}
			return (s2.priority - s1.priority);
		}
		
		@Override
		public int compare(Object lhs, Object rhs) {
			return compareTasks ((ScheduledTask)lhs, (ScheduledTask)rhs);
		}
		
	}
	
	/**
	 * Runs a ParamTask with params as group 0, priority 0, non-repeating, so only low-waiter
	 * workers take it. taskBody, params and scheduler are set by whoever creates it and must be in
	 * place before it runs.
	 */
	protected class ParamTaskRunner<ParameterType,  Progress> extends ScheduledTask implements ProgressListener<Progress> {
		
		protected ParamTask<ParameterType, Progress> taskBody;
		
		protected ParameterType[] params;
		
	    TaskScheduler scheduler;
		
		protected ParamTaskRunner() {
			super(0, 0, false );			
		}
		
		@Override
		public void onProgress(Progress... p) {
			// Progress is wrapped in a TaskRun and posted, so the ParamTask's own onProgress runs
			// on the Handler thread instead of the worker.
			scheduler.sendMessage(MSG_WORK_PARAM_TASK_PROGRESS, scheduler.new TaskRun<Progress>(this, p), 0);
		}
		
		@Override
		public boolean cancel() {
			final ParamTask<ParameterType, Progress> cur = this.taskBody ;
			if( cur != null ) {
				new Thread() {
					public void run() {
						cur.onStart();
						cancelled = true ;
						scheduler.sendMessage(MSG_WORK_CANCELLED, cur, 0);
					};
				}.start();
			}
			return super.cancel();
		}
		
		@Override
		public void run() {
			final ParamTask<ParameterType, Progress> work = this.taskBody ;
			try {
                // Makes this runner the task's progress sink; the handler resets it to null after
                // the outcome message.
                work.setProgressListener(this);
				final boolean success = work.execute(params);
				if( !cancelled && !Thread.currentThread().isInterrupted() ) {
					if( success ) {
						scheduler.sendMessage(MSG_WORK_DONE, work, 0);
					} else {
						scheduler.sendMessage(MSG_WORK_FAILED, work, 0);
					}
				}
			} catch (InterruptedException e) {
				// Interruption ignoree
			} catch (Throwable t) {
				if( !cancelled && !Thread.currentThread().isInterrupted() ) {
					scheduler.sendMessage(MSG_WORK_FATAL, new TaskFailure(work, t), 0);
				}
			} finally {
				// Cleared after each run, so a later cancel posts nothing and a TaskRun created
				// afterwards carries no work.
				this.taskBody = null ;
				this.params = null ;
			}

		}
		
		@Override
		public String toString() {
			return null ;
		}
		
	};
	
	/**
	 * One progress update in transit. It holds the runner, the task body captured when posted, and
	 * the values; execute forwards them unless the runner was cancelled, then drops its
	 * references.
	 */
	protected class TaskRun<T> {
		public ParamTaskRunner<?, T> source ;
		public ParamTask<?, T> work ;
		public final T[] params ;
		
		@SuppressWarnings("unchecked")
		public TaskRun(ParamTaskRunner<?, T> s , T... p) {
			this.source = s;
			this.work = (ParamTask<?, T>) s.taskBody ;
			this.params = p ;
		};
		
		public void execute() throws Exception {
			if( !source.cancelled && this.work != null ) {
				this.work.onProgress(params);
			}
			source = null ;
			work = null ;
		}
		
		@Override
		public String toString() {
			return null ;
		}
	}
	
	/**
	 * Payload of MSG_WORK_FATAL, pairing the failing task with its throwable.
	 */
	protected static final class TaskFailure {
		final ErrorCallback task ;
		final Throwable error ;
		
		TaskFailure(ErrorCallback p, Throwable t) {
			this.task = p ;
			this.error = t ;
		}
	}
	
	/**
	 * Dispatches scheduler messages on the Handler's Looper thread. Each task callback is wrapped
	 * so a throw goes to errorHandler instead of the Looper, and the outcome cases then detach the
	 * task's progress listener.
	 */
	private final class ResultHandler extends Handler {
		
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {

            // After stop, every message is dropped, including cancellations and listener signals.
            if (isRunning() ) {
                switch (msg.what) {
                    case MSG_WORK_DONE:
                        final ErrorCallback finished = (ErrorCallback) msg.obj;
                        try {
                            finished.onFinish();
                        } catch (Throwable e) {
                            if (errorHandler != null) {
                                errorHandler.onError(e);
                            }
                        }
                        ((Progressive<?>) msg.obj).setProgressListener(null);
                        break;

                    case MSG_WORK_FATAL:
                        final TaskFailure failure = (TaskFailure) msg.obj;
                        try {
                            failure.task.onError(failure.error);
                        } catch (Throwable e) {
                            if (errorHandler != null) {
                                errorHandler.onError(e);
                            }
                        }
                        ((Progressive<?>) failure.task).setProgressListener(null);
                        break;

                    case MSG_WORK_FAILED:
                        final ErrorCallback failed = (ErrorCallback) msg.obj;
                        try {
                            // A failure without an exception: onError gets null, which
                            // ErrorCallback allows.
                            failed.onError(null);
                        } catch (Throwable e) {
                            if (errorHandler != null) {
                                errorHandler.onError(e);
                            }
                        }
                        ((Progressive<?>) msg.obj).setProgressListener(null);
                        break;

                    case MSG_WORK_CANCELLED:
                        try {
                            ((Lifecycle) msg.obj).onStop();
                        } catch (Throwable e) {
                            if (errorHandler != null) {
                                errorHandler.onError(e);
                            }
                        }
                        ((Progressive<?>) msg.obj).setProgressListener(null);
                        break;

                    // listenerStarted makes start and stop alternate: start only while it is
                    // clear, stop only while it is set.
                    case MSG_STOP:
                        if (listener != null) {
                            if (listenerStarted) {
                                listener.stop();
                                listenerStarted = false;
                            }
                        }
                        break;

                    case MSG_START:
                        if (listener != null) {
                            if (!listenerStarted) {
                                listenerStarted = true;
                                listener.start();
                            }
                        }
                        break;

                    case MSG_WORK_PROGRESS:
                        try {
                            if (progressCallback != null) {
                                // The payload must be an Integer[]. This case is the only reader
                                // of progressCallback.
                                progressCallback.onProgress((Integer[]) msg.obj);
                            }
                        } catch (Throwable e) {
                            if (errorHandler != null) {
                                errorHandler.onError(e);
                            }
                        }
                        break;

                    case MSG_WORK_PARAM_TASK_PROGRESS:
                        @SuppressWarnings("rawtypes")
                        final TaskRun run = ((TaskRun) msg.obj);
                        try {
                            run.execute();
                        } catch (Throwable e) {
                            if (errorHandler != null) {
                                errorHandler.onError(e);
                            }
                        }
                        break;
                }
            }

			super.handleMessage(msg);
		}
	};
	
	/**
	 * One-slot wake-up channel: notifyWaiter wakes one blocked worker if there is one, or else
	 * stores a single pending signal. Several signals with no waiter collapse into one, and each
	 * worker pass scans the queue before it waits again.
	 */
	class TaskQueueWaiter {
		
		private int waiting = 0 ;
		
		private boolean signalled = false ;
		
		public final String name ;
		
		public final int priority ;
		
		public TaskQueueWaiter (String name, int priority) {
			super();
			this.name = name ;
			this.priority = priority ;
		}
		
		public final void await() throws InterruptedException {
			synchronized (this) {
				// A wakeup sent while no thread waited is taken here instead of waiting.
				if( signalled ) {
					signalled = false ;
					return ;
				}
				waiting += 1 ;
				try {
					// Any wake, including a spurious one, simply returns, and the worker's loop
					// checks the queue again.
					this.wait();
				} catch (InterruptedException e) {
					throw e ;
				} catch (Exception e) {
					// Erreur ignoree
				} finally {
					// waiting counts blocked threads, so notifyWaiter knows whether a notify will
					// reach anyone.
					waiting -= 1 ;
				}
			}
		}
		
		public final boolean notifyWaiter() {
			synchronized (this) {
				
				boolean woken = false ;
				if( this.waiting > 0) {
					woken = true ;
				} else {
					signalled = true ;
				}
				
				if( woken )  { 
					this.notify(); 
				}
					
				return woken ;
			}
		}
		
	}

}
