/*
 * Runs one ISystemTask against the system ids of a collection, using several workers that share a
 * single TaskCoordinator. execute keeps one worker on the calling thread and hands the rest to the
 * TaskScheduler as non-recurring tasks. Each worker pulls ids from the coordinator until it
 * returns null, and reports each id as done. After its own worker finishes, the caller calls
 * waitToEnd on the coordinator.
 */
package com.obtaren.msms.consolidated.infras;

import com.obtaren.msms.engine.tasks.Task;
import com.obtaren.msms.engine.tasks.TaskScheduler;

import java.util.Collection;

import org.apache.log4j.Logger;

public class MultiSystemsTaskLauncher {
		
	private static Logger log = Logger.getLogger(MultiSystemsTaskLauncher.class);
	
	public interface ISystemTaskParam {
		
	}
	/*
	 * This class encapsulate any task that needs to run for execution.
	 */
	public interface ISystemTask {
		public void execute(String systemId, ISystemTaskParam taskParam);
	}
	
	private TaskScheduler taskScheduler = null;
	private int numberTasks;
	private TaskCoordinator taskCoordinator = null;
	private ISystemTask taskToExecute;
	private ISystemTaskParam taskParam;
	
	/**
	 * The worker count is the smaller of the system count and numberConcurrentTasks, so 3 systems
	 * with 10 allowed gives 3 workers, and 10 systems with 3 allowed also gives 3.
	 */
	public MultiSystemsTaskLauncher(Collection<String> systems, ISystemTask taskToExecute, ISystemTaskParam taskParam, int numberConcurrentTasks, TaskScheduler scheduler) {
		this.taskCoordinator = new TaskCoordinator(systems);
		this.taskScheduler = scheduler;
		if (systems.size() < numberConcurrentTasks) {
			numberTasks = systems.size();
		} 
		else {
			numberTasks = numberConcurrentTasks;
		}
		this.taskToExecute = taskToExecute;
		this.taskParam = taskParam;
	}
	
	public void execute () {
		SystemTask myTask = new SystemTask(taskCoordinator, taskToExecute, taskParam);

		// Create additional tasks to execute.
		if (log.isDebugEnabled()) {
			log.debug ("Running multi systems task launcher with " + (numberTasks-1) + " tasks.");
		}
		
		// One fewer than numberTasks is scheduled because the calling thread is itself a worker;
		// with numberTasks at 3, two tasks go to the scheduler.
		for (int i=0; i < numberTasks-1; i++) {
			SystemTask task = new SystemTask(taskCoordinator, taskToExecute, taskParam);
			taskScheduler.addNonRecurringTask(task, false);
		}
		
		myTask.run();
		taskCoordinator.waitToEnd();
	}

	private static class SystemTask extends Task {
	
		private TaskCoordinator taskCoordinator = null;
		private ISystemTask systemTask = null;
		private ISystemTaskParam taskParam;
		
		public SystemTask(TaskCoordinator taskCoordinator, ISystemTask systemTask, ISystemTaskParam taskParam) {
			super("SystemTask");
			this.taskCoordinator = taskCoordinator;
			this.systemTask = systemTask;
			this.taskParam = taskParam;
		}
		
		/**
		 * Returns true only after the coordinator has no more ids to hand out.
		 */
		protected boolean doRun() {
			String systemId = null;
			while ((systemId = taskCoordinator.getNextSystemToHandle()) != null) {
				// A failing system is logged and counted as done, so the worker goes on with the
				// next system and waitToEnd is not left waiting for it.
				try {
					systemTask.execute(systemId, taskParam);
				} catch (RuntimeException e) {
					log.error("Failed to handle system " + systemId + ".", e);
				} finally {
					taskCoordinator.doneWithSystem(systemId);
				}
			}
			return true;
		}
		
	}

}
