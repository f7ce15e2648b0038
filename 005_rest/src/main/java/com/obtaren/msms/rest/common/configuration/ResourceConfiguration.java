/*
 * Loads a properties resource or file and routes each key by prefix into a separate store. map.
 * entries become serialization properties, converter. entries become converters built by
 * ConvertersFactory, and action. entries go to an UpdateConfigurationManager. @lists and @custom
 * define the list and custom property sets. query. entries are parsed into per-query settings, and
 * every key no earlier branch matched is kept as a generic property. The getters then answer
 * lookups and fall back to null, false or the shared JSON escape converter when a store was never
 * created.
 */
package com.obtaren.msms.rest.common.configuration;

import com.obtaren.msms.rest.common.configuration.converters.ConvertersFactory;
import com.obtaren.msms.rest.common.configuration.converters.IStringConverter;
import com.obtaren.msms.rest.common.configuration.converters.IllegalFormatException;
import com.obtaren.msms.rest.common.configuration.converters.JSONEscFormater;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;

public class ResourceConfiguration {

	/**
	 * Maps the part of a map. key after the prefix to its value; null when no map. key was loaded.
	 */
	private Properties properties;
	private ListTypePropertiesHolder lists;
	private HashMap<String, IStringConverter> converters;
	private Properties generic;
	/**
	 * Built on the first call to getSerializationProperties and then reused, so every caller gets
	 * the same list object.
	 */
	private ArrayList<String> serializationProperties;
	private Set<String> custom = null;
	private UpdateConfigurationManager updateConfigurator = null;
	private HashMap<String, QueryParamsConfiguration> queryConfig = null;
	
	private static final Logger log = Logger.getLogger(ResourceConfiguration.class);
	/**
	 * Shared fallback handed out for any property without its own converter.
	 */
	private static JSONEscFormater defaultConverter = new JSONEscFormater();

	
	public String getElementName(String propName){
		return  lists.getNameForElement(propName);
	}
	
	public boolean isList(String propName){
		if(lists == null) return false;
		
		return lists.isList(propName);
	}
	
	public String getGenericProperty(String propName){
		if(generic == null) return null;
		
		return generic.getProperty(propName);
	}
	
	public String getSerializationProperty(String propName){
		return properties.getProperty(propName);
	}
	
	/**
	 * Synchronized so concurrent first calls build the cached key list only once.
	 */
	public synchronized List<String> getSerializationProperties(){
		if(serializationProperties == null){
			serializationProperties = new ArrayList<String>();
			if(properties != null){
				for(Object key:properties.keySet()){
					serializationProperties.add(key.toString());
				}
			}
		}
		
		return serializationProperties;
	}

	/**
	 * The fallback covers both cases: no converter. keys at all, and no converter for this name.
	 */
	public IStringConverter getConverter(String propName){
		if(converters == null) return defaultConverter;
		
		IStringConverter converter = converters.get(propName);
		if(converter == null) return defaultConverter;
		
		return converter;
	}
	
	public boolean isCustom(String propertyName){
		if(custom == null) return false;
		
		return custom.contains(propertyName);
	}
	
	/**
	 * Reverse lookup over the map. entries: with map.id=Identifier, Identifier resolves to id.
	 * Properties iteration order is unspecified, so if two keys share a display name, which key is
	 * returned is not fixed.
	 */
	public String getPropertyByDispName(String displayName){
		for (Map.Entry<Object, Object> entry : properties.entrySet()) {
			String key = entry.getValue().toString();
			if (key.compareTo(displayName) == 0) {
				return entry.getKey().toString();
			}
		}

		return null;
	}
	
	public ActionDescriptor getActionDescriptor(String actionName){
		if(updateConfigurator == null) return null;
		
		ActionDescriptor descriptor = updateConfigurator.getActionDescriptor(actionName);
		if(descriptor == null) return null;
		
		return descriptor;
	}
	
	/**
	 * Null when no query. key was loaded, when this query has no entry, or when its validParams
	 * was never set.
	 */
	public String[] getValidParameters(String requestName) {
		if(queryConfig == null) return null;
		
		QueryParamsConfiguration conf = queryConfig.get(requestName);
		if(conf == null) return null;
		
		return conf.getValidParams();
	}		
	
	public ResourceConfiguration(String resourceName) throws Exception {
		Properties props = new Properties();
		InputStream ins = getClass().getResourceAsStream(resourceName);
		props.load(ins);
		ins.close();
		init(props);
	}
	
	public ResourceConfiguration(File file) throws Exception{
		Properties props = new Properties();
		FileInputStream ins = new FileInputStream(file);
		props.load(ins);
		ins.close();
		init(props);
	}

	/**
	 * Prefixes are cut off by length, so map.title is stored under title and converter.date under
	 * date.
	 */
	private final static int MAP_PREFIX_LEN = "map.".length();
	private final static String MAP_PREFIX = "map.";
	private final static String CONVERTER_PREFIX = "converter.";
	private final static int CONVERTER_PREFIX_LEN = "converter.".length();
	private final static String LIST_TYPE_PROPERTY = "@lists";
	private final static String CUSTOM_TYPE_PROPERTY = "@custom";
	private final static String ACTION_PREFIX = "action.";
	private final static String QUERY_PREFIX = "query.";
	
	/**
	 * Each key is handled by the first branch that matches it. Properties gives keys in no fixed
	 * order, so action entries are only finalized after the loop.
	 */
	private void init(Properties props) throws IllegalFormatException{
		for(Object key: props.keySet()){
			String keyStr = key.toString();
			if(keyStr.startsWith(MAP_PREFIX)){
				String name = keyStr.substring(MAP_PREFIX_LEN);
				// A bare map. key leaves an empty name and is rejected.
				if(name.length() == 0){
					log.error("Illegal property name length: 0");
					throw new IllegalArgumentException("illegal property name");
				}
				
				if(properties == null) properties = new Properties();
				
				properties.put(name, props.get(keyStr));
				
			} else if(keyStr.startsWith(CONVERTER_PREFIX)){
				String name = keyStr.substring(CONVERTER_PREFIX_LEN);
				if(name.length() == 0){
					log.error("Illegal property name length: 0");
					throw new IllegalArgumentException("illegal property name");
				}
				
				// The value names the converter to build; it is stored under the stripped name so
				// getConverter(name) finds it.
				IStringConverter converter = ConvertersFactory.getConverter(props.getProperty(keyStr));
				if(converter != null && converters == null)converters = new HashMap<String, IStringConverter>();
				
				converters.put(name, converter);
			} else if(keyStr.startsWith(ACTION_PREFIX)){
				// The manager is created with the first action. key and receives every full key
				// with its value.
				if(updateConfigurator == null) updateConfigurator = new UpdateConfigurationManager();
				updateConfigurator.processUpdateEntry(keyStr, props.getProperty(keyStr));
			} else if(keyStr.equals(LIST_TYPE_PROPERTY)){
				if(lists != null){
					log.error("Duplicated definition of @List property");
					throw new IllegalFormatException("duplicated property definition: @List");
				}
				
				// The holder parses the whole value and throws IllegalFormatException on empty
				// keys, a:b:c entries or repeated keys.
				lists = new ListTypePropertiesHolder(props.getProperty(LIST_TYPE_PROPERTY));
			} else if(keyStr.equals(CUSTOM_TYPE_PROPERTY)) {
				if(custom != null){
					log.error("Duplicated definition of @custom property");
					throw new IllegalFormatException("duplicated property definition: " + CUSTOM_TYPE_PROPERTY);
				}
				
				// The set is created before the blank check, so a blank @custom still yields an
				// empty set and isCustom returns false; a value of " a , b" gives {a, b}.
				custom = new HashSet<String>();
				String customAsString = props.getProperty(CUSTOM_TYPE_PROPERTY);
				
				if(customAsString.trim().length() == 0) continue;
				
				String[] tokens = customAsString.split(",");
				for(int i = 0; i < tokens.length; i++){
					custom.add(tokens[i].trim());
				}
			} else {
				if(keyStr.startsWith(QUERY_PREFIX)){
					// The split is on a literal dot and needs exactly three parts:
					// query.search.validParams gives query search and setting validParams, while
					// query.a.b.c fails.
					String[] tokens = keyStr.split("\\.");

					if(tokens.length != 3) {
						log.error("Illegal format of query propery: " + keyStr);
						throw new IllegalFormatException("Illegal format of query propery: " + keyStr);
					}
					
					String queryName = tokens[1].trim();
					String confParamName = tokens[2].trim();
					String value = props.getProperty(keyStr).trim();
					
					if(queryName.isEmpty() || confParamName.isEmpty()) {
						log.error("Illegal format of query propery: " + keyStr);
						throw new IllegalFormatException("Illegal format of query propery: " + keyStr);
					}
					
					if(value.isEmpty()) {
						log.error("Illegal value (empty) of query propery: " + keyStr);
						throw new IllegalFormatException("Illegal value (empty) of query propery: " + keyStr);
					}
					
					QueryParamsConfiguration queryConf = null;
					// The per-query entry is created on the first key for that query and reused by
					// later keys for it.
					if(queryConfig == null) {
						queryConfig = new HashMap<String, QueryParamsConfiguration>();
						queryConf = new QueryParamsConfiguration();
						queryConfig.put(queryName, queryConf);
					} else {
						queryConf = queryConfig.get(queryName);
						if(queryConf == null) {
							queryConf = new QueryParamsConfiguration();
							queryConfig.put(queryName, queryConf);
						}
					}
					
					try {
						queryConf.processParam(confParamName, value);
					} catch(IllegalFormatException e) {
						// The key is logged before rethrowing because the inner message names only
						// the setting, not the property.
						log.error("Error processing " + keyStr + ". " + e.getMessage());
						throw e;
					}
				}
				
				// query entries are also kept as generic properties
				if(generic == null) generic = new Properties();
				generic.put(keyStr, props.getProperty(keyStr));
			}
		}
		
		// Runs once after all keys are read, so a factory declared after its actions still reaches
		// every descriptor.
		if(updateConfigurator != null){
			updateConfigurator.configurationLoadingFinished();
		}
	}
}
