/*
 * Builds a ConsolidatedProcessedRequest from one view request with a single sort descriptor and
 * checks what processing set up for that sort. That is either an object modifier that computes the
 * sort field onto an object, or a comparator that orders objects by it. Objects are made from flat
 * key and value pairs wrapped in a DBObject for system s1.
 */
package com.obtaren.msms.consolidated;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obtaren.msms.consolidated.infras.CommonTypes.CONSOLIDATED_OBJECT_TYPE;
import com.obtaren.msms.consolidated.infras.ConsolidatedObject;
import com.obtaren.msms.consolidated.infras.comparators.ConsolidatedObjectComparator;
import com.obtaren.msms.consolidated.requests.SortDescriptor;
import com.obtaren.msms.consolidated.views.consistency_groups.ConsistencyGroupsRequest;
import com.obtaren.msms.consolidated.views.domains.DomainsRequest;
import com.obtaren.msms.consolidated.views.storage_pools.StoragePoolsRequest;
import com.obtaren.msms.consolidated.views.volumes_by_hosts.VolumesByHostsRequest;
import com.obtaren.msms.db.DbObjectTypeEnum;
import com.obtaren.msms.ndb.DBObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * Sorting a view by a field that the sort computes (pool type, domain usage) or that is typed
 * (cluster volume sizes) as the request is processed for the view.
 */
public class ComputedSortFieldsTest {

	/**
	 * Takes fields as key, value pairs, ignores an odd trailing key, and uses the id field as the
	 * object's id, which is null when absent.
	 */
	private static ConsolidatedObject object(CONSOLIDATED_OBJECT_TYPE type, String... fields) {
		Map<String, String> map = new HashMap<>();
		for (int i = 0; i + 1 < fields.length; i += 2) {
			map.put(fields[i], fields[i + 1]);
		}
		return new ConsolidatedObject(new DBObject(map, map.get("id"), type.getDBObjectType()), "s1", type);
	}

	private static ConsolidatedProcessedRequest processed(AConsolidatedRequest request) {
		// Processing the request is what sets up the modifiers and comparators the tests then ask
		// for.
		ConsolidatedProcessedRequest processed = new ConsolidatedProcessedRequest();
		processed.process(request);
		return processed;
	}

	@Test
	public void thinPoolIsNotRegular() {
		StoragePoolsRequest request = new StoragePoolsRequest(Arrays.asList("s1"), 0, 10);
		// Sorting pools by POOL_TYPE makes processing supply a modifier that computes that field.
		request.setPoolSort(Arrays.asList(new SortDescriptor("POOL_TYPE", true)));
		// soft_size 2000 above hard_size 1000.
		ConsolidatedObject thinPool = object(CONSOLIDATED_OBJECT_TYPE.POOL, "id", "1", "soft_size", "2000", "hard_size", "1000");

		processed(request).getObjectModifierForComperator("s1", CONSOLIDATED_OBJECT_TYPE.POOL, null).modifyObject(thinPool);

		// The computed POOL_TYPE is the string false for this pool.
		assertEquals("false", thinPool.getFieldValue("POOL_TYPE"));
	}

	@Test
	public void domainUsageIsUsedOverMax() {
		DomainsRequest request = new DomainsRequest(Arrays.asList("s1"), 0, 10);
		request.setDomainSort(Arrays.asList(new SortDescriptor("pools_uasage", false)));
		// used_pools 1 against max_pools 4.
		ConsolidatedObject domain = object(CONSOLIDATED_OBJECT_TYPE.DOMAIN, "id", "1", "max_pools", "4", "used_pools", "1");

		processed(request).getObjectModifierForComperator("s1", CONSOLIDATED_OBJECT_TYPE.DOMAIN, null).modifyObject(domain);

		// 1 / 4 = 0.25, stored as a string and matched exactly with delta 0.
		assertEquals(0.25, Double.parseDouble(domain.getFieldValue("pools_uasage")), 0.0);
	}

	@Test
	public void clusterVolumeSizesSortAsNumbers() {
		VolumesByHostsRequest request = new VolumesByHostsRequest(Arrays.asList("s1"), 0, 10);
		request.setClusterSort(Arrays.asList(new SortDescriptor("VOLUME.size", true)));
		// As strings 10 sorts before 9, but as numbers 9 < 10, which is the order the comparator
		// must give.
		ConsolidatedObject small = object(CONSOLIDATED_OBJECT_TYPE.CLUSTER, "id", "1", "VOLUME.size", "9");
		ConsolidatedObject big = object(CONSOLIDATED_OBJECT_TYPE.CLUSTER, "id", "2", "VOLUME.size", "10");

		assertTrue(processed(request).getObjectComparator(CONSOLIDATED_OBJECT_TYPE.CLUSTER).compare(small, big) < 0);
	}

	/**
	 * Volumes of no transform rank (12, neither transformed nor compressed) or of none at all
	 * compare the same way round in both orders.
	 */
	@Test
	public void volumesSortByTransformRankBothWaysAlike() {
		ConsistencyGroupsRequest request = new ConsistencyGroupsRequest(Arrays.asList("s1"), 0, 10);
		request.setVolumeSort(Arrays.asList(new SortDescriptor("transform_rank", true)));
		// The VOLUME comparator built from the volume sort of a consistency-groups request.
		ConsolidatedObjectComparator comparator = processed(request).getObjectComparator(CONSOLIDATED_OBJECT_TYPE.VOLUME);
		ConsolidatedObject plain1 = object(CONSOLIDATED_OBJECT_TYPE.VOLUME, "id", "1", "transform_rank", "12.0");
		ConsolidatedObject plain2 = object(CONSOLIDATED_OBJECT_TYPE.VOLUME, "id", "2", "transform_rank", "12.0");
		ConsolidatedObject compressed = object(CONSOLIDATED_OBJECT_TYPE.VOLUME, "id", "3", "transform_rank", "7.35");
		// This volume has no transform_rank field at all.
		ConsolidatedObject unranked = object(CONSOLIDATED_OBJECT_TYPE.VOLUME, "id", "4");

		// Swapping the arguments must flip the sign, which means 0 both ways for the equal ranks
		// 12.0 and opposite signs for the unranked volume against 7.35.
		assertEquals(-Integer.signum(comparator.compare(plain1, plain2)), Integer.signum(comparator.compare(plain2, plain1)));
		assertEquals(-Integer.signum(comparator.compare(unranked, compressed)), Integer.signum(comparator.compare(compressed, unranked)));
	}
}
