/*
 * Counts down a shared latch at most once per instance, however often done is called.
 */
package com.obtaren.msms.engine;

import java.util.concurrent.CountDownLatch;

public class Waiter {

	private CountDownLatch latch = null;	
	private boolean isDone = false;
	
	public Waiter(CountDownLatch latch) {
		this.latch  = latch;		
	}

	public synchronized void done() {
		if (isDone == false) {
			latch.countDown();
			isDone = true;
		}
		
	}
}
