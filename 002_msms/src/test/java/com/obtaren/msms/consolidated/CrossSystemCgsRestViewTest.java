/*
 * Runs CscgAndCssgRestProcessor with its DB access routed to an InMemoryViewData. The data holds
 * one system s1 with CG 11 "cgA", two cross-system CGs 100 and 200, and one member row for each.
 * The member of 200 names persistent id P9, which maps to no system. The anonymous subclass
 * replaces the object, cross-system, id and name lookups and organizes systems on the calling
 * thread, so process() completes before it returns. The test then collects each row's name and
 * aggregated-CGs field.
 */
package com.obtaren.msms.consolidated;

import static org.junit.Assert.assertEquals;

import com.obtaren.msms.consolidated.infras.ConsolidatedObject;
import com.obtaren.msms.consolidated.views.cscg_and_cssg_rest.CscgAndCssgRestProcessor;
import com.obtaren.msms.consolidated.views.cscg_and_cssg_rest.CscgAndCssgRestRequest;
import com.obtaren.msms.db.DbObjectTypeEnum;
import com.obtaren.msms.db.IDBObject;
import com.obtaren.msms.persistent_database.PersistentDbObjectTypeEnum;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Test;

/**
 * The REST list of cross-system CGs leaves out the cross-system CGs none of whose member CGs can
 * be reached, and keeps the others with their members.
 */
public class CrossSystemCgsRestViewTest {

	@Test
	public void crossSystemCgWithoutReachableMembersIsSkipped() {
		// Member rows name their system by persistent id in the "system" field; mapping P1 to s1
		// is what lets member CG 11 be found under s1.
		final InMemoryViewData data = new InMemoryViewData()
				.mapPersistentId("P1", "s1")
				.add("s1", DbObjectTypeEnum.CONSISTENCY_GROUP, "id", "11", "name", "cgA")
				.addCrossSystem(PersistentDbObjectTypeEnum.CS_CONS_GROUP, "id", "100", "name", "xcg1")
				.addCrossSystem(PersistentDbObjectTypeEnum.CS_CONS_GROUP, "id", "200", "name", "xcg2")
				.addCrossSystem(PersistentDbObjectTypeEnum.CS_CONS_GROUP_CG, "id", "1", "cscg_id", "100", "cg_id", "11", "system", "P1")
				// the only member of xcg2 is on a system the server does not know
				.addCrossSystem(PersistentDbObjectTypeEnum.CS_CONS_GROUP_CG, "id", "2", "cscg_id", "200", "cg_id", "12", "system", "P9");

		// The overrides below send every lookup used by this view to data, so the test needs no
		// database.
		CscgAndCssgRestProcessor processor = new CscgAndCssgRestProcessor(null) {
			@Override
			public IDBObject getObjectFromDB(String systemId, DbObjectTypeEnum type, String id) {
				return data.object(systemId, type, id);
			}

			@Override
			public Collection<IDBObject> getCrossSystemObjectsFromDB(PersistentDbObjectTypeEnum type, boolean savePerSystemToCache) {
				return data.crossSystemObjects(type);
			}

			@Override
			public String getSystemIDByPersistentID(String persistentId) {
				// Returns null for P9, which is what leaves the only member of xcg2 unreachable.
				return data.systemIdByPersistentId(persistentId);
			}

			@Override
			public String getSystemNameBySystemID(String systemId) {
				// Names are derived from the id, so s1 appears as "name-s1" inside the aggregated
				// field.
				return "name-" + systemId;
			}

			@Override
			protected void organizeObjects(int numberTasks, Collection<String> systems, OrganizedObjects organizedObjects) {
				// numberTasks and organizedObjects are ignored here; the processor itself is
				// handed over as the per-system task.
				InMemoryViewData.organizeOnThisThread(systems, this);
			}
		};
		CscgAndCssgRestRequest request = new CscgAndCssgRestRequest(CscgAndCssgRestRequest.RequestSubtype.CROSS_SYSTEM_CGS_WITH_CGS,
				Arrays.asList("s1"), 0, 100);

		AConsolidatedResponse response = processor.process(request);

		List<String> rows = new ArrayList<>();
		for (ConsolidatedObject row : response.getConsolidatedObjectsList()) {
			rows.add(row.getFieldValue("name") + " " + row.getFieldValue("msms_cscg_aggr_cgs"));
		}
		// Exactly one row is expected: name "xcg1" and the aggregated field "name-s1:cgA", that is
		// system name, colon, CG name. xcg2 must not appear at all.
		assertEquals(Arrays.asList("xcg1 name-s1:cgA"), rows);
	}
}
