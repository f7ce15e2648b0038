/*
 * Builds a VolumesByHostsViewProcessor for a request with volume data aggregation disabled and
 * passes one host through the HOST view modifier for s1. The host is a ConsolidatedObject with id
 * 1 and name h1 on system s1. The test then checks that no aggregated "VOLUME.size" field was
 * added.
 */
package com.obtaren.msms.consolidated.views.volumes_by_hosts;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obtaren.msms.consolidated.infras.CommonTypes.CONSOLIDATED_OBJECT_TYPE;
import com.obtaren.msms.consolidated.infras.ConsolidatedObject;
import com.obtaren.msms.db.DbObjectTypeEnum;
import com.obtaren.msms.ndb.DBObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class VolumesByHostsAggregationTest {

	/**
	 * With the volumes data aggregation turned off, hosts are modified without aggregated volume
	 * fields (and without failing on a missing aggregator).
	 */
	@Test
	public void hostsAreModifiedWithoutAggregation() throws Exception {
		VolumesByHostsRequest request = new VolumesByHostsRequest(Arrays.asList("s1"), 0, 10);
		request.disableVolumesDataAggregation();
		VolumesByHostsViewProcessor processor = new VolumesByHostsViewProcessor(null);
		// initProcessor must return true before a view modifier is asked for; the request's
		// aggregation setting is taken in at this point.
		assertTrue(processor.initProcessor(request));
		Map<String, String> fields = new HashMap<>();
		fields.put("id", "1");
		fields.put("name", "h1");
		ConsolidatedObject host = new ConsolidatedObject(new DBObject(fields, "1", DbObjectTypeEnum.HOST), "s1", CONSOLIDATED_OBJECT_TYPE.HOST);

		processor.getSpecificViewModifier(CONSOLIDATED_OBJECT_TYPE.HOST, "s1").modifyObject(host);

		// The aggregated field must be absent, which getFieldValue reports as null.
		assertNull(host.getFieldValue("VOLUME.size"));
	}
}
