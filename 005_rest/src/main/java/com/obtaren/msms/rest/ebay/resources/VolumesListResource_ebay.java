/*
 * Lists volumes on one machine: each constructor lets the base check the address, then prepares a
 * VOLUME request, unfiltered or filtered by name, and addItem wraps each returned object as a
 * VolumeResource_ebay.
 */
package com.obtaren.msms.rest.ebay.resources;

import com.obtaren.msms.consolidated.infras.CommonTypes;
import com.obtaren.msms.consolidated.infras.ConsolidatedObject;
import com.obtaren.msms.interfaces.IUserAuthData;
import com.obtaren.msms.rest.common.configuration.ConfigurationManager;
import com.obtaren.msms.rest.common.configuration.ResourceConfiguration;

/**
 *
 * Name: VolumesListResource_ebay
 * Description: Volume list container
 * 
 *
 */
public class VolumesListResource_ebay  extends ResourceList_ebay<VolumeResource_ebay>{

	public VolumesListResource_ebay(IUserAuthData authData, String machineAddress) {
		super(authData,machineAddress);
		createRequest(CommonTypes.CONSOLIDATED_OBJECT_TYPE.VOLUME);		
	}
	
	public VolumesListResource_ebay(IUserAuthData authData, String machineAddress, String volumeName) {
		super(authData,machineAddress);
		// The name filter uses string equality, so getSingleElement yields the matching volume or
		// HTTP 404.
		createRequest(CommonTypes.CONSOLIDATED_OBJECT_TYPE.VOLUME,"name",volumeName);		
	}

	@Override
	protected ResourceConfiguration getSerializationConfig() {
		return ConfigurationManager.getConfiguration(VolumeResource_ebay.class.getSimpleName());
	}

	@Override
	protected void addItem(ConsolidatedObject result) {
		// machineAddress serves as the system segment in each volume's links.
		items.add(new VolumeResource_ebay(machineAddress,result));		
	}		
}
