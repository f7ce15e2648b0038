/*
 * Base for ebay REST resources: it forwards construction to the shared Resource base and supplies
 * the root path that begins every "ref" link.
 */
package com.obtaren.msms.rest.ebay.resources;

import com.obtaren.core.common.util.IMsmsParameterValue;
import com.obtaren.msms.consolidated.infras.ConsolidatedObject;
import com.obtaren.msms.rest.common.resources.Resource;
import com.obtaren.msms.rest.ebay.WebAPI_ebay;

import java.util.Map;

import javax.ws.rs.Path;

/**
 *
 * Name: Resource_ebay
 * Description: MSMS REST Ebay resource - single data element
 * 
 *
 *
 */
public abstract class Resource_ebay extends Resource {

	public Resource_ebay(String system,ConsolidatedObject msmsObject){
		super(system,msmsObject);
	}
	
	public Resource_ebay(){
		
	}
	
	public Resource_ebay(Map<String, ? extends IMsmsParameterValue> map) {
		super(map);
	}

	@Override
	public String getRootPath(){
		// The root path is taken from the Path annotation on WebAPI_ebay, so changing that
		// annotation moves every link.
		Path path = WebAPI_ebay.class.getAnnotation(Path.class);
		return path.value();		
	}	
}
