package com.obtaren.msms.engine.tasks;

import com.obtaren.core.common.MSMSConf;
import com.obtaren.msms.Tracer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

import org.apache.log4j.Logger;

/**
 * Base for scheduled work. run() wraps doRun() with one-time init, a late-start warning, per-run
 * timing and the next expected start time.
 */
public abstract class Task {

	private static final org.apache.log4j.Logger log = Logger.getLogger(Task.class);
    /**
     * SimpleDateFormat is not thread-safe. It is used only inside the synchronized run(), so one
     * instance's formatter is never used by two threads at once.
     */
    private SimpleDateFormat dateFormatter = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss.S"); 

    /**
	 * The maximum threshold time which we enable task run behind his expected run time.
	 * Above this threshold time, a warning message will be written to the log.
	 */	
	private static final long TASK_MAX_DELAY_THRESHOLD = MSMSConf.getConf().getPropertyAsLong("task_max_delay_seconds", 5) * 1000;	
	
    private final String name;
    /**
     * Zero means no expected time is known, and run() then skips the late-start check.
     */
    private long expectedToRunAt = 0;
    private long recurringIntervalTime = 0;	// In case the task is a recurring task, this on will contain its interval.
    private long startTime = 0;				// The time this task start its run (every task run, not only the first time).
    private Date addTime; //It is time of task add to the queue (for statistics)
    private long lastNetworkAccessDuration;
    private Hashtable<String,String> mdc = null;
	private boolean isInitialized = false;

    
    public String getName() {
    	return name;
    }
    
    public long getStartTime() {
    	return startTime;
    }
    
    public void setStartTime(long startTime) {
    	this.startTime = startTime;
    }
    
    public void setExpectedToRunAt(long time) {
    	expectedToRunAt = time;
    }
    
    public Date getAddTime() {
		return addTime;
	}

	public void setAddTime(Date addTime) {
		this.addTime = addTime;
	}
    
    public void setRecurring(long interval) {
    	recurringIntervalTime = interval;
    }
    
    /**
	 * @return the duration of the last network access (might not have been taking place).
	 */
	public long getLastNetworkAccessDuration() {
		return lastNetworkAccessDuration;
	}
	
	/**
     * Sets the duration of the last network access.
     * New actions should be added using the addLastNetworkAccessDuration.
     * 
     * @param duration 
     */    
    protected void setLastNetworkAccessDuration(long duration) {
    	this.lastNetworkAccessDuration = duration;
    }
    

    /**
     * Adds the duration to the total lastNetworkAccessDuration.
     * 
     * @param duration 
     */
    protected void addLastNetworkAccessDuration(long duration) {
    	// Nothing in this class resets the total, so it keeps growing across runs unless a
    	// subclass calls setLastNetworkAccessDuration.
    	this.lastNetworkAccessDuration += duration;
    }


    /**
     * Task constructor.
     * 
     * @param name The name of the task (mainly used for logging).
     */
    public Task(String name) {
        this.name = name;
    }


	/**
	 * The mechanism of the TaskScheduler is made in a way that every task add and run is done by different threads,
	 * hence the task's MDC is lost. In order to track the thread's MDC anyhow, one must init the MDC on the creation of
	 * the task (within the thread who adds the task to the task queue).
	 * The thread that is going to run the task then calls initThreadMDC, so it is initialized with the right MDC.
	 */	
	public void initLocalMDC(){
		// Calling this again reuses the same map and refills it from the calling thread's MDC.
		if(mdc==null){
			mdc = new Hashtable<String,String>();
		}
		Tracer.initMDCFromThread(mdc);
	}
	
	/**
	 * With no captured MDC, the running thread's MDC is left untouched. clearThreadMDC follows the
	 * same rule, so it only clears what this method set.
	 */
	public void initThreadMDC(){
		if(mdc!=null){
			Tracer.setMDC(mdc);
		}
	}
	
	public void clearThreadMDC(){
		if(mdc!=null) {
			Tracer.clearMDC();
		}
	}
		

	/**
	 * This method is called once, by the abstract task when its run for the first  time.
	 * By default, this method does nothing. override this method.
	 */
	protected void init() {
	}
	
    /**
     * @return whether to stop the task if running failed
     */
	protected boolean stopIfError(){
		return false;
	}
    
    /**
     * Runs this task.
     * Prints out a debug message with the total duration of the task run (in milliseconds) and how many of
     * that time was spent on network access (if relevant). 
     * 
     * @return true iff the task performed with success
     */
	final public synchronized boolean run() {

			// Set here when run() is called without passing through the scheduler, so the debug
			// line never formats null.
			if (addTime == null) {
				addTime = new Date();
			}
	
			if (log.isDebugEnabled()) {
	            log.debug(String.format("Task %s starts running - [add time=%s]", getName(),dateFormatter.format(addTime)));
			}        
	        
	    	//check delayed run
	    	if ((expectedToRunAt > 0) &&  ((System.currentTimeMillis() - expectedToRunAt) > TASK_MAX_DELAY_THRESHOLD)) {
	    		// The delay is measured again for the message. For example, expected at 1000 and
	    		// now 7000 gives a delay of 6000, which is above the default threshold of 5000 ms.
	    		log.warn("The task " + getName() + " run with delay. expected:" + expectedToRunAt + " delay:" + (System.currentTimeMillis() - expectedToRunAt));
	    	} 
	
	        // Recurring tasks restart the clock on every run. A one-shot task keeps a startTime
	        // set earlier through setStartTime, so its logged duration includes the time before
	        // this run.
	        if ((startTime == 0) || (recurringIntervalTime > 0)) {
	        	startTime = System.currentTimeMillis();//each task initialize its run start time
	        }
	        
	        // An exception from init() is outside the try below, so it propagates out of run().
	        // isInitialized stays false, and init() is tried again on the next run.
	        if(!isInitialized) {
	        	init();		// Init the activity.
	        	isInitialized = true;
	        }
	
	        // This is the result when doRun() throws. The run counts as a success unless
	        // stopIfError() returns true. TaskScheduler stops a recurring task only when run()
	        // returns false.
	        boolean result = !stopIfError();		
	        try {
	            result = doRun();
	            if (log.isDebugEnabled()) {
	                log.debug(String.format("Task %s ends - [network access=%d, total duration=%d millis]", getName(), lastNetworkAccessDuration, System.currentTimeMillis() - startTime));
	            }        
	        } catch (Throwable t) {
	            log.error(String.format("Task %s failed - [network access=%d, total duration=%d millis]", getName(), lastNetworkAccessDuration, System.currentTimeMillis() - startTime), t);
	        } finally {
	        	if (recurringIntervalTime > 0) {
	        		// This matches scheduleWithFixedDelay, where the next start is measured from
	        		// the end of this run. A run ending at T with interval 60000 is expected at
	        		// T+60000.
	        		expectedToRunAt = recurringIntervalTime + System.currentTimeMillis();
	        	} else {
	        		expectedToRunAt = 0;
	        	} 
	        }
	        return result;
    }

    /**
     * Performs the actual running of the task. Helps in template pattern of the run method, so that statistical information
     * or other wrappers can be added to the actual running.
     * Override this method.
     * 
     */
    protected abstract boolean doRun();
    
    /**
     * Performs cleanup after task run. By default this method does nothing. 
     */
	public void cleanup() {
		
	}

}
