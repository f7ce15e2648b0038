/*
 * Checks the consolidated views end to end: setUp adds one StorageSystemStandIn to the server from
 * TestServer and waits for it to load, and each test asks views for that one system through
 * RemoteMishmash calls. assertRows turns a response into "TYPE name" strings for the visible rows
 * and polls until they match the expected list in order. The first test also checks that the views
 * asked are exactly the request types the processor factory can build, and the second saves a
 * sorted view to a CSV file and reads it back. tearDown removes the system and stops its
 * StorageSystemStandIn.
 */
package com.obtaren.msms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.obtaren.core.common.MSMSConf;
import com.obtaren.core.state.IUserCredentialsProvider;
import com.obtaren.msms.consolidated.AConsolidatedRequest;
import com.obtaren.msms.consolidated.AConsolidatedResponse;
import com.obtaren.msms.consolidated.ConsolidatedViewProcessorFactory;
import com.obtaren.msms.consolidated.ExportedConsolidatedObjectsResult;
import com.obtaren.msms.consolidated.infras.CommonTypes;
import com.obtaren.msms.consolidated.infras.CommonTypes.CONSOLIDATED_REQUEST_TYPE;
import com.obtaren.msms.consolidated.infras.ConsolidatedObject;
import com.obtaren.msms.consolidated.requests.SortDescriptor;
import com.obtaren.msms.consolidated.views.consistency_groups.ConsistencyGroupsRequest;
import com.obtaren.msms.consolidated.views.cscg_and_cssg.CscgAndCssgRequest;
import com.obtaren.msms.consolidated.views.cscg_and_cssg_rest.CscgAndCssgRestRequest;
import com.obtaren.msms.consolidated.views.domains.DomainsRequest;
import com.obtaren.msms.consolidated.views.hardware.HardwareRequest;
import com.obtaren.msms.consolidated.views.hosts_and_clusters.HostsAndClustersRequest;
import com.obtaren.msms.consolidated.views.hosts_connectivity.HostsConnectivityRequest;
import com.obtaren.msms.consolidated.views.iscsi_connectivity.ISCSIConnectivityRequest;
import com.obtaren.msms.consolidated.views.mapped_volumes.MappedVolumesRequest;
import com.obtaren.msms.consolidated.views.migration.MigrationRequest;
import com.obtaren.msms.consolidated.views.mirroring.MirroringRequest;
import com.obtaren.msms.consolidated.views.multi_system.MultiSystemSingleObjectTypeRequest;
import com.obtaren.msms.consolidated.views.olvm.OLVMRequest;
import com.obtaren.msms.consolidated.views.push_notification_preference.PushNotificationPreferenceRequest;
import com.obtaren.msms.consolidated.views.qos_performance_class.QoSPerformanceClassRequest;
import com.obtaren.msms.consolidated.views.single_object.SingleObjectTypeRequest;
import com.obtaren.msms.consolidated.views.storage_pools.StoragePoolsRequest;
import com.obtaren.msms.consolidated.views.users.UsersRequest;
import com.obtaren.msms.consolidated.views.volumes_and_snapshots.VolumesAndSnapshotsRequest;
import com.obtaren.msms.consolidated.views.volumes_by_hosts.VolumesByHostsRequest;
import com.obtaren.msms.consolidated.views.volumes_by_pools.VolumesByPoolsRequest;
import com.obtaren.msms.engine.UserAuthData;
import com.obtaren.msms.interfaces.IUserAuthData;
import com.obtaren.msms.persistency.FileDataChunk;
import com.obtaren.msms.persistent_database.dbOperations.CscgAndCssgOperation;
import com.obtaren.msms.persistent_database.dbOperations.DbOperationsTypes;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.StorageSystemStandIn;

/**
 * Consolidated views through the server, read from a stand-in system it monitors.
 */
public class ConsolidatedViewsTest {

	/**
	 * Upper bound in milliseconds for assertRows to wait for a view to show the expected rows.
	 */
	private static final long TIMEOUT_MS = 30000;

	private RemoteMishmash mishmash;
	/**
	 * Credentials for adding and removing the monitored system; user is the one every view query
	 * and database operation runs as.
	 */
	private final IUserCredentialsProvider admin = TestServer.credentials("adminadmin");
	private final IUserAuthData user = new UserAuthData("admin", "adminadmin");
	private StorageSystemStandIn standIn;
	private String systemId;
	private List<String> systems;

	@Before
	public void setUp() throws Exception {
		mishmash = TestServer.use();
		// The identity function passes the StorageSystemStandIn's data through unchanged, so the
		// rows expected below are its default objects.
		standIn = TestServer.startStandIn(data -> data);
		systemId = mishmash.addMachineByAddressToMonitor(admin, "127.0.0.1:" + standIn.getPort());
		// Every request below is limited to this one system.
		systems = Arrays.asList(systemId);
		TestServer.waitUntilLoaded(systemId);
	}

	@After
	public void tearDown() throws Exception {
		mishmash.removeMachineByIdFromMonitor(admin, systemId);
		standIn.stop();
	}

	@Test
	public void everyViewAnswersTheRowsOfTheSystem() throws Exception {
		// Created before any view is asked because the cross-system group views expect xcg1 with
		// cg1 among their rows; the finally block deletes it whatever the outcome.
		String xcgId = createCrossSystemCg("xcg1", "1101");
		try {
			// the grouping views with their groups expanded
			VolumesByPoolsRequest volumesByPools = new VolumesByPoolsRequest(systems, 0, 100);
			volumesByPools.setPoolCollapseExpandDefault(true);
			ConsistencyGroupsRequest consistencyGroups = new ConsistencyGroupsRequest(systems, 0, 100);
			consistencyGroups.setSystemsCollapseExpandDefault(true);
			consistencyGroups.setSystemsVolumeSetsCollapseExpandDefault(true);
			consistencyGroups.setConsistencyGroupCollapseExpandDefault(true);
			consistencyGroups.setCGVolumeSetCollapseExpandDefault(true);
			VolumesByHostsRequest volumesByHosts = new VolumesByHostsRequest(systems, 0, 100);
			volumesByHosts.setSystemsCollapseExpandDefault(true);
			volumesByHosts.setClusterCollapseExpandDefault(true);
			volumesByHosts.setHostCollapseExpandDefault(true);
			HostsAndClustersRequest hostsAndClusters = new HostsAndClustersRequest(systems, 0, 100);
			hostsAndClusters.setSystemsCollapseExpandDefault(true);
			hostsAndClusters.setClusterCollapseExpandDefault(true);
			HostsConnectivityRequest hostsConnectivity = new HostsConnectivityRequest(systems, 0, 100);
			hostsConnectivity.setSystemsCollapseExpandDefault(true);
			hostsConnectivity.setClusterCollapseExpandDefault(true);
			hostsConnectivity.setHostCollapseExpandDefault(true);
			QoSPerformanceClassRequest perfClasses = new QoSPerformanceClassRequest(systems, 0, 100);
			perfClasses.setPerfClassCollapseExpandDefault(true);
			perfClasses.setPerfClassHostsSetCollapseExpandDefault(true);
			MirroringRequest mirroring = new MirroringRequest(systems, 0, 100);
			mirroring.setVolumesOrphanHolderCollapseExpandState(true);
			mirroring.set3WayMirrorCollapseExpandDefault(true);
			UsersRequest users = new UsersRequest(systems, 0, 100);
			users.setSystemsCollapseExpandDefault(true);
			users.setUserGroupCollapseExpandDefault(true);
			CscgAndCssgRequest crossSystemCgs = new CscgAndCssgRequest(systems, 0, 100);
			crossSystemCgs.setCSCGCollapseExpandDefault(true);
			crossSystemCgs.setCscgCGsSetCollapseExpandDefault(true);
			HardwareRequest hardware = new HardwareRequest(systems, 0, 100);
			hardware.setModuleCollapseExpandDefault(true);
			hardware.setModuleDisksSetCollapseExpandDefault(true);
			// This request takes its systems through two setters rather than a constructor, and
			// both are set to the same single system.
			MultiSystemSingleObjectTypeRequest threeWay = new MultiSystemSingleObjectTypeRequest(
					CommonTypes.CONSOLIDATED_OBJECT_TYPE.X_3WAY_MIRRORING_MULTI, 0, 100);
			threeWay.setRequestSystems(systems);
			threeWay.setAllMonitoredSystems(systems);
			// Insertion order sets the order the views are asked in; each value is the full list
			// of visible rows in the order the view returns them, so an extra, missing or
			// reordered row fails.
			Map<AConsolidatedRequest, List<String>> views = new LinkedHashMap<AConsolidatedRequest, List<String>>();
			views.put(new StoragePoolsRequest(systems, 0, 100), rows("POOL p1", "POOL p2"));
			views.put(volumesByPools, rows("POOL p1", "VOLUME vol1", "VOLUME vol2", "POOL p2", "VOLUME vol3"));
			views.put(new VolumesAndSnapshotsRequest(systems, 0, 100), rows("VOLUME vol1", "VOLUME vol2", "VOLUME vol3"));
			// Volumes outside any group (vol1, vol3) come under the system's dummy set, and vol2
			// under cg1's set.
			views.put(consistencyGroups, rows("SYSTEM_HAVING_VOLUMES_WITHOUT_CG " + systemId, "DUMMY_SYSTEM_VOLUMES_SET VOLUME_SET", "VOLUME vol1",
					"VOLUME vol3", "CONSISTENCY_GROUP cg1", "DUMMY_CG_VOLUMES_SET VOLUME_SET", "VOLUME vol2"));
			views.put(volumesByHosts, rows("SYSTEM_HAVING_HOSTS_WITHOUT_CLUSTER " + systemId, "HOST h2", "CLUSTER c1", "VOLUME_SNAPSHOTS vol2",
					"HOST h1", "VOLUME_SNAPSHOTS vol1"));
			views.put(hostsAndClusters, rows("SYSTEM_HAVING_HOSTS_WITHOUT_CLUSTER " + systemId, "HOST h2", "CLUSTER c1", "HOST h1"));
			views.put(perfClasses, rows("PERF_CLASS pc1", "DUMMY_PERF_CLASS_HOSTS_SET PERF_CLASS_HOSTS_SET", "HOST h1"));
			views.put(hostsConnectivity, rows("SYSTEM_HAVING_HOSTS_WITHOUT_CLUSTER " + systemId, "HOST h2", "PORT iqn.1991-05.example:h2",
					"CLUSTER c1", "HOST h1", "PORT 10000000C9000001"));
			views.put(mirroring, rows("MIRRORED_VOLUMES_ORPHAN_HOLDER MIRRORED_VOLUMES_ORPHAN_HOLDER", "MIRRORED_VOLUME_SNAPSHOT vol3",
					"X_3WAY_MIRRORING xm1"));
			views.put(new MigrationRequest(systems, 0, 100), rows("DATA_MIGRATION vol2"));
			views.put(new OLVMRequest(systems, 0, 100), rows("OLVM vol1"));
			views.put(new ISCSIConnectivityRequest(systems, 0, 100), rows("IPINTERFACE iscsi1"));
			views.put(users, rows("SYSTEM_HAVING_USER_WITHOUT_GROUP " + systemId, "USER admin", "USER bob", "USER_GROUP g1", "USER alice"));
			views.put(new PushNotificationPreferenceRequest(systems, 0, 100), rows("PUSH_NOTIFICAITON_PREFERENCE alice"));
			views.put(new DomainsRequest(systems, 0, 100), rows("DOMAIN d1"));
			views.put(crossSystemCgs, rows("CS_CONS_GROUP xcg1", "DUMMY_CSCG_CGS_SET CG_SET", "CONSISTENCY_GROUP cg1"));
			views.put(new CscgAndCssgRestRequest(CscgAndCssgRestRequest.RequestSubtype.CROSS_SYSTEM_CGS_WITH_CGS, systems, 0, 100),
					rows("CS_CONS_GROUP xcg1"));
			views.put(new SingleObjectTypeRequest(CommonTypes.CONSOLIDATED_OBJECT_TYPE.HOST, systems, 0, 100), rows("HOST h1", "HOST h2"));
			views.put(threeWay, rows("X_3WAY_MIRRORING xm1"));
			views.put(new MappedVolumesRequest(systems, 0, 100), rows("VOLUME_SNAPSHOTS vol1", "VOLUME_SNAPSHOTS vol2"));
			views.put(hardware, rows("HARDWARE_MODULE 1:Module:1", "DUMMY_HARDWARE_DISKS_SET MODULE_DISKS_SET", "HARDWARE_DISK 701",
					"HARDWARE_MODULE 1:Module:2", "DUMMY_HARDWARE_DISKS_SET MODULE_DISKS_SET", "HARDWARE_DISK 702"));

			// asked collects the type of every request above, and registered every type for which
			// the factory builds a processor; requiring the two sets to be equal means a newly
			// registered view must get an entry here and every entry must have a registered type.
			Set<CONSOLIDATED_REQUEST_TYPE> asked = EnumSet.noneOf(CONSOLIDATED_REQUEST_TYPE.class);
			for (Map.Entry<AConsolidatedRequest, List<String>> view : views.entrySet()) {
				assertRows(view.getValue(), view.getKey());
				asked.add(view.getKey().getType());
			}
			Set<CONSOLIDATED_REQUEST_TYPE> registered = EnumSet.noneOf(CONSOLIDATED_REQUEST_TYPE.class);
			for (CONSOLIDATED_REQUEST_TYPE type : CONSOLIDATED_REQUEST_TYPE.values()) {
				// The factory is called with null as its second argument only to see whether it
				// returns a processor for the type.
				if (ConsolidatedViewProcessorFactory.instance().create(type, null) != null) {
					registered.add(type);
				}
			}
			assertEquals(registered, asked);
		} finally {
			// Deletes by the numeric id returned when the group was created; Long.valueOf throws
			// if that id is not a decimal number.
			CscgAndCssgOperation delete = new CscgAndCssgOperation(DbOperationsTypes.CscgOperationType.DELETE_XCG);
			delete.setCscgId(Long.valueOf(xcgId));
			mishmash.performDbOperation("xcg-delete", delete, user);
		}
	}

	@Test
	public void viewIsSavedToAFileAndReadBack() throws Exception {
		StoragePoolsRequest request = new StoragePoolsRequest(systems, 0, 100);
		// Sorting on name with the flag false makes p2 come before p1, as the expected rows show.
		request.setPoolSort(Arrays.asList(new SortDescriptor("name", false)));
		assertRows(rows("POOL p2", "POOL p1"), request);

		// The server writes the sorted view as pools.csv and returns an id that the read below
		// uses to find the file.
		ExportedConsolidatedObjectsResult saved = mishmash.saveConsolidatedQueryToFile("save", request, "pools.csv", user).getInnerData();
		assertNull(saved.getGeneralError());
		// the file's name does not hold the password's hash code
		for (String name : new File(MSMSConf.getExportedFilesDir()).list()) {
			assertFalse(name, name.contains(Integer.toString("adminadmin".hashCode())));
		}
		// Reads from offset 0 up to 100000 bytes; a bytes-left count of zero shows the whole file
		// fit in this one chunk.
		FileDataChunk chunk = mishmash.getExportedFileContents("read", saved.getFileId(), 0, 100000, true, user);

		assertNull(chunk.getGeneralError());
		assertEquals(0, chunk.getBytesLeft());
		// Only the first getBytesRead bytes are decoded; the file's lines end in CRLF, so three
		// lines are the header and the two pools.
		String[] lines = new String(chunk.getData(), 0, chunk.getBytesRead(), "UTF-8").split("\r\n");
		assertEquals(3, lines.length);
		// The name column is found by its header instead of a fixed position, so its place in the
		// file may change.
		int name = Arrays.asList(lines[0].split(",")).indexOf("name");
		assertEquals(Arrays.asList("p2", "p1"), Arrays.asList(lines[1].split(",")[name], lines[2].split(",")[name]));
	}

	/**
	 * Creates a cross-system group called name holding the group cgId of this system, and returns
	 * the new group's id as the text of the reply's id value.
	 */
	private String createCrossSystemCg(String name, String cgId) throws Exception {
		CscgAndCssgOperation create = new CscgAndCssgOperation(DbOperationsTypes.CscgOperationType.CREATE_XCG);
		create.setCscgName(name);
		create.setCgIdBySystemId(Collections.singletonMap(systemId, Arrays.asList(cgId)));
		return mishmash.performDbOperation("xcg-create", create, user).get("id").getValue().toString();
	}

	/**
	 * Fixed-size list of the given rows, used as the expected value of assertRows.
	 */
	private static List<String> rows(String... rows) {
		return Arrays.asList(rows);
	}

	/**
	 * Asks the view until it shows the expected rows (the system is loaded again once its user's
	 * domains are first read), then checks them.
	 */
	private void assertRows(List<String> expected, AConsolidatedRequest request) throws Exception {
		// Each pass asks the view again and rebuilds the rows from scratch; the loop ends on a
		// match or once the deadline has passed, and asserts only then, so a timeout fails with
		// the request type and the response's error systems in the message.
		long end = System.currentTimeMillis() + TIMEOUT_MS;
		while (true) {
			AConsolidatedResponse response = mishmash.getConsolidatedObjects("view", request, user).getInnerData();
			List<String> rows = new ArrayList<String>();
			for (ConsolidatedObject object : response.getConsolidatedObjectsList()) {
				if (object.isVisible()) {
					// disks have no name
					String name = object.getFieldValue("name");
					// For example a disk with object id 701 and no name gives "HARDWARE_DISK 701",
					// while pool p1 gives "POOL p1".
					rows.add(object.getType() + " " + (name == null ? object.getObjectId() : name));
				}
			}
			if (rows.equals(expected) || System.currentTimeMillis() > end) {
				assertEquals(request.getType() + " " + response.getErrorSystems(), expected, rows);
				return;
			}
			// Waits 100 ms between asks.
			Thread.sleep(100);
		}
	}
}
