/*
 * Registers a WorkspacesContainer with the PersistentManager singleton, stores one workspace and
 * marks the container changed. It then runs a DumpAllContainersTask on its own thread until a
 * listener reports the save done. Afterwards data/workspaces.data must exist under the test home,
 * and a new container loaded from storage must return the same workspace text.
 */
package com.obtaren.msms.persistency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obtaren.msms.TestHome;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;

public class WorkspacesContainerTest {

	@Rule
	public TestHome home = new TestHome();

	@Test
	public void workspaceIsDumpedByPersistentManagerAndLoadedBack() throws Exception {
		PersistentManager manager = PersistentManager.getInstance();
		WorkspacesContainer workspaces = new WorkspacesContainer();
		// The container is registered and filled before containerChanged is called, so the dump
		// pass started below includes it.
		manager.addContainer(workspaces);
		workspaces.addWorkspace("user1.ws", "<workspace name='a'/>");

		final CountDownLatch dumped = new CountDownLatch(1);
		manager.addListener(new PersistentManager.IPersistentListener() {
			@Override
			public void notifySaveContainersDone() {
				dumped.countDown();
			}
		});
		// The manager's dump task, run as the scheduler would; a pending change starts a pass at once.
		manager.containerChanged(workspaces);
		final PersistentManager.DumpAllContainersTask task = manager.new DumpAllContainersTask(new Object());
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				task.doRun();
			}
		});
		t.start();
		try {
			// Waits at most ten seconds; await returns false on timeout, and that fails the test.
			assertTrue(dumped.await(10, TimeUnit.SECONDS));
		} finally {
			// Placed in finally so the task is cleaned up and its thread interrupted and joined,
			// waiting up to five seconds, even when the wait above fails.
			task.cleanup();
			t.interrupt();
			t.join(5000);
		}

		assertTrue(new File(home.getRoot(), "data/workspaces.data").isFile());
		WorkspacesContainer loaded = new WorkspacesContainer();
		loaded.initializeFromPersistent();
		assertEquals("<workspace name='a'/>", loaded.getWorkspace("user1.ws"));
	}
}
