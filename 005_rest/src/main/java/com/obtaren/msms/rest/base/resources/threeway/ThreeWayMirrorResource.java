/*
 * Represents one three-way mirror by gathering, for each system named in the consolidated object,
 * that system's Master mirrors carrying the object's cross-system mirror id. The static factory
 * looks up each named system; a system whose status is not OK, or whose mirror query answers not
 * found, has its address added to notAvailable, and otherwise the returned mirror list is stored.
 * customSerialization writes all stored lists as one JSON array, and the list resource reads
 * notAvailable to mark systems inaccessible.
 */
package com.obtaren.msms.rest.base.resources.threeway;

import com.sun.jersey.api.core.HttpContext;
import com.obtaren.core.state.SystemIdentifier;
import com.obtaren.msms.consolidated.infras.ConsolidatedObject;
import com.obtaren.msms.db.ThreeWayMirroringManager;
import com.obtaren.msms.interfaces.IUserAuthData;
import com.obtaren.msms.rest.base.JSONSerializable;
import com.obtaren.msms.rest.base.RESTfulWebException;
import com.obtaren.msms.rest.base.ResponseJSON;
import com.obtaren.msms.rest.base.annotation.ConfigurationName;
import com.obtaren.msms.rest.base.resources.AbstractResource;
import com.obtaren.msms.rest.base.resources.AbstractResourceList;
import com.obtaren.msms.rest.base.resources.mirrors.MirrorsListResource;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;

/**
 *
 * This class implements the resource of 3way mirror(s).
 *
 */
@ConfigurationName("ThreeWayMirrorResource")
public class ThreeWayMirrorResource extends AbstractResource {

	/**
	 * Opening of the JSON member written by customSerialization, which appends the closing
	 * bracket.
	 */
	private static final String MIRRORS_LABEL = "\"source_mirrors\":[";

	private static Logger log = Logger.getLogger(ThreeWayMirrorResource.class);
    
	/**
	 * Holds first machine IPs of systems that could not be queried.
	 */
	private Set<String> notAvailable = new HashSet<String>();
	
	public Set<String> getNotAvailable() {
        return notAvailable;
    }

    List<JSONSerializable> threeWay = new ArrayList<JSONSerializable>();

	public ThreeWayMirrorResource(String systemAddress, ConsolidatedObject msmsObject) {
		super(systemAddress, msmsObject);
	}

	public static ThreeWayMirrorResource getThreeWayMirrorResource(String systemName, String systemAddress, ConsolidatedObject msmsObject, IUserAuthData userAuthData, HttpContext context) {
		ThreeWayMirrorResource res = new ThreeWayMirrorResource(systemAddress, msmsObject);
		
		String[] systemKeyPrefixes = ThreeWayMirroringManager.SYSTEM_KEY_PREFIXES;
		for (String prefix : systemKeyPrefixes) {

            // Prefixes without a system_name field are skipped, and a name matching no system is
            // only logged, so a resource may hold fewer lists than there are prefixes.
            String sysName = msmsObject.getFieldValue(ThreeWayMirroringManager.getKey(prefix, "system_name"));
            if (sysName == null)
			    continue;
			SystemIdentifier systemIdentifier = getSystemIdentifierByMachineName(sysName, userAuthData, context);
			
			if (systemIdentifier == null) {
			    log.error("system identifier not found:" + sysName);
			    continue;
			}
			
			String sysAddress = systemIdentifier.getMachineIps()[0];
			
            //check if the system is available
			if ( !isStatusOK(systemIdentifier)) {
			    res.notAvailable.add(sysAddress);
			    continue;
            }

			
			MirrorsListResource mirrors = new MirrorsListResource(cloneUserAuthData(userAuthData), sysAddress);
			String xmirrorId = msmsObject.getFieldValue(ThreeWayMirroringManager.getKey(prefix, "xmirror_id"));
			mirrors.addFilter("xmirror_uid", xmirrorId);
			mirrors.addFilter("current_role", "Master");
			try {
			    ResponseJSON resp = mirrors.getList();
			    JSONSerializable data = resp.getData();
			    res.addData(data);
			} catch (RESTfulWebException e) {
			    if (log.isDebugEnabled()) {
			        log.debug("fail to get mirrors:" + e.getResponse().getEntity());
			    }
			    // Only a not-found response is tolerated and marks the system unavailable; any
			    // other failure aborts building the whole resource.
			    if (e.getStatusCode() != Response.Status.NOT_FOUND.getStatusCode()) {
			    	throw e;
			    }
			    
			    res.notAvailable.add(sysAddress);
			} 
		}
		
		return res;
	}

	private void addData(JSONSerializable data) {
		threeWay.add(data);
		
	}

	@Override
	protected String customSerialization() {
		StringBuffer sb = new StringBuffer();
		sb.append(MIRRORS_LABEL);
		// Each stored entry is cast to a list resource and written as a list followed by a comma;
		// the last comma is removed only when something was written, so no lists yield
		// "source_mirrors":[].
		for (JSONSerializable mirrors : threeWay) {
			AbstractResourceList<?> ar = (AbstractResourceList<?>) mirrors;
			sb.append(ar.toJSONAsList());
			sb.append(",");
		}
		if (!threeWay.isEmpty())
			sb.deleteCharAt(sb.length()-1);  // remove last comma
		sb.append("]");
		return sb.toString();		
	}



}
