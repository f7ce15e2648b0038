/*
 * Checks that a ConsistencyGroupsRequest keeps every setting after a Java serialization round trip
 * through a byte array and after clone(). The settings are monitored systems, a filter for all
 * objects, a volume sort, hidden volume sets, force-passed consistency group children and
 * collapse/expand exceptions. It then changes the clone's per-system exceptions and force-passed
 * set and checks that the original still shows only its own values.
 */
package com.obtaren.msms.consolidated;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obtaren.msms.consolidated.infras.CommonTypes;
import com.obtaren.msms.consolidated.infras.CommonTypes.CONSOLIDATED_OBJECT_TYPE;
import com.obtaren.msms.consolidated.requests.FieldFilterDescriptor;
import com.obtaren.msms.consolidated.requests.SortDescriptor;
import com.obtaren.msms.consolidated.views.consistency_groups.ConsistencyGroupsRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.Test;

public class ConsolidatedRequestTest {

	/**
	 * A request goes to the server over RMI (serialized) and views work on clones of it: both must
	 * carry the whole request, and a clone must not share its states with the original.
	 */
	@Test
	public void requestSurvivesSerializationAndCloning() throws Exception {
		Map<String, String> monitored = new HashMap<>();
		monitored.put("s1", "system 1");
		// a key set view cannot be serialized; the request keeps the systems anyway
		ConsistencyGroupsRequest request = new ConsistencyGroupsRequest(Arrays.asList("s1"), 0, 50);
		// The argument is the live key set of the map, not a copy, so the writeObject call below
		// only succeeds if the request stores the systems in a form that can be written.
		request.setAllMonitoredSystems(monitored.keySet());
		request.setFilterForAllObjects(new FieldFilterDescriptor("name", "vol", CommonTypes.PREDICATE_TYPE.INSENSITIVE_CONTAINS_STRING));
		request.setVolumeSort(Arrays.asList(new SortDescriptor("name", true)));
		request.hideVolumeSets();
		request.forcePassFilterConsistencyGroupsChildren("s1", new HashSet<>(Arrays.asList("1")));
		request.setConsistencyGroupCollapseExpandExceptions("s1", Arrays.asList("1"));

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(request);
		// Closing the object stream flushes it, so toByteArray() afterwards returns the complete
		// serialized form that is read back on the next line.
		out.close();
		Object received = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		// Both equality checks depend on the request's equals covering the fields set above; a
		// field it ignores could be lost without failing here.
		assertEquals(request, received);

		ConsistencyGroupsRequest clone = request.clone();
		assertEquals(request, clone);
		// The clone is changed only after it was found equal, so any map shared with the original
		// would show up in the three assertions on the original below.
		clone.setConsistencyGroupCollapseExpandExceptions("s1", Arrays.asList("2"));
		clone.forcePassFilterConsistencyGroupsChildren("s1", new HashSet<>(Arrays.asList("2")));
		// The original must still expand CG "1" of s1 and not "2", and its force-passed CG set for
		// s1 must still be exactly {"1"}.
		assertTrue(request.getCollapseExpandHandler().isExpanded(CONSOLIDATED_OBJECT_TYPE.CONSISTENCY_GROUP, "s1", "1"));
		assertFalse(request.getCollapseExpandHandler().isExpanded(CONSOLIDATED_OBJECT_TYPE.CONSISTENCY_GROUP, "s1", "2"));
		assertEquals(new HashSet<>(Arrays.asList("1")), request.getForcePassFilteredObjects().get(CONSOLIDATED_OBJECT_TYPE.CONSISTENCY_GROUP).get("s1"));
	}
}
