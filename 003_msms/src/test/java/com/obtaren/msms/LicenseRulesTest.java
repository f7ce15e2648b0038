/*
 * Checks how the server sums licences into the licensing summary. It covers which licences count
 * by type and date, that a licence turned perpetual loses its expiration date, and that a capacity
 * alert follows free capacity as it drops below zero. Every licence a test creates has a
 * description starting with a per-instance tag, which is how find locates it and how tearDown
 * removes exactly those licences. Totals are compared against a summary read at the start, so
 * licences already on the server do not change the outcome.
 */
package com.obtaren.msms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obtaren.core.common.Constants;
import com.obtaren.core.state.IUserCredentialsProvider;
import com.obtaren.msms.db.DbObjectTypeEnum;
import com.obtaren.msms.engine.UserAuthData;
import com.obtaren.msms.license.License;
import com.obtaren.msms.license.LicensingData;
import com.obtaren.msms.license.LicensingSummaryData;
import com.obtaren.msms.persistent_database.dbOperations.DbOperationsTypes.LicenseOperationType;
import com.obtaren.msms.persistent_database.dbOperations.LicenseOperation;

import java.util.Date;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.StorageSystemStandIn;

public class LicenseRulesTest {

	/**
	 * Milliseconds in one day. In add, an int day offset times this long is computed as a long, so
	 * the product cannot overflow int.
	 */
	private static final long DAY = TimeUnit.DAYS.toMillis(1);

	private RemoteMishmash mishmash;
	/**
	 * JUnit 4 creates a new instance for each test method, so each test gets its own tag.
	 */
	private final String tag = UUID.randomUUID().toString();

	@Before
	public void setUp() throws Exception {
		mishmash = TestServer.use();
	}

	@After
	public void tearDown() throws Exception {
		for (License license : mishmash.getLiceningData().getLicensesDataList()) {
			if (license.getDescription() != null && license.getDescription().startsWith(tag)) {
				LicenseOperation remove = new LicenseOperation(LicenseOperationType.REMOVE_LICENSE);
				remove.setId(license.getId());
				mishmash.performDbOperation("test", remove, null);
			}
		}
	}

	@Test
	public void onlyLicencesValidNowCount() throws Exception {
		LicensingSummaryData before = mishmash.getLiceningData().getSummaryData();
		// Starts one day ago and expires at the current time, yet the +100 below expects this
		// perpetual licence to count in full.
		add(LicenseOperationType.CREATE_LICENSE, null, Constants.LicenseType.PERPETUAL, "valid", -1, 0, 100);
		add(LicenseOperationType.CREATE_LICENSE, null, Constants.LicenseType.LEASED_FIXED, "valid", -1, 1, 50);
		// Already expired, and next, not yet started: neither adds to its summary total, yet find
		// still returns both below.
		add(LicenseOperationType.CREATE_LICENSE, null, Constants.LicenseType.LEASED_FIXED, "expired", -10, -1, 70);
		add(LicenseOperationType.CREATE_LICENSE, null, Constants.LicenseType.LEASED_PER_USE, "future", 1, 10, 30);

		LicensingData data = mishmash.getLiceningData();
		LicensingSummaryData after = data.getSummaryData();
		assertEquals(before.getPerpetual() + 100, after.getPerpetual());
		assertEquals(before.getLeasedFixed() + 50, after.getLeasedFixed());
		// The leased per-use total is unchanged because the only such licence starts tomorrow.
		assertEquals(before.getLeasedPerUse(), after.getLeasedPerUse());
		assertNotNull(find(data, "expired"));
		assertNotNull(find(data, "future"));
	}

	@Test
	public void onlyLeasedLicencesExpire() throws Exception {
		LicensingSummaryData before = mishmash.getLiceningData().getSummaryData();
		// A leased licence that expired ten days ago, so before the update it adds nothing to any
		// total.
		add(LicenseOperationType.CREATE_LICENSE, null, Constants.LicenseType.LEASED_FIXED, "changed", -20, -10, 40);

		// made perpetual: the expiration stored for the leased licence must no longer count
		Long id = find(mishmash.getLiceningData(), "changed").getId();
		// The same past dates are sent again, now with type PERPETUAL. The test expects all 40 to
		// count and no expiration date to come back.
		add(LicenseOperationType.UPDATE_LICENSE, id, Constants.LicenseType.PERPETUAL, "changed", -20, -10, 40);
		LicensingData data = mishmash.getLiceningData();
		assertEquals(before.getPerpetual() + 40, data.getSummaryData().getPerpetual());
		assertNull(find(data, "changed").getExpirationDate());
	}

	@Test
	public void capacityAlertIsRaisedWhenFreeCapacityFallsBelowZero() throws Exception {
		IUserCredentialsProvider admin = TestServer.credentials("adminadmin");
		// Baseline of hard used capacity before the new system joins, so the wait below looks for
		// exactly that system's increase.
		long hardUsedBefore = mishmash.getLiceningData().getSummaryData().getHardUsed();
		// only software defined systems use licensed capacity: the stand-in reports a software PID
		StorageSystemStandIn standIn = TestServer.startStandIn(data -> data.replace(" vpd_config_get ", " ").replace("<!-- list commands",
				"<objects list=\"vpd_config_get\" tag=\"vpd_config\" context=\"\" prefix=\"\">"
				+ "<vpd_config id=\"1\"><name value=\"software_pid\"/><value value=\"5600-SDS\"/></vpd_config>"
				+ "<vpd_config id=\"2\"><name value=\"sds_unique_id\"/><value value=\"sds-" + tag + "\"/></vpd_config>"
				+ "</objects>\n  <!-- list commands"));
		String systemId = mishmash.addMachineByAddressToMonitor(admin, "127.0.0.1:" + standIn.getPort());
		try {
			// hard capacity of the stand-in: 153856 MiB, 151 GiB rounded up
			LicensingSummaryData summary = mishmash.getLiceningData().getSummaryData();
			// Polls every 100 ms for up to 30 s until hard used has grown by exactly 151. If it
			// never does, the assertion fails with the last summary.
			for (long end = System.currentTimeMillis() + 30000; summary.getHardUsed() != hardUsedBefore + 151;
					summary = mishmash.getLiceningData().getSummaryData()) {
				assertTrue("system capacity not counted: " + summary, System.currentTimeMillis() < end);
				Thread.sleep(100);
			}
			// Chosen so the new licence leaves free at -1, which the assertions expect to be total
			// minus hard used. For example, with hard used 1151 and total 1000, capacity is 150,
			// the total becomes 1150 and free is -1.
			long capacity = summary.getHardUsed() - summary.getTotal() - 1;

			add(LicenseOperationType.CREATE_LICENSE, null, Constants.LicenseType.PERPETUAL, "capacity", -1, 0, capacity);
			assertEquals(-1, mishmash.getLiceningData().getSummaryData().getFree());
			assertTrue(licensingAlerts().contains("LICENSE_CAPACITY_EXCEEDED"));

			Long id = find(mishmash.getLiceningData(), "capacity").getId();
			// One more unit of capacity brings free to 0, and the alert is expected to clear.
			add(LicenseOperationType.UPDATE_LICENSE, id, Constants.LicenseType.PERPETUAL, "capacity", -1, 0, capacity + 1);
			assertEquals(0, mishmash.getLiceningData().getSummaryData().getFree());
			assertFalse(licensingAlerts().contains("LICENSE_CAPACITY_EXCEEDED"));
		} finally {
			// Removed even when an assertion failed, so this system's capacity stops counting
			// toward hard used for later tests.
			mishmash.removeMachineByIdFromMonitor(admin, systemId);
			standIn.stop();
		}
	}

	/**
	 * Reads ALERT objects of MSMS_SYSTEMS and returns the whole response as text; callers search
	 * it for an alert code.
	 */
	private String licensingAlerts() throws Exception {
		return mishmash.performCall("test", "MSMS_SYSTEMS", DbObjectTypeEnum.ALERT, new UserAuthData("admin", "adminadmin"))
				.toString();
	}

	/**
	 * Sends a create or update licence operation, with id null for creates. Dates are now plus the
	 * given day offsets, and the description gets the tag prefix that find and tearDown match on.
	 */
	private void add(LicenseOperationType operationType, Long id, Constants.LicenseType type, String description,
			int startInDays, int expirationInDays, long capacity) throws Exception {
		LicenseOperation operation = new LicenseOperation(operationType);
		operation.setId(id);
		operation.setType(type);
		operation.setDescription(tag + " " + description);
		operation.setStartDate(new Date(System.currentTimeMillis() + startInDays * DAY));
		operation.setExpirationDate(new Date(System.currentTimeMillis() + expirationInDays * DAY));
		operation.setCapacity(capacity);
		mishmash.performDbOperation("test", operation, null);
	}

	/**
	 * Returns the first licence whose description is exactly tag, a space and description, or null
	 * when none matches.
	 */
	private License find(LicensingData data, String description) {
		for (License license : data.getLicensesDataList()) {
			if ((tag + " " + description).equals(license.getDescription())) {
				return license;
			}
		}
		return null;
	}
}
