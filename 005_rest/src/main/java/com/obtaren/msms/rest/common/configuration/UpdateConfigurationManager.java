/*
 * Collects action configuration entries into one ActionDescriptor per action name, plus an
 * optional factory class shared by all of them. processUpdateEntry dispatches on how many
 * dot-separated parts a key has. Four parts set a validator, resolve mapping or converter, keyed
 * by the fourth part. Three parts set mandatory, optional or exclusive parameters or the method.
 * Two parts name the factory. configurationLoadingFinished must follow the last entry so that each
 * descriptor gets the factory and completes its own setup before getActionDescriptor serves
 * lookups.
 */
package com.obtaren.msms.rest.common.configuration;

import java.util.Collection;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class UpdateConfigurationManager {
	private static final Logger log = Logger.getLogger(UpdateConfigurationManager.class);
	
	private static final String KW_OPTIONAL = "optional_params";
	private static final String KW_MANDATORY = "mandatory_params";
	private static final String KW_FACTORY = "factory";
	private static final String KW_METHOD = "method";
	private static final String KW_VALIDATOR = "validate";
	private static final String KW_RESOLVE = "resolve";
	private static final String KW_CONVERT  = "convert";
	private static final String KW_EXCLUSIVE = "exclusive_params";

	
	
	private Class<?> factory = null;
	/**
	 * Maps the second key part (the action name) to its descriptor.
	 */
	private HashMap<String, ActionDescriptor> actionConfigurations = null;

	public UpdateConfigurationManager(){
		actionConfigurations = new HashMap<String, ActionDescriptor>(5);
	} //public UpdateConfigurationManager()

	
	/**
	 * For example, action.create.validate.name has four parts, action.create.method has three and
	 * action.factory has two; any other shape or unknown keyword throws IllegalArgumentException.
	 */
	void processUpdateEntry(String key, String value){
		ActionDescriptor descriptor = null;
		String actionName = null;
		
		String [] tokens = key.split("\\.");
		actionName = tokens[1];
		
		if(tokens.length == 4){
			descriptor = getDescriptorForName(actionName);
			
			if(KW_VALIDATOR.compareTo(tokens[2]) == 0 ){
			    descriptor.processValidator(tokens[3], value);
				return;
			} else if(KW_RESOLVE.compareTo(tokens[2]) == 0){
				descriptor.processResolvingMapping(tokens[3], value);
				return;
			} else if(KW_CONVERT.compareTo(tokens[2]) == 0){
				descriptor.processCoverter(tokens[3], value);
				return;
			} 
			
			log.error("Unknown peroperty: " + key);
			throw new IllegalArgumentException("Unknown peroperty: " + key);
		}

		
		if(tokens.length == 3){
			descriptor = getDescriptorForName(actionName);
			
			if(KW_MANDATORY.compareTo(tokens[2]) == 0){
			    descriptor.processMandatoryParams(value);
				return;
			} else if(KW_OPTIONAL.compareTo(tokens[2]) == 0){
				descriptor.processOptionalParams(value);
				return;
			} else if (KW_METHOD.compareTo(tokens[2]) == 0){
				descriptor.processMethod(value);
				return;
			} else if (KW_EXCLUSIVE.compareTo(tokens[2]) == 0){
				descriptor.processExclusiveGroup(value);
				return;
			}
			
			log.error("Unknown property: " + key);
			throw new IllegalArgumentException("Unknown property: " + key);
		}

		if(tokens.length == 2){
			if(KW_FACTORY.compareTo(tokens[1]) == 0){
				// Only one factory may be declared; a second declaration throws
				// IllegalConfigurationException instead of replacing the first.
				if(factory != null) {
					log.error("Duplication of class name definition");
					throw new IllegalConfigurationException("Duplication of class name definition");
				}
				
				factory = processClassName(value);
			
				return;
			}
			
			log.error("Unknown peroperty: " + key);
			throw new IllegalArgumentException("Unknown peroperty: " + key);
		}
		
		log.error("Unknown peroperty: " + key);
		throw new IllegalArgumentException("Unknown peroperty: " + key);
	}

	

	// returns the descriptor of the action, creating it on first use
	private ActionDescriptor getDescriptorForName(String actionName){
		ActionDescriptor descriptor = actionConfigurations.get(actionName);
		if(descriptor == null){
			descriptor = new ActionDescriptor();
			descriptor.setActionName(actionName);
			actionConfigurations.put(actionName, descriptor);
		}
		
		return descriptor;
	}

	
	/**
	 * Class.forName loads and initializes the class, so a missing class fails at load time rather
	 * than at first use.
	 */
	private Class<?> processClassName(String className){
		Class<?> clazz = null;
		try {
			clazz = Class.forName(className);
			return clazz;
		} catch (ClassNotFoundException e) {
			log.error("Factory class not found: " + className);
			throw new IllegalConfigurationException("Factory class not found: " + className);
		}
	}
	
	
	/**
	 * setFactory runs before each descriptor finishes, so the descriptor can use it; the factory
	 * is null when no action.factory key was given.
	 */
	void configurationLoadingFinished(){
		if(actionConfigurations == null) return;

		Collection<ActionDescriptor> descriptors = actionConfigurations.values();

		for(ActionDescriptor entry:descriptors){
			entry.setFactory(factory);
			entry.configurationLoadingFinished();
		}
	}

	public ActionDescriptor getActionDescriptor(String actionName){
		return actionConfigurations.get(actionName);
	}
	
}
