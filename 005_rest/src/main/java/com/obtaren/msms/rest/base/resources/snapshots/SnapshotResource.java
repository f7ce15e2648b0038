/*
 * Turns one consolidated snapshot into a REST resource. The base constructor fills state, then
 * this constructor reads names out of state through the serialization configuration. It adds link
 * entries pointing to the snapshot and its source volume, and also to its pool, consistency group
 * and snapshot group when those names are known.
 */
package com.obtaren.msms.rest.base.resources.snapshots;

import com.obtaren.msms.consolidated.infras.ConsolidatedObject;
import com.obtaren.msms.rest.base.annotation.ConfigurationName;
import com.obtaren.msms.rest.base.resources.AbstractResource;
import com.obtaren.msms.rest.common.configuration.ResourceConfiguration;

@ConfigurationName(value = "SnapshotResource")
public class SnapshotResource extends AbstractResource {

	public SnapshotResource(String system, ConsolidatedObject msmsObject) {
		super(system, msmsObject);

		ResourceConfiguration configuration = getConfiguration();
		
		// With root path /api and system sys1, rootPath is /api/:sys1, and a snapshot named s1
		// gets ref /api/:sys1/snapshots/:s1.
		String rootPath = String.format("%s/:%s", getRootPath(), system);
		String propertyName = state.get(configuration.getSerializationProperty("name"));
		state.put("ref", String.format("%s/snapshots/:%s", rootPath, propertyName));

		propertyName = state.get(configuration.getSerializationProperty("master_name"));
		// The source link is added without a check, unlike the three optional links below, which
		// are added only for non-empty names.
		state.put("source_ref", String.format("%s/volumes/:%s", rootPath, propertyName));
		
		propertyName = state.get(configuration.getSerializationProperty("pool_name"));
		if (propertyName != null && propertyName.length() > 0)
			state.put("pool_ref", String.format("%s/pools/:%s", rootPath, propertyName));
		
		propertyName = state.get(configuration.getSerializationProperty("cg_name"));
		if (propertyName != null && propertyName.length() > 0)
			state.put("cg_ref", String.format("%s/cgs/:%s", rootPath, propertyName));
		
		propertyName = state.get(configuration.getSerializationProperty("sg_name"));
		if (propertyName != null && propertyName.length() > 0)
			state.put("sg_ref", String.format("%s/snap_groups/:%s", rootPath, propertyName));
	}

}
