/*
 * Runs mass-configuration jobs through the server against two monitored systems. It checks job
 * progress, the status on each system and the effect on each system itself. setUp starts both
 * systems, adds them for monitoring and waits until both are loaded; tearDown removes and stops
 * them all. The first test sends two vol_create operations to both systems as one job. The second
 * sends a three-line script with a failing middle line to the first system only. waitForJob polls
 * aggregated progress until the job is done, and only then are statuses read.
 */
package com.obtaren.msms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.obtaren.core.state.IUserCredentialsProvider;
import com.obtaren.jobsManager.McExecutionSummary;
import com.obtaren.jobsManager.McJobStatus;
import com.obtaren.jobsManager.McResponseWrapper;
import com.obtaren.msms.engine.UserAuthData;
import com.obtaren.msms.interfaces.IUserAuthData;
import com.obtaren.operationsManager.operations.McCommandOperation;
import com.obtaren.operationsManager.operations.McOperation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.StorageSystemStandIn;

/**
 * Mass-configuration jobs through the server against two stand-in systems.
 */
public class MassConfigurationJobsTest {

	private static final long TIMEOUT_MS = 30000;

	private RemoteMishmash mishmash;
	private final IUserCredentialsProvider admin = TestServer.credentials("adminadmin");
	private final IUserAuthData user = new UserAuthData("admin", "adminadmin");
	/**
	 * Filled only in setUp; JUnit 4 makes a fresh instance for each test, so both lists start
	 * empty every time.
	 */
	private final List<StorageSystemStandIn> standIns = new ArrayList<StorageSystemStandIn>();
	private final List<String> systemIds = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		mishmash = TestServer.use();
		standIns.add(TestServer.startStandIn(data -> data));
		// the second system differs from the first by its serial and name
		standIns.add(TestServer.startStandIn(data -> data.replace("7800001", "7800002").replace("standin-1", "standin-2")));
		for (StorageSystemStandIn standIn : standIns) {
			systemIds.add(mishmash.addMachineByAddressToMonitor(admin, "127.0.0.1:" + standIn.getPort()));
		}
		// Waits on both ids in one call.
		TestServer.waitUntilLoaded(systemIds.toArray(new String[0]));
	}

	@After
	public void tearDown() throws Exception {
		for (String systemId : systemIds) {
			mishmash.removeMachineByIdFromMonitor(admin, systemId);
		}
		for (StorageSystemStandIn standIn : standIns) {
			standIn.stop();
		}
	}

	@Test
	public void twoOperationsOnTwoSystemsRunAsOneJob() throws Exception {
		List<McOperation<?>> operations = Arrays.<McOperation<?>>asList(volumeCreate("mc_v1"), volumeCreate("mc_v2"));

		// One job id covers both operations on both systems.
		long jobId = mishmash.mcPerformCall("mc-1", operations, systemIds, true, user);

		McExecutionSummary summary = waitForJob(jobId);
		// Progress is expected to read 100 once both systems have finished.
		assertEquals(100, summary.getProgress());
		assertEquals(0, summary.getFailedSystems());
		List<McJobStatus> statuses = mishmash.getMcJobStatus("mc-1", jobId, user);
		assertEquals(2, statuses.size());
		for (McJobStatus status : statuses) {
			assertEquals(McJobStatus.State.DONE, status.getState());
			List<McResponseWrapper> results = status.getResultWrappers();
			// The command text follows the argument order of volumeCreate, which is why that
			// method uses a LinkedHashMap.
			assertEquals(Arrays.asList("vol_create vol=mc_v1 size=17 pool=p1", "vol_create vol=mc_v2 size=17 pool=p1"),
					Arrays.asList(results.get(0).getCommand(), results.get(1).getCommand()));
			for (McResponseWrapper result : results) {
				assertTrue(((MishmashMapResponse) result.getResponse()).isSuccess());
			}
		}
		for (StorageSystemStandIn standIn : standIns) {
			// Lists the volume directly on each system, so the check covers the system itself and
			// not only the job result.
			assertTrue(standIn.execute("vol_list vol=mc_v2").contains("mc_v2"));
		}
	}

	@Test
	public void scriptStopsAtFailingCommandWithStopOnError() throws Exception {
		List<String> script = Arrays.asList("vol_create vol=mc_s1 size=17 pool=p1", "no_such_command x=1",
				"vol_create vol=mc_s2 size=17 pool=p1");

		// Targets only the first system, passing true as the first test does.
		long jobId = mishmash.mcPerformXcliScript("mc-2", script, systemIds.subList(0, 1), true, user);

		waitForJob(jobId);
		McJobStatus status = mishmash.getMcJobStatus("mc-2", jobId, systemIds.get(0), user);
		assertNotNull(status);
		assertEquals(McJobStatus.State.FAILED, status.getState());
		List<McResponseWrapper> results = status.getResultWrappers();
		// Only two results: the job stopped after the failing command. The vol_list check below
		// confirms the third command never ran.
		assertEquals(2, results.size());
		assertTrue(results.get(0).isSuccess());
		assertFalse(results.get(1).isSuccess());
		assertFalse(standIns.get(0).execute("vol_list vol=mc_s2").contains("mc_s2"));
	}

	/**
	 * Builds a vol_create of size 17 in pool p1. The map's insertion order fixes the argument
	 * order of the command text that the first test asserts.
	 */
	private static McOperation<?> volumeCreate(String name) {
		Map<String, String> arguments = new LinkedHashMap<String, String>();
		arguments.put("vol", name);
		arguments.put("size", "17");
		arguments.put("pool", "p1");
		return new McCommandOperation("vol_create", arguments);
	}

	private McExecutionSummary waitForJob(long jobId) throws Exception {
		long end = System.currentTimeMillis() + TIMEOUT_MS;
		while (true) {
			// assertNotNull runs on every poll, so a missing job fails at once rather than at the
			// deadline.
			McExecutionSummary summary = mishmash.getMcJobAggregatedProgress("mc", jobId, user);
			assertNotNull(summary);
			if (summary.isDone()) {
				return summary;
			}
			assertTrue("job " + jobId + " did not finish: " + summary, System.currentTimeMillis() < end);
			Thread.sleep(100);
		}
	}
}
