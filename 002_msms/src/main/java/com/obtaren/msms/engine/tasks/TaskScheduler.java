package com.obtaren.msms.engine.tasks;

import com.obtaren.core.common.MSMSConf;
import com.obtaren.core.common.util.Pair;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Runs Tasks on a shared ScheduledThreadPoolExecutor. Tasks added with an id are tracked in
 * tasksById so they can be rescheduled, stopped and cleaned up on shutdown.
 */
public class TaskScheduler {
    private static final Logger log = Logger.getLogger(TaskScheduler.class);

    /**
     * This is the executor's fixed number of core threads. Its work queue is unbounded, so extra
     * work waits rather than being rejected.
     */
    private static int POOL_SIZE = MSMSConf.getConf().getPropertyAsInt("pool_size", 100);

    /**
     * Priority for the tasks.
     */
    private static final int TASK_PRIORITY = Integer.parseInt(System.getProperty("task_priority", "4"));

    private ScheduledThreadPoolExecutor threadPool = newThreadPool();

    private static ScheduledThreadPoolExecutor newThreadPool() {
        ScheduledThreadPoolExecutor pool = new ScheduledThreadPoolExecutor(
            POOL_SIZE, 
            new ThreadFactory() {
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r);
                    // Thread.setPriority throws IllegalArgumentException outside 1..10, so a bad
                    // task_priority fails at thread creation.
                    t.setPriority(TASK_PRIORITY);
                    t.setName("msms-" + t.getName());
                    return t;
                }
            }
        );
        // After shutdown, delayed and periodic work still in the queue is dropped rather than run.
        pool.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        pool.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
        return pool;
    }
    /**
     * Only tasks added with an id are stored here. addNonRecurringTask tasks are never stopped or
     * cleaned up through this map.
     */
    Map<Object, Pair<RunnableScheduledFuture<?>, Task>> tasksById = new ConcurrentHashMap<Object, Pair<RunnableScheduledFuture<?>,Task>>();

    /* If someone calls killAllTasks then we don't want to start anything else but
     * cleaning tasks. Any task execution attempt should check this field under shutDownLock
     */
    private volatile boolean shuttingDown;
    private Object shutDownLock = new Object();
	
    private class TaskRunner implements Runnable {
    	private final Task task;
    	private final Object taskId;

    	public TaskRunner(Object taskId, Task task) {
    		this.task = task;
			this.taskId = taskId;
    	}
    	
		public void run() {
    		// A run that passed this check before killAllTasks set the flag still runs to
    		// completion.
    		synchronized(shutDownLock) {
    			if (shuttingDown) {
    				return;
    			}
    		}
    		try {
    			task.initThreadMDC();
    			if (!task.run()) {
    				// A false result ends the recurring schedule. If the id is no longer mapped,
    				// the runner is removed from the executor directly.
    				if (!stopTask(taskId)) {
    					threadPool.remove(this);
    				};
    			}
    		} finally {
    			task.clearThreadMDC();
    		}
		}
    }

	public TaskScheduler() {
	}
    
	public synchronized void addFutureNoneRecurringTask(final Object id, final Task task, long delayInMillis, boolean isMDC) {
		if(isMDC){
			task.initLocalMDC();
		}
		task.setAddTime(new Date());
		task.setExpectedToRunAt(System.currentTimeMillis() + delayInMillis);

		RunnableScheduledFuture<?> rsf = (RunnableScheduledFuture<?>) threadPool.schedule(new Runnable() {
				@Override
				public void run() {				
					// Remove task, unless it was removed or replaced
					synchronized(TaskScheduler.this) {
						// Once removed here, stopTask returns false for this id and no longer
						// cancels or cleans up this task. The wrapper then cleans up itself.
						Pair<RunnableScheduledFuture<?>, Task> d = tasksById.remove(id);
						if (d == null) {
							return;
						}
						// The id was reused for another task, so the newer entry is put back and
						// this older run is skipped.
						if (d.right != task) {
							tasksById.put(id, d);
							return;
						}
					}
	
					// Run task
					try {
						task.initThreadMDC();
						task.run();
						task.cleanup();
					} finally {
						task.clearThreadMDC();
					}
				}
				
		}, delayInMillis, TimeUnit.MILLISECONDS);
		
		// The whole method holds the scheduler monitor, which the wrapper also needs. Even with a
		// delay of 0, the wrapper cannot check the map before this put.
		tasksById.put(id, new Pair(rsf, task));
		if (log.isDebugEnabled()) {
			log.debug(String.format("Task %s added, id: %s, queue size: %d, threads: %d/%d", task.getName(), id, threadPool.getQueue().size(), threadPool.getActiveCount(), threadPool.getPoolSize()));
		}
	}
	
    /**
     * Adds a task to the scheduler, recurring at a specified interval.
     * 
     * @param id is a user-specified id for looking this task
     * @param task The recurring task.
     * @param delay this task's first activation (milliseconds)
     * @param interval between task periodic executions (milliseconds)
     * @param isMDC Flag which indicate if MDC will be saved in the new thread.
     */        
	public synchronized void addFutureRecurringTask(Object id, Task task, long delay, long interval, boolean isMDC) {
		if(isMDC){
			task.initLocalMDC();
		}
		// Set before scheduling so that run() restarts startTime on every run.
		task.setRecurring(interval);
		task.setAddTime(new Date());
		task.setExpectedToRunAt(System.currentTimeMillis() + delay);
		TaskRunner taskRunner = new TaskRunner(id, task);
		// The executor throws IllegalArgumentException when interval is not positive.
		RunnableScheduledFuture<?> rsf = (RunnableScheduledFuture<?>) threadPool.scheduleWithFixedDelay(taskRunner, delay, interval, TimeUnit.MILLISECONDS);			
		Pair<RunnableScheduledFuture<?>, Task> old = tasksById.put(id, new Pair(rsf, task));
		if (old != null && old.left.isPeriodic()) {
			old.left.cancel(false);
			threadPool.remove(old.left);
		}
		if (log.isDebugEnabled()) {
			log.debug(String.format("Task %s added, id: %s, queue size: %d, threads: %d/%d", task.getName(), id, threadPool.getQueue().size(), threadPool.getActiveCount(), threadPool.getPoolSize()));
		}
	}

	/**
	 * Adds a recurring task. 
	 * @param id The task id.
	 * @param task The task.
	 * @param millis The recurring period.
	 * @param isMDC Flag which indicate if MDC will be saved in the new thread.
	 */
    public synchronized void addRecurringTask(final Object id, final Task task, long millis, boolean isMDC) {
    	addFutureRecurringTask(id, task, 0L, millis, isMDC);
    }
		
    /**
     * Schedules a task for immediate non recurring execution.
     * 
     * @param task The non-recurring task type (cannot be recurring)
     * @param isMDC Flag which indicate if MDC will be saved in the new thread.
     */        
	public synchronized void addNonRecurringTask(final Task task, boolean isMDC) {
		if(isMDC){
			task.initLocalMDC();
		}
		task.setAddTime(new Date());
		task.setExpectedToRunAt(System.currentTimeMillis());
		// This task is not tracked by id, so stopTask and killAllTasks cannot reach it.
		threadPool.schedule(new Runnable() {
				@Override
				public void run() {					
					try {
						task.initThreadMDC();
						task.run();	
						task.cleanup();
					} finally {
						task.clearThreadMDC();
					}
				}
		}, 0, TimeUnit.MILLISECONDS);
				
		if (log.isDebugEnabled()) {
			log.debug(String.format("Task %s added, queue size: %d, threads: %d/%d", task.getName(),  threadPool.getQueue().size(), threadPool.getActiveCount(), threadPool.getPoolSize()));
		}
	}
	
    /**
     * Modify the interval between the task periodic executions.
     * The task to be modified is selected by its unique identifier id that was provided by
     * the same task.
     * 
     * @param id is a user-specified id for looking this task
     * @param interval the new interval in milliseconds
     * @param delay between this call and the next task execution
     * @return true if the task was found, is of a recurring type and was rescheduled, false otherwise
     */        
    public synchronized boolean rescheduleReccuringTask(final Object id, long interval, long delay) {
    	// Validation
    	Pair<RunnableScheduledFuture<?>, Task> pair =  tasksById.get(id);
		if (pair == null) {
    		log.warn(String.format("Can't reschedule non-existing task: %s", id));
			return false;
		}
		RunnableScheduledFuture<?> rsf = pair.left;
    	// Tasks from addFutureNoneRecurringTask are not periodic and are rejected here.
    	if (!rsf.isPeriodic()) {
    		log.warn(String.format("Can't reschedule non-recurring task: %s", id));
    		return false;
    	}
    	// cancel(false) lets a run in progress finish. The new runner may start meanwhile, and the
    	// synchronized Task.run() makes the two runs take turns.
    	if (!rsf.cancel(false)) {
    		log.warn(String.format("Can't reschedule, task cancel failed: %s", id));
    		return false;
    	}
    	
    	//// Reschedule
    	Task task = pair.right;
    	log.info(String.format("reschedule recurrent task: %s", id));
    	task.setAddTime(new Date());
		task.setExpectedToRunAt(System.currentTimeMillis());
		task.setRecurring(interval);
		rsf = (RunnableScheduledFuture<?>) threadPool.scheduleWithFixedDelay(new TaskRunner(id, task), delay, interval, TimeUnit.MILLISECONDS);
		tasksById.put(id, new Pair(rsf, task));
		if (log.isDebugEnabled()) {
			log.debug(String.format("task %s rescheduled, queue size: %d, threads: %d/%d", task.getName(), threadPool.getQueue().size(), threadPool.getActiveCount(), threadPool.getPoolSize()));
		}
		return true;
    }

/**
     * Modify the interval between the task periodic executions.
     * The task to be modified is selected by its unique identifier id that was provided by
     * the same task.
     * 
     * @param id is a user-specified id for looking this task
     * @param millis the new interval in milliseconds
     * @return true if the task was found, is of a recurring type and was rescheduled, false otherwise
     */            
    public synchronized boolean rescheduleReccuringTask(final Object id, long millis) {
    	// A delay of 0 makes the next run start immediately under the new interval.
    	return rescheduleReccuringTask(id, millis, 0);
    }
		
    /**
     * Stops a task of any type from running in the scheduler.
     * The stopping of a task is done by its unique identifier id that was provided by
     * the same task.
     * 
     * @param id is a user-specified id for looking this task
     * @return true if the task was found and cancelled, false otherwise
     */            
	public boolean stopTask(Object id) {
		Task task;
		// cleanup() runs after the monitor is released, so a slow cleanup does not block other
		// scheduler calls.
		synchronized(this) {
			Pair<RunnableScheduledFuture<?>, Task> pair =  tasksById.get(id);
			if (pair == null) {
    			log.warn("Can't stop non-existing task: " + id);
	   			return false;
	   		}
	   		
			log.info("stopping task: " + id);

			task = pair.right;
			try {
				// cancel(true) interrupts a run in progress, so cleanup() below can overlap the
				// end of that run.
				pair.left.cancel(true);
				threadPool.remove(pair.left);
			} catch (Exception e) {
				log.error("Failed to stop task", e);
			}
			tasksById.remove(id);
		}
		try {
			task.cleanup();
		} catch (Exception e) {
			log.error("Failed to stop task - cleanup failed", e);
    	}
		return true;
    }

	/**
	 * Shuts down the scheduler's pool, killing all tasks first; tasks added later run on a new
	 * pool.
	 * 
	 * @throws InterruptedException if got interrupted
	 */
	public void killAllTasks() throws InterruptedException {
    	// Cleanups run on the pool's own threads, queued behind any work already there.
    	long time = System.currentTimeMillis();
    	try {
	    	HashMap<Object, Pair<RunnableScheduledFuture<?>, Task>> tasks = new HashMap<Object, Pair<RunnableScheduledFuture<?>, Task>>();
	    	synchronized (this) {
	    		synchronized(shutDownLock) {
	    			// The flag is set first, so TaskRunner executions that start later return
	    			// without running their task.
	    			shuttingDown = true;
				}
	    		tasks.putAll(tasksById);
	    		// Permits start at 1-n, and each cleanup releases one. For example, 3 tasks start
	    		// at -2 and reach 1 after the third release, when acquire() succeeds. With no
	    		// tasks the count starts at 1 and acquire() returns at once.
	    		final Semaphore s = new Semaphore(1-tasks.size());
	    		final int[] cleanupTasksNumber = { tasks.size() };
	
	    		for (final Pair<RunnableScheduledFuture<?>, Task> p : tasks.values()) {
	    			threadPool.execute(new Runnable() {
	    				public void run() {
		    				synchronized (cleanupTasksNumber) {
		    					log.info("cleaning up. " + cleanupTasksNumber[0] + " tasks to go.");
		    				}
		    				long time = System.currentTimeMillis();
		    				try {
		    					p.left.cancel(true);
		    					p.right.cleanup();
		    				} catch (Throwable t) {
		    					log.error("failed cleaning up", t);
		    				}
		    				// Released outside the try, so a failed cleanup still counts toward
		    				// the wait.
		    				s.release();
		    				synchronized (cleanupTasksNumber) {
		    					cleanupTasksNumber[0]--;
		    					log.info("finished cleaning up. took " + (System.currentTimeMillis() - time) + "ms. " + cleanupTasksNumber[0] + " tasks to go.");
		    				}
	    				}
	    			});
	    		}
	    		log.info("waiting for all tasks to perform cleanup");
	    		s.acquire();
	    		// Puts back the permit taken by acquire().
	    		s.release();
	    		log.info("all tasks finished cleanup");
				log.info("killing all tasks: " + tasks.keySet());
				// The leftovers are queued items that never started. The constructor's policies
				// make sure delayed and periodic items are not run after this.
				List<Runnable> leftovers = threadPool.shutdownNow();
				for (Runnable r : leftovers) {
					log.warn("While shutting down, failed stopping |" + r.toString() + "|");
				}
				tasksById.clear();
				// A later start (initMonitor) schedules on a fresh pool.
				threadPool = newThreadPool();
				synchronized(shutDownLock) {
					shuttingDown = false;
				}
			}
		} finally {
			log.info("killing all tasks took " + (System.currentTimeMillis() - time) + "ms");
		}
	}
	
}
