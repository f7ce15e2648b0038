/*
 * Wraps one snapshot group and adds a "ref" for it to its state. It also adds a "cg_ref" when the
 * group names a consistency group. customSerialization turns the comma-separated snapshot names
 * stored under "snapshots" into a JSON array of objects, each with a name and a ref.
 */
package com.obtaren.msms.rest.base.resources.snapgroups;

import com.obtaren.msms.consolidated.infras.ConsolidatedObject;
import com.obtaren.msms.rest.base.annotation.ConfigurationName;
import com.obtaren.msms.rest.base.resources.AbstractResource;
import com.obtaren.msms.rest.common.configuration.ResourceConfiguration;

@ConfigurationName("SnapshotGroupResource")
public class SnapGroupResource extends AbstractResource {

	private static final String SG_URL_NAME 		= "snap_groups";
	private static final String CG_URL_NAME 		= "cgs";
	
	private static final String PROP_CG 			= "cg";
	private static final String PROP_SG_NAME 		= "name";
	private static final String CG_REF 				= "cg_ref";
	private static final String SG_REF 				= "ref";
	
	private static final String SG_REF_FORMAT 		= "%s/snap_groups/:%s";
	private static final String CG_REF_FORMAT 		= "%s/cgs/:%s";
	
	private static final String ELEMENT_NAME 		= "name";
	
	private static final String PROP_SYSTEM = "system";

	// Sub resource
	
	private static final String LIST_ROOT_NAME = "snapshots";

	private static final String SN_URL_NAME	= "snapshots";


	private static final String ROOT_NAME = "snapshots";

	private static final String SN_REF_FORMAT = "\"ref\":\"%s/:%s/snapshots/:%s\"";

	private static final String NAME_FIELD_FORMAT = "\"name\":\"%s\",";
	
	/**
	 * C'tor
	 */
	public SnapGroupResource(String system, ConsolidatedObject msmsObject) {

		super(system, msmsObject);
		
		ResourceConfiguration serializationConfig	= getConfiguration();
		// This path is the common base of both refs; e.g. system "s1" and group "g1" give the root
		// path followed by "/:s1/snap_groups/:g1".
		String refStr 								= String.format("%s/:%s", getRootPath(), system);
		String snapGroupName						= state.get(serializationConfig.getSerializationProperty(PROP_SG_NAME ));

		state.put(SG_REF, String.format(SG_REF_FORMAT, refStr, snapGroupName));
		
		String cgName		= state.get(serializationConfig.getSerializationProperty(PROP_CG));
		// cg_ref is written only for a non-empty cg value. With a null or empty cg, no cg_ref key
		// is added.
		if(cgName != null && cgName.length() > 0) {
			state.put(CG_REF, String.format(CG_REF_FORMAT, refStr, cgName));		
		}
	}

	@Override
	protected String customSerialization() {

		// Builds a bare "snapshots":[...] member without surrounding braces.
		StringBuffer out = new StringBuffer("\"" + LIST_ROOT_NAME + "\":[");
		// The system is read from the "system" state entry, not from the constructor argument.
		String system = state.get(PROP_SYSTEM);
		String root = getRootPath();
		// The state must hold a "snapshots" entry. An empty string produces an empty array.
		String ss = state.get(ROOT_NAME);		
		if(ss.length() != 0) {
			String[] ssl = ss.split(",");
			for(int i = 0; i < ssl.length; ++i) {
				out.append("{");
				out.append(String.format(NAME_FIELD_FORMAT, ssl[i]));
				out.append(String.format(SN_REF_FORMAT, root, system, ssl[i]));
				out.append("},");
			}
			// Removes the comma after the last object; e.g. "a,b" gives
			// [{"name":"a","ref":".../:s1/snapshots/:a"},{"name":"b",...}].
			out.deleteCharAt(out.length() - 1);		
		}
		out.append("]");
		
		return out.toString();
	}
}
