/*
 * Runs a task again and again, with growing waits, until it returns, asks to stop or uses up its
 * retries. doIt drives the loop and sorts whatever call() throws into a retry, a stop or a
 * pass-on, and getDelay, which a subclass may override, sets each pause.
 */
package com.obtaren.core;

import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

/**
 * Runs call() until it returns, at most 1 + retries times. call() throws TryAgain to ask for
 * another attempt (after getDelay(attempt) ms) and FailedException to stop at once. doIt() throws
 * a new FailedException whose cause is what call() threw last, so the original failure is
 * getCause().getCause(); any other exception from call() also stops the attempts and is wrapped
 * in a FailedException first.
 */
public abstract class Retry<T> implements Callable<T> {

	private static final Logger log = Logger.getLogger(Retry.class);

	private static final long DEFAULT_DELAY_MS = 1000;

	private final int retries;

	public Retry(int retries) {
		this.retries = retries;
	}

	@Override
	public abstract T call() throws Exception;

	public T doIt() throws FailedException, InterruptedException {
		// retry counts the attempts that have already failed. With retries 2, a task that always
		// throws TryAgain runs three times and waits 1000 ms, then 2000 ms; the third TryAgain
		// ends the loop.
		for (int retry = 0;; retry++) {
			try {
				return call();
			} catch (TryAgain e) {
				if (retry >= retries) {
					throw new FailedException(e);
				}
				long delay = getDelay(retry + 1);
				log.debug("attempt " + (retry + 1) + " failed, trying again in " + delay + " ms: " + e.getCause());
				if (delay > 0) {
					Thread.sleep(delay);
				}
			} catch (FailedException e) {
				throw new FailedException(e);
			} catch (InterruptedException e) {
				// An interrupt is rethrown unwrapped, so it is not folded into FailedException,
				// and an interrupted sleep between attempts ends the loop too.
				throw e;
			} catch (Exception e) {
				throw new FailedException(new FailedException(e));
			}
		}
	}

	/**
	 * @param retry the number of the retry that is about to be made, from 1
	 * @return how long to wait before it, in milliseconds
	 */
	protected long getDelay(int retry) {
		return DEFAULT_DELAY_MS * retry;
	}

	/** Ends the attempts; see the class comment for the cause chain doIt() builds. */
	public static class FailedException extends Exception {

		private static final long serialVersionUID = 1L;

		public FailedException(Throwable cause) {
			super(cause);
		}
	}

	/** Asks for another attempt. */
	public static class TryAgain extends Exception {

		private static final long serialVersionUID = 1L;

		public TryAgain(Throwable cause) {
			super(cause);
		}
	}
}
