/*
 * Singleton that saves registered containers from one background task. initPersistentManager
 * schedules the task on the monitor's scheduler, so it must be called once the monitor exists. The
 * task waits on changesNotifier until containerChanged signals or the timeout passes, then checks
 * every container under the containers lock. It dumps those that report 0 or whose last dump
 * failed, and uses their positive next times to shorten the following wait. Listeners are told
 * after each cycle.
 */
package com.obtaren.msms.persistency;

import com.obtaren.core.common.MSMSConf;
import com.obtaren.msms.engine.MsmsMonitor;
import com.obtaren.msms.engine.tasks.Task;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedList;

import org.apache.log4j.Logger;

public class PersistentManager {
	
	private final static String PERSISTENT_CYCLE_TIME_PROPERTY = "persistent_cycle_time";
	/**
	 * Default of 60000 ms; the constructor replaces it with the persistent_cycle_time property,
	 * and a non-numeric value throws NumberFormatException while the class initialises.
	 */
	private int persistentCycleTime = 60000;
	Logger log = Logger.getLogger(PersistentManager.class);
	/**
	 * Created while the class loads, so the configuration must be readable before the first use of
	 * PersistentManager.
	 */
	private static PersistentManager instance = new PersistentManager();
	private Collection<IPersistentContainer> containers = new LinkedList<IPersistentContainer>();
	private MsmsMonitor msmsMonitor = null;
	private static String msmsVersion = ""; 
	private Object changesNotifier = new Object();
	private boolean dumpIsNeeded = false;
	Collection<IPersistentListener> listeners = new LinkedList<IPersistentListener>();
	/**
	 * Name of the directory under the server home where FilePersistentResource keeps its files.
	 */
	public static String MSMS_PERSISTENT_DIR = "data";
	
	
	public void initPersistentManager(MsmsMonitor monitor) {
		this.msmsMonitor = monitor;
		createDumpTask(changesNotifier);
	}
	
	public static enum FormatterEnum {FILE};
	private PersistentManager() {
		String cycle = MSMSConf.getConf().getProperty(PERSISTENT_CYCLE_TIME_PROPERTY);
		
		if (cycle!=null){
			persistentCycleTime = Integer.valueOf(cycle);
		}
		
		log.info("persistent cycle time: " + persistentCycleTime + " ms");
	}
	

	
	public static PersistentManager getInstance() {
		return instance;
	}
	
	
	public static IPersistentResource createFormatter(FormatterEnum persistentFormat) {
		switch (persistentFormat) {
		case FILE:
			return new FilePersistentResource();
		default:
			break;
		}
		
		// Reached only for enum values without a case; FILE is the only value now.
		return null;
	}
	
	public void addContainer(IPersistentContainer cont) {
		synchronized (containers) {
			containers.add(cont);
		}
	}

	/**
	 * Only wakes the task; the argument does not pick what is saved, because every registered
	 * container is checked on each cycle.
	 */
	public void containerChanged(IPersistentContainer cont) {
		synchronized (changesNotifier) {
			dumpIsNeeded = true;
			changesNotifier.notifyAll();
		}
	}
	
	private void createDumpTask(Object changesNotifier){
		msmsMonitor.getScheduler().addNonRecurringTask(new DumpAllContainersTask(changesNotifier), true);
	}
	
	class DumpAllContainersTask extends Task {
		private Object changesNotifier;
		/**
		 * Volatile because cleanup can be called from a thread other than the one running the
		 * loop.
		 */
		private volatile boolean shouldRun = true;
		public DumpAllContainersTask(Object changesNotifier) {
			super("{DumpAllContainersTask}");
			this.changesNotifier = changesNotifier;
		}

		@Override
		protected boolean doRun() {
			long timeTillNextRun = persistentCycleTime;
			while(shouldRun == true) {
				try {
					synchronized (changesNotifier) {
						if(log.isDebugEnabled()){
							log.debug("Waiting for dump needed notification");
						}
						// A change signalled while the previous cycle ran is not lost: the flag is
						// already true, so there is no wait; otherwise the wait lasts at most the
						// cycle time plus one second, for example 61000 ms.
						if (dumpIsNeeded == false) {
							changesNotifier.wait(timeTillNextRun + 1000);
						}
						if(log.isDebugEnabled()){
							log.debug("Finished waiting for dump needed notification");
						}
						// Reset while still holding the lock, so any change signalled after this
						// point sets it again and triggers another cycle.
						dumpIsNeeded = false;
					}
					
					timeTillNextRun = persistentCycleTime;
					
					synchronized (containers) {
						for (IPersistentContainer cont : containers) {
							try {
								
								long nextTime = dumpContainer(cont);
								// The smallest positive next time shortens the next wait; for
								// example, results 0, -1 and 5000 make the next wait 6000 ms,
								// while 0 and negative values leave the cycle time.
								if (nextTime > 0 && nextTime < timeTillNextRun) {
									timeTillNextRun = nextTime;
								}
							} catch (Exception e) {
								log.error("Failed to save to persistent container " + cont.getName() , e);
							}
						}
					}
				} catch (InterruptedException e) {
					//Cleanup events arrive here as interrupt exceptions...
					cleanup();
				} catch (Exception e) {
					log.error("Caught exception while performing dump persistent data task" , e);
				} 
				notifyListenersDumpCycleDone();
			}
			
			return true;
		}
		
		@Override
		public void cleanup(){
			shouldRun=false;
		}
		
		private long dumpContainer(IPersistentContainer cont) {
			long nextDump = cont.getNextTimeToDump();
			// Dumps when the container asks now (0) or when its last dump failed, so a failed
			// container is tried again on every cycle.
			if (nextDump==0 || cont.isLastDumpSuccessful() == false){
				
				String reason = nextDump==0?"container changed ": (cont.isLastDumpSuccessful()? "" : "last dump was not successful");
				log.info("Starting to save container " + cont.getName() +  " because " + reason);
				
				IPersistentResource formatter = cont.getFormatter();
				
				boolean dumpSucceeded = false;
				
				try {
					
					try{
						// The backup is taken before startDump because startDump truncates the
						// current file; a backup failure is only logged and the dump still goes
						// ahead.
						if (cont.shouldBackupCurrent()){
							formatter.backupCurrent();
						}
					}catch(Exception e){
						log.error("Failed to backup original persistent data of container " + cont.getName(), e);
					}
					
					formatter.startDump();
					cont.dumpToPersistent();
					dumpSucceeded = true;
				} catch (IOException e) {
					log.error("Failed to dump container " + cont.getName() , e);
				} finally {
					try {
						// Runs even after a failed write so the file is closed; setDumpCompleted
						// is called only on success, so a failed container keeps reporting failure
						// and is retried.
						formatter.endDump();
						//Assuming that the endDump method does not leave an incomplete file, if an exception is thrown in the above try block, 
						//the following should not be called.
						if (dumpSucceeded){
							cont.setDumpCompleted();
						}
					} catch (IOException e) {
						log.error("Failed to end dump of container " + cont.getName() , e);
					}
					
				}
				
			}
			// Returned whether or not the dump succeeded, so it only shapes the next wait.
			return nextDump;
		}
	}
	
	private void notifyListenersDumpCycleDone(){
		synchronized(listeners){
			for(IPersistentListener l: listeners){
				l.notifySaveContainersDone();
			}
		}
	}
	
	public interface IPersistentListener{
		void notifySaveContainersDone();
	}
	
	public void addListener(IPersistentListener listener){
		synchronized (listeners) {
			listeners.add(listener);
		}
	}
	
	public int getPersistentCycleTime() {
		return persistentCycleTime;
	}
	public static String getMsmsVersion() {
		return msmsVersion;
	}
}
