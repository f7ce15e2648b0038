package com.obtaren.msms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obtaren.core.state.IUserCredentialsProvider;
import com.obtaren.core.state.SystemIdentifier;
import com.obtaren.msms.consolidated.AConsolidatedRequest;
import com.obtaren.msms.consolidated.AConsolidatedResponse;
import com.obtaren.msms.consolidated.infras.CommonTypes;
import com.obtaren.msms.consolidated.infras.ConsolidatedObject;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.StorageSystemStandIn;

/**
 * Consolidated views through the server, read from a stand-in system it monitors.
 */
public class ConsolidatedViewsTest {

	private static final long TIMEOUT_MS = 30000;

	private RemoteMishmash mishmash;
	private final IUserCredentialsProvider admin = TestServer.credentials("adminadmin");
	private final IUserAuthData user = new UserAuthData("admin", "adminadmin");
	private StorageSystemStandIn standIn;
	private String systemId;

	@Before
	public void setUp() throws Exception {
		mishmash = TestServer.use();
		mishmash.setServerRobotCredentials(admin, null, null, "admin", "adminadmin");
		standIn = new StorageSystemStandIn(null);
		standIn.start(0);
		systemId = mishmash.addMachineByAddressToMonitor(admin, "127.0.0.1:" + standIn.getPort());
		waitUntilLoaded();
	}

	@After
	public void tearDown() throws Exception {
		mishmash.removeMachineByIdFromMonitor(admin, systemId);
		standIn.stop();
		TestServer.release();
	}

	@Test
	public void explore() throws Exception {
		Thread.sleep(3000);
		waitUntilLoaded();
		for (com.obtaren.msms.db.DbObjectTypeEnum t : new com.obtaren.msms.db.DbObjectTypeEnum[] {com.obtaren.msms.db.DbObjectTypeEnum.PERF_CLASS, com.obtaren.msms.db.DbObjectTypeEnum.IPINTERFACE, com.obtaren.msms.db.DbObjectTypeEnum.HOST})
			System.out.println("RAW " + t + " " + mishmash.monitor.readRawObjects(com.obtaren.msms.engine.multitenancy.UserContext.getContext(null), systemId, t)
			+ " " + mishmash.monitor.readRawObjects(com.obtaren.msms.engine.multitenancy.UserContext.getContext("admin"), systemId, t));
		List<String> systems = Arrays.asList(systemId);
		MultiSystemSingleObjectTypeRequest multi = new MultiSystemSingleObjectTypeRequest(CommonTypes.CONSOLIDATED_OBJECT_TYPE.X_3WAY_MIRRORING_MULTI, 0, 100);
		multi.setRequestSystems(systems);
		multi.setAllMonitoredSystems(systems);
		AConsolidatedRequest[] requests = {
				new StoragePoolsRequest(systems, 0, 100), new VolumesByPoolsRequest(systems, 0, 100),
				new VolumesAndSnapshotsRequest(systems, 0, 100), new ConsistencyGroupsRequest(systems, 0, 100),
				new VolumesByHostsRequest(systems, 0, 100), new HostsAndClustersRequest(systems, 0, 100),
				new QoSPerformanceClassRequest(systems, 0, 100), new HostsConnectivityRequest(systems, 0, 100),
				new MirroringRequest(systems, 0, 100), new MigrationRequest(systems, 0, 100), new OLVMRequest(systems, 0, 100),
				new ISCSIConnectivityRequest(systems, 0, 100), new UsersRequest(systems, 0, 100),
				new PushNotificationPreferenceRequest(systems, 0, 100), new DomainsRequest(systems, 0, 100),
				new CscgAndCssgRequest(systems, 0, 100),
				new CscgAndCssgRestRequest(CscgAndCssgRestRequest.RequestSubtype.CROSS_SYSTEM_CGS_WITH_CGS, null, 0, 100),
				new SingleObjectTypeRequest(CommonTypes.CONSOLIDATED_OBJECT_TYPE.HOST, systems, 0, 100), multi,
				new SingleObjectTypeRequest(CommonTypes.CONSOLIDATED_OBJECT_TYPE.PERF_CLASS, systems, 0, 100),
				new SingleObjectTypeRequest(CommonTypes.CONSOLIDATED_OBJECT_TYPE.IPINTERFACE, systems, 0, 100),
				new MappedVolumesRequest(systems, 0, 100), new HardwareRequest(systems, 0, 100) };
		for (AConsolidatedRequest request : requests) {
			try {
				AConsolidatedResponse response = mishmash.getConsolidatedObjects("v", request, user).getInnerData();
				System.out.println("VIEW " + request.getType() + " errors=" + response.getErrorSystems() + " total=" + response.getTotalViewSize() + " rows=" + rows(response));
			} catch (Throwable e) {
				System.out.println("VIEW " + request.getType() + " THROWS " + e);
				e.printStackTrace(System.out);
			}
		}
	}

	private static List<String> rows(AConsolidatedResponse response) {
		List<String> rows = new ArrayList<String>();
		for (ConsolidatedObject object : response.getConsolidatedObjectsList()) {
			if (object.isVisible()) {
				rows.add(object.getType() + " " + object.getFieldValue("name"));
			}
		}
		return rows;
	}

	private void waitUntilLoaded() throws Exception {
		long end = System.currentTimeMillis() + TIMEOUT_MS;
		while (true) {
			for (SystemIdentifier system : mishmash.getAllManagedSystems(user)) {
				if (systemId.equals(system.getMachineId()) && system.isConnected()) {
					return;
				}
			}
			assertTrue("system not loaded: " + systemId, System.currentTimeMillis() < end);
			Thread.sleep(100);
		}
	}
}
