/*
 * Singleton job runner. initExecutionService must be called first to set the service and create
 * the thread pool; otherwise submitJob throws. submitJob registers a Job holding one McJobStatus
 * per system and queues one SystemPart per system. Each part checks connection and authentication,
 * builds its commands, runs them through the service's executor and records each reply. It always
 * tells the Job it finished, and the last one to finish stamps the completion time. Status and
 * summary queries read the Job's statuses, and every submit or lookup first drops jobs whose grace
 * time has passed.
 */
package com.obtaren.jobsManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

/**
 * Runs mass-configuration jobs on a pool of threads. A job has a part per system; each part
 * builds its commands and runs them in order on its system with the executor of the execution
 * service, recording each reply in the part's McJobStatus. The parts of a job run in parallel.
 * A job is kept for the grace time after its last part finished, then forgotten.
 */
public class McExecutorPool {

	private static final Logger log = Logger.getLogger(McExecutorPool.class);

	/**
	 * Number of threads; read when the execution service is set.
	 */
	public static int poolSize = 10;

	/**
	 * Created lazily under the class lock by getInstance.
	 */
	private static McExecutorPool instance = null;

	/**
	 * Builds the commands of one system's part of a job, when the part starts.
	 */
	public interface CommandsBuilder {
		List<String> build(McExecutionService<? extends McExecutor> service) throws Exception;
	}

	private McExecutionService<? extends McExecutor> executionService = null;
	private ThreadPoolExecutor threadPool = null;
	/**
	 * Read by the thread factory when a thread is created, so a change applies only to threads
	 * started afterwards.
	 */
	private volatile int priority = Thread.NORM_PRIORITY;
	/**
	 * In seconds; 20 keeps a finished job for 20000 ms.
	 */
	private volatile int jobGraceTimeAfterComplete = 20;
	/**
	 * Incremented before use, so the first job id is 1.
	 */
	private final AtomicLong lastJobId = new AtomicLong(0);
	/**
	 * Guarded by synchronizing on the map itself; insertion order is submit order.
	 */
	private final Map<Long, Job> jobs = new LinkedHashMap<Long, Job>();

	public static synchronized McExecutorPool getInstance() {
		if (instance == null) {
			instance = new McExecutorPool();
		}
		return instance;
	}

	private McExecutorPool() {
	}

	/**
	 * Sets the service that runs the commands and starts the threads; a later call replaces the
	 * service and applies the current poolSize.
	 */
	public synchronized void initExecutionService(McExecutionService<? extends McExecutor> executionService) {
		this.executionService = executionService;
		// A poolSize of zero or less still yields one thread.
		int size = Math.max(1, poolSize);
		if (threadPool == null) {
			// With equal core and maximum sizes, parts beyond the thread count wait in the
			// unbounded queue instead of starting more threads.
			threadPool = new ThreadPoolExecutor(size, size, 60, TimeUnit.SECONDS,
					new LinkedBlockingQueue<Runnable>(), new McThreadFactory());
			// Idle threads, core ones included, end after 60 seconds, so an idle pool holds no
			// threads.
			threadPool.allowCoreThreadTimeOut(true);
		} else if (size > threadPool.getMaximumPoolSize()) {
			threadPool.setMaximumPoolSize(size);
			threadPool.setCorePoolSize(size);
		} else {
			threadPool.setCorePoolSize(size);
			threadPool.setMaximumPoolSize(size);
		}
	}

	/**
	 * Priority of the pool's threads, kept within the thread priority range.
	 */
	public void setPriority(int priority) {
		this.priority = Math.max(Thread.MIN_PRIORITY, Math.min(Thread.MAX_PRIORITY, priority));
	}

	/**
	 * Seconds a job's status stays available after the job finished.
	 */
	public void setJobGraceTimeAfterComplete(int seconds) {
		this.jobGraceTimeAfterComplete = seconds;
	}

	/**
	 * Starts a job with a part for each system of the map (in its order).
	 *
	 * @param stopOnError a failing command ends its system's part; the other systems go on
	 * @return the job id
	 */
	public long submitJob(String reqId, Map<String, CommandsBuilder> commandsBySystem, boolean stopOnError,
			Object userAuthData) {
		McExecutionService<? extends McExecutor> service;
		ThreadPoolExecutor pool;
		// Both fields are read together under the instance lock, so a concurrent re-initialization
		// cannot pair a new service with a missing pool. The lock is not held while parts are
		// queued.
		synchronized (this) {
			service = executionService;
			pool = threadPool;
		}
		if (service == null || pool == null) {
			throw new IllegalStateException("Mass configuration execution service is not initialized");
		}

		// The Job and all its statuses exist before any part is queued, so neither status lookups
		// nor parts find a system missing; map keys make each system id appear once.
		Job job = new Job(lastJobId.incrementAndGet(), commandsBySystem.keySet());
		synchronized (jobs) {
			// Expired jobs are pruned here and on every lookup; there is no background cleanup.
			removeExpiredJobs();
			jobs.put(job.jobId, job);
		}
		log.info("Job " + job.jobId + " (request " + reqId + ") on systems " + commandsBySystem.keySet());
		for (Map.Entry<String, CommandsBuilder> entry : commandsBySystem.entrySet()) {
			// Every part gets the service captured above, even if the service is replaced later.
			pool.execute(new SystemPart(job, reqId, entry.getKey(), entry.getValue(), stopOnError, userAuthData,
					service));
		}
		return job.jobId;
	}

	/**
	 * The status of each system of the job, or null for an unknown or expired job.
	 */
	public List<McJobStatus> getJobStatus(long jobId) {
		Job job = getJob(jobId);
		if (job == null) {
			return null;
		}
		// A new list of the same status objects, which keep changing while the job runs.
		return new ArrayList<McJobStatus>(job.statuses.values());
	}

	/**
	 * The status of one system of the job, or null when the job or the system is not known.
	 */
	public McJobStatus getJobStatus(long jobId, String systemId) {
		Job job = getJob(jobId);
		if (job == null) {
			return null;
		}
		return job.statuses.get(systemId);
	}

	/**
	 * Progress of the job over its systems, or null for an unknown or expired job.
	 */
	public McExecutionSummary getJobSummary(long jobId, boolean withSystemsProgress) {
		Job job = getJob(jobId);
		if (job == null) {
			return null;
		}
		// Built fresh on every call from the statuses as they are now.
		McExecutionSummary summary = new McExecutionSummary(jobId);
		for (McJobStatus status : job.statuses.values()) {
			summary.add(status, withSystemsProgress);
		}
		return summary;
	}

	private Job getJob(long jobId) {
		synchronized (jobs) {
			removeExpiredJobs();
			return jobs.get(jobId);
		}
	}

	private void removeExpiredJobs() {
		long now = System.currentTimeMillis();
		for (Iterator<Job> iterator = jobs.values().iterator(); iterator.hasNext();) {
			Job job = iterator.next();
			long completedAt = job.completedAt;
			// completedAt is -1 while parts run, so such a job never expires. With grace 20, a job
			// finished at 50000 ms is dropped at the first check after 70000 ms.
			if (completedAt > 0 && now - completedAt > jobGraceTimeAfterComplete * 1000L) {
				iterator.remove();
			}
		}
	}

	private static boolean isSuccess(McResponse response) {
		return response != null && response.isSuccess();
	}

	private static class Job {
		final long jobId;
		final Map<String, McJobStatus> statuses = new LinkedHashMap<String, McJobStatus>();
		final AtomicInteger unfinished;
		/**
		 * -1 until the last part finishes; volatile because parts set it on pool threads and
		 * lookups read it on other threads.
		 */
		volatile long completedAt = -1;

		Job(long jobId, Iterable<String> systemIds) {
			this.jobId = jobId;
			for (String systemId : systemIds) {
				statuses.put(systemId, new McJobStatus(jobId, systemId));
			}
			unfinished = new AtomicInteger(statuses.size());
			// A job without systems has no part to finish it, so it is completed at creation and
			// expires after the grace time.
			if (statuses.isEmpty()) {
				completedAt = System.currentTimeMillis();
			}
		}

		void systemFinished() {
			// Only the part that brings the count to zero stamps the time, however the parts
			// interleave.
			if (unfinished.decrementAndGet() == 0) {
				completedAt = System.currentTimeMillis();
				log.info("Job " + jobId + " finished");
			}
		}
	}

	/**
	 * One system's part of a job.
	 */
	private static class SystemPart implements Runnable {
		private final Job job;
		private final String reqId;
		private final String systemId;
		private final CommandsBuilder builder;
		private final boolean stopOnError;
		private final Object userAuthData;
		private final McExecutionService<? extends McExecutor> service;

		SystemPart(Job job, String reqId, String systemId, CommandsBuilder builder, boolean stopOnError,
				Object userAuthData, McExecutionService<? extends McExecutor> service) {
			this.job = job;
			this.reqId = reqId;
			this.systemId = systemId;
			this.builder = builder;
			this.stopOnError = stopOnError;
			this.userAuthData = userAuthData;
			this.service = service;
		}

		@Override
		public void run() {
			McJobStatus status = job.statuses.get(systemId);
			try {
				// These checks run on the pool thread when the part starts, not at submission.
				if (!service.isSystemConnected(systemId)) {
					status.finish(McJobStatus.State.FAILED, "System is not connected");
					return;
				}
				if (!service.isUserAuthnticatedOnSystem(systemId, userAuthData)) {
					status.finish(McJobStatus.State.FAILED, "User is not authenticated on the system");
					return;
				}
				// Commands are built only now. A builder exception reaches the outer catch and
				// fails the whole part before any command runs.
				List<String> commands = builder.build(service);
				status.setRunning(commands.size());
				McExecutor executor = service.getExecutor();
				int failed = 0;
				for (int i = 0; i < commands.size(); i++) {
					String command = commands.get(i);
					McResponse response = null;
					try {
						// The flag is true only for the final index of the built list.
						response = executor.execute(reqId, systemId, command, userAuthData, i == commands.size() - 1);
					} catch (Exception e) {
						log.error("Job " + job.jobId + ": command |" + command + "| on " + systemId + " failed", e);
					}
					boolean success = isSuccess(response);
					status.addResult(new McResponseWrapper(command, response, success));
					if (!success) {
						failed++;
						if (stopOnError) {
							break;
						}
					}
				}
				// Three commands with one failure and stopOnError off end as FAILED with "1
				// command(s) failed".
				if (failed == 0) {
					status.finish(McJobStatus.State.DONE, null);
				} else {
					status.finish(McJobStatus.State.FAILED, failed + " command(s) failed");
				}
			} catch (Exception e) {
				log.error("Job " + job.jobId + " failed on " + systemId, e);
				// String.valueOf turns a null message into the text "null".
				status.finish(McJobStatus.State.FAILED, String.valueOf(e.getMessage()));
			} finally {
				// Runs on every exit, early returns included, so the job's unfinished count always
				// reaches zero.
				job.systemFinished();
			}
		}
	}

	private class McThreadFactory implements ThreadFactory {
		private final AtomicInteger count = new AtomicInteger(0);

		@Override
		public Thread newThread(Runnable runnable) {
			Thread thread = new Thread(runnable, "mc-executor-" + count.incrementAndGet());
			// Daemon threads do not keep the JVM running.
			thread.setDaemon(true);
			thread.setPriority(priority);
			return thread;
		}
	}
}
