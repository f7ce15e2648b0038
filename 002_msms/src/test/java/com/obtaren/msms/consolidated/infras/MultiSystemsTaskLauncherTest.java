/*
 * Checks that MultiSystemsTaskLauncher keeps going after its task throws. With one task, "bad"
 * throws first and "good" is still handled, so execute() returns and only "good" is recorded.
 */
package com.obtaren.msms.consolidated.infras;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class MultiSystemsTaskLauncherTest {

	/**
	 * A system whose organizing throws must not stop the others nor leave the request waiting.
	 */
	@Test(timeout = 10000)
	public void failingSystemDoesNotBlockTheRequest() {
		final List<String> handled = Collections.synchronizedList(new ArrayList<String>());
		MultiSystemsTaskLauncher.ISystemTask task = new MultiSystemsTaskLauncher.ISystemTask() {
			@Override
			public void execute(String systemId, MultiSystemsTaskLauncher.ISystemTaskParam taskParam) {
				if (systemId.equals("bad")) {
					throw new IllegalStateException("organizing failed");
				}
				handled.add(systemId);
			}
		};

		// one task: the calling thread handles all systems, no scheduler is needed
		new MultiSystemsTaskLauncher(Arrays.asList("bad", "good"), task, null, 1, null).execute();

		// The test's timeout turns a hang in execute() into a failure, and the list must hold
		// "good" and nothing else.
		assertEquals(Arrays.asList("good"), handled);
	}
}
