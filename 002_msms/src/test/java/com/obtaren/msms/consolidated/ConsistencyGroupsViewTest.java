/*
 * Runs ConsistencyGroupsViewProcessor on in-memory data for system s1. The processor is subclassed
 * so DB reads go to an InMemoryViewData, persistent per-system reads return nothing, system names
 * are the ids, and objects are organized on the calling thread. The data holds one pool, cgA with
 * vol1, three volumes without a CG and a snapshot group without a CG. Each test reads the visible
 * rows as type plus name and checks grouping, sorting with a filter and a page window, or
 * expanding one CG among collapsed ones.
 */
package com.obtaren.msms.consolidated;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obtaren.msms.consolidated.infras.CommonTypes;
import com.obtaren.msms.consolidated.infras.ConsolidatedObject;
import com.obtaren.msms.consolidated.requests.FieldFilterDescriptor;
import com.obtaren.msms.consolidated.requests.SortDescriptor;
import com.obtaren.msms.consolidated.views.consistency_groups.ConsistencyGroupsRequest;
import com.obtaren.msms.consolidated.views.consistency_groups.ConsistencyGroupsViewProcessor;
import com.obtaren.msms.db.DbObjectTypeEnum;
import com.obtaren.msms.db.IDBObject;
import com.obtaren.msms.persistent_database.PersistentDbObjectTypeEnum;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Test;

/**
 * The consistency-groups view of one system: volumes are grouped under their CG, the volumes
 * without CG under the system row; rows are sorted, filtered, paged and collapsed/expanded as the
 * request asks.
 */
public class ConsistencyGroupsViewTest {

	private static final String SYSTEM = "s1";

	/**
	 * A new builder on every call, so a test that adds cgB leaves the other tests' data alone.
	 */
	private static InMemoryViewData data() {
		// Volumes with cg_id 0 have no CG; only vol1, with cg_id 1, falls under cgA, whose id is
		// 1.
		return new InMemoryViewData()
				.add(SYSTEM, DbObjectTypeEnum.POOL, "id", "p1", "name", "pool1", "soft_size", "100", "hard_size", "100")
				.add(SYSTEM, DbObjectTypeEnum.CONSISTENCY_GROUP, "id", "1", "name", "cgA", "pool_id", "p1")
				.add(SYSTEM, DbObjectTypeEnum.VOLUME, "id", "1", "name", "vol1", "cg_id", "1", "master_id", "0", "sg_name", "", "pool", "p1")
				.add(SYSTEM, DbObjectTypeEnum.VOLUME, "id", "2", "name", "vol2", "cg_id", "0", "master_id", "0", "sg_name", "", "pool", "p1")
				.add(SYSTEM, DbObjectTypeEnum.VOLUME, "id", "3", "name", "vol3", "cg_id", "0", "master_id", "0", "sg_name", "", "pool", "p1")
				.add(SYSTEM, DbObjectTypeEnum.VOLUME, "id", "5", "name", "other", "cg_id", "0", "master_id", "0", "sg_name", "", "pool", "p1")
				// a snapshot group outside any CG
				.add(SYSTEM, DbObjectTypeEnum.SNAPSHOT_GROUP, "id", "7", "name", "sgX", "cg", "");
	}

	private static AConsolidatedResponse process(final InMemoryViewData data, ConsistencyGroupsRequest request) {
		// Overrides replace every lookup with data, so process runs without a database.
		ConsistencyGroupsViewProcessor processor = new ConsistencyGroupsViewProcessor(null) {
			@Override
			public Collection<IDBObject> getObjectsFromDB(String systemId, DbObjectTypeEnum type) {
				return data.objects(systemId, type);
			}

			@Override
			public IDBObject getObjectFromDB(String systemId, DbObjectTypeEnum type, String id) {
				return data.object(systemId, type, id);
			}

			@Override
			public Collection<IDBObject> getObjectsFromDB(String systemId, PersistentDbObjectTypeEnum type) {
				return new ArrayList<IDBObject>();
			}

			@Override
			public Collection<IDBObject> getCrossSystemObjectsFromDB(PersistentDbObjectTypeEnum type, boolean savePerSystemToCache) {
				// savePerSystemToCache is ignored; cross-system objects come from data.
				return data.crossSystemObjects(type);
			}

			@Override
			public String getSystemNameBySystemID(String systemId) {
				return systemId;
			}

			@Override
			protected void organizeObjects(int numberTasks, Collection<String> systems, OrganizedObjects organizedObjects) {
				InMemoryViewData.organizeOnThisThread(systems, this);
			}
		};
		return processor.process(request);
	}

	/**
	 * Rows outside the page can come back hidden, so only visible rows are listed, each as its
	 * type and name.
	 */
	private static List<String> visibleRows(AConsolidatedResponse response) {
		List<String> rows = new ArrayList<>();
		for (ConsolidatedObject object : response.getConsolidatedObjectsList()) {
			if (object.isVisible()) {
				rows.add(object.getType() + " " + object.getFieldValue("name"));
			}
		}
		return rows;
	}

	@Test
	public void volumesAndSnapshotGroupsWithoutCGGiveOneSystemRow() {
		ConsistencyGroupsRequest request = new ConsistencyGroupsRequest(Arrays.asList(SYSTEM), 0, 100);
		// Expands the system rows and their volume sets so the volumes without a CG show.
		request.setSystemsCollapseExpandDefault(true);
		request.setSystemsVolumeSetsCollapseExpandDefault(true);

		AConsolidatedResponse response = process(data(), request);

		// The error systems are printed if the assertion fails.
		assertTrue(response.getErrorSystems().toString(), response.getErrorSystems().isEmpty());
		// The volumes without a CG sit under the system row and its VOLUME_SET, sgX gives no row
		// of its own, and vol1 stays hidden under cgA, whose expand default was not set.
		assertEquals(Arrays.asList(
				"SYSTEM_HAVING_VOLUMES_WITHOUT_CG s1",
				"DUMMY_SYSTEM_VOLUMES_SET VOLUME_SET",
				"VOLUME vol2", "VOLUME vol3", "VOLUME other",
				"CONSISTENCY_GROUP cgA"), visibleRows(response));
	}

	@Test
	public void sortFilterAndWindow() {
		// The window starts at position 3 and holds 3 rows.
		ConsistencyGroupsRequest request = new ConsistencyGroupsRequest(Arrays.asList(SYSTEM), 3, 3);
		// Prefix VOL, ignoring case, tested on every object's name.
		request.setFilterForAllObjects(new FieldFilterDescriptor("name", "VOL", CommonTypes.PREDICATE_TYPE.INSENSITIVE_STARTS_WITH_STRING));
		// With false the volume names run descending, vol3 before vol2.
		request.setVolumeSort(Arrays.asList(new SortDescriptor("name", false)));
		request.setSystemsCollapseExpandDefault(true);
		request.setSystemsVolumeSetsCollapseExpandDefault(true);
		request.setConsistencyGroupCollapseExpandDefault(true);
		request.setCGVolumeSetCollapseExpandDefault(true);

		AConsolidatedResponse response = process(data(), request);

		// whole view: system row (weight 2), its volume set, vol3, vol2, "1 more" (other fails the
		// filter), cgA (weight 2, kept by vol1), its volume set, vol1
		assertEquals(10, response.getTotalViewSize());
		// With the system row at positions 0 and 1 and its volume set at 2, positions 3 to 5 are
		// vol3, vol2 and the more-children row; cgA starts after the window.
		assertEquals(Arrays.asList("VOLUME vol3", "VOLUME vol2", "HAS_MORE_CHILDREN MORE:1"), visibleRows(response));
		// the page starts inside the system row, whose path comes along hidden
		List<ConsolidatedObject> rows = response.getConsolidatedObjectsList();
		// The first rows are the page's ancestors: the hidden system row, then its volume set.
		assertEquals(CommonTypes.CONSOLIDATED_OBJECT_TYPE.SYSTEM_HAVING_VOLUMES_WITHOUT_CG, rows.get(0).getType());
		assertFalse(rows.get(0).isVisible());
		assertEquals(CommonTypes.CONSOLIDATED_OBJECT_TYPE.DUMMY_SYSTEM_VOLUMES_SET, rows.get(1).getType());
	}

	@Test
	public void onlyTheExpandedCGShowsItsVolumes() {
		// Adds cgB, id 2, holding vol4, on top of the usual data.
		InMemoryViewData data = data()
				.add(SYSTEM, DbObjectTypeEnum.CONSISTENCY_GROUP, "id", "2", "name", "cgB", "pool_id", "p1")
				.add(SYSTEM, DbObjectTypeEnum.VOLUME, "id", "4", "name", "vol4", "cg_id", "2", "master_id", "0", "sg_name", "", "pool", "p1");
		ConsistencyGroupsRequest request = new ConsistencyGroupsRequest(Arrays.asList(SYSTEM), 0, 100);
		// Every CG is collapsed except cgA, id 1, on s1, and CG volume sets are expanded.
		request.setConsistencyGroupCollapseExpandDefault(false);
		request.setConsistencyGroupCollapseExpandExceptions(SYSTEM, Arrays.asList("1"));
		request.setCGVolumeSetCollapseExpandDefault(true);

		AConsolidatedResponse response = process(data, request);

		// The system row shows without its volumes, since its expand default is not set; the
		// expanded cgA shows its set and vol1, while the collapsed cgB hides vol4.
		assertEquals(Arrays.asList(
				"SYSTEM_HAVING_VOLUMES_WITHOUT_CG s1",
				"CONSISTENCY_GROUP cgA",
				"DUMMY_CG_VOLUMES_SET VOLUME_SET", "VOLUME vol1",
				"CONSISTENCY_GROUP cgB"), visibleRows(response));
	}
}
