/*
 * Records calls as lines of text in a file and can later replay them against a server. recordCall
 * writes each call as its method name, its parameter type names and its argument values, separated
 * by semicolons; startTransaction and endTransaction write marker lines that start with a plus
 * sign. main reads the same file back and skips the markers. For each remaining line it rebuilds
 * the parameter types and values, finds the method of that name on an MsmsProxy by reflection and
 * invokes it, then calls stopMonitorAndClear. The writing methods share one writer and are
 * synchronized, so lines from different threads do not interleave.
 */
package com.obtaren.msms;

import com.obtaren.core.MsmsException;
import com.obtaren.core.common.MSMSConf;
import com.obtaren.msms.db.DbObjectTypeEnum;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class MishmashCallsRecorder {
	private static final Logger log = Logger.getLogger(MishmashCallsRecorder.class);
	
	private static final String TRANSACTION_INDICATOR = "+";
	private static final String ARRAY_POSTFIX = "...";
	private static final String ARRAY_INDICATOR = "[L";
	private static final String PARAMS_END_INDICATOR = "]";
	private static final String PARAMS_START_INDICATOR = "[";
	private static final String DELIMITER = ";";
	
	/**
	 * Recording and replay both use this configured path. The constructor opens it with
	 * FileWriter, which starts the file over, so each new recorder discards earlier records.
	 */
	private static final String RECORDS_FILE_NAME = MSMSConf.getConf().getProperty("calls_recorder.records_file", "c:\\MsmsCallsRecords.txt");

	/**
	 * The server the recorded calls go to, and the user that makes them (settings; the address
	 * is "host" or "host:port" of the server's RMI registry).
	 */
	private static final String SERVER_ADDRESS = MSMSConf.getConf().getProperty("calls_recorder.server_address", "localhost");
	private static final String USER = MSMSConf.getConf().getProperty("calls_recorder.user", "admin");
	private static final String PASSWORD = MSMSConf.getConf().getProperty("calls_recorder.password", "");
	/**
	 * This writer is opened once in the constructor and used until closeRecorder. recordCall
	 * flushes after every line, but transaction markers stay buffered until the next recorded call
	 * or the close.
	 */
	private BufferedWriter writer;
	public MishmashCallsRecorder() throws IOException {
		writer = new BufferedWriter(new FileWriter(RECORDS_FILE_NAME));
	}
	
	public synchronized void startTransaction() {
		try{
			writer.write(TRANSACTION_INDICATOR);
			writer.write(" Transaction starts. ");
			writer.write(TRANSACTION_INDICATOR);
			writer.write("\n");
		}catch (Exception e) {
			log.error("CallsRecorder exception while recording transaction.",e);
		}
	}
	
	public synchronized void endTransaction() {
		try{
			writer.write(TRANSACTION_INDICATOR);
			writer.write(" Transaction ends. ");
			writer.write(TRANSACTION_INDICATOR);
			writer.write("\n");
		}catch (Exception e) {
			log.error("CallsRecorder exception while recording transaction.",e);
		}
	}
	
	public synchronized void recordCall(Method m, Object... params) {
		try {
			// For a call m(String, String) with "a" and "b", the line written is
			// m;[java.lang.String,java.lang.String];[a, b].
			writer.write(m.getName());
			writer.write(DELIMITER);
			writer.write(PARAMS_START_INDICATOR);
			Class<?>[] parameterTypes = m.getParameterTypes();
			for (int i = 0; i < parameterTypes.length; i++) {
				String name = parameterTypes[i].getName();
				//an object array class name looks like [Ljava.lang.String;
				if (name.startsWith(ARRAY_INDICATOR))
				{
					// Cutting the first two characters and the last one from "[Ljava.lang.String;"
					// leaves "java.lang.String", and "..." is appended. Dropping the trailing
					// semicolon matters because the semicolon is the field delimiter on replay.
					// Primitive arrays such as "[I" do not start with "[L" and are written as they
					// are.
					name = name.substring(2,name.length() - 1);
					name = name.concat(ARRAY_POSTFIX);
				}
				writer.write(name);
				if (i != parameterTypes.length - 1)
					writer.write(",");
			}
			writer.write(PARAMS_END_INDICATOR);
			writer.write(DELIMITER);
			// List.toString writes each argument's own toString, separated by ", " and enclosed in
			// brackets; replay later splits this text on commas.
			writer.write(Arrays.asList(params).toString());
			writer.write("\n");
			writer.flush();
		} catch (IOException e) {
			log.error("CallsRecorder exception while recording method " + m.getName() + 
						" and params " + m.getParameterTypes(),e);
		}
	}
	
	public void closeRecorder() {
		try {
			// Closing also flushes anything still buffered, such as a trailing transaction marker.
			writer.close();
		} catch (IOException e) {
			log.error("CallsRecorder exception closing writer.",e);
		}
	}
	
	public static void configureLogger() {
		// The log4j settings are loaded from the classpath root, and the URL found, or null, is
		// printed to standard error before configuring.
		URL url = MishmashRmiServer.class.getResource("/mishmash_log4j.properties");
		System.err.println(url);
		PropertyConfigurator.configure(url); 
	}
	
	public static void main2(String[] args) {
		configureLogger();
		// Makes one fixed call through a proxy built from the same server settings, passing true
		// as the fourth argument where main passes false.
		MsmsProxy proxy = new MsmsProxy(USER, PASSWORD, SERVER_ADDRESS, true, null);
		try {
			proxy.addMachineByAddress("XEST01", "Gen3P1-01b");
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (MsmsException e) {
			e.printStackTrace();
		}
	}
	
	public static void main(String[] args) {
		configureLogger();
		BufferedReader read;
		try {
			read = new BufferedReader(new FileReader(RECORDS_FILE_NAME));
		} catch (FileNotFoundException e) {
			log.error("CallsRecorder couldn't find records file.",e);
			return;
		}
		
		MsmsProxy proxy = new MsmsProxy(USER, PASSWORD, SERVER_ADDRESS, false, null);
		try {
			String line; 
			int i = 1;
			while ((line = read.readLine())!= null) {
				System.out.println("Processing line " + i++);
				// Transaction markers carry no call, so replay skips them and ignores the
				// grouping.
				if (line.startsWith(TRANSACTION_INDICATOR))
				{
					continue;
				}
				// For m;[java.lang.String,java.lang.String];[a, b] this yields the name, the type
				// list and the value list at indexes 0, 1 and 2. A failure on one line is logged,
				// and replay moves on to the next line.
				String[] split = line.split(DELIMITER);
				try {
					Class[] paramTypes = getParamsFromString(split[1],split[2]);
					Object[] paramValues = getParamsValuesFromString(split[2],paramTypes);
					// getMethod finds only a public method on the proxy's class with exactly these
					// parameter types.
					Method method = proxy.getClass().getMethod(split[0], paramTypes);
					method.invoke(proxy, paramValues);
				} catch (Exception e) {
					log.error("CallsRecorder exception while making call " + line, e);
				}
			}
			// This runs once after the last line, and only if reading did not throw.
			proxy.stopMonitorAndClear();
		} catch (IOException e) {
			log.error("CallsRecorder exception while reading a line.",e);
		}
	}
	
	private static Class[] getParamsFromString(String paramTypesString, String paramValuesString) throws ClassNotFoundException
	{
		// Strips the surrounding brackets and splits on commas; "[]" yields no types.
		String substring = paramTypesString.substring(1,paramTypesString.length() - 1);
		String[] paramsTypes = substring.isEmpty() ? new String[0] : substring.split(",");
		Class[] paramClasses = new Class[paramsTypes.length];
		for (int i = 0; i < paramClasses.length; i++)
		{
			if (paramsTypes[i].endsWith(ARRAY_POSTFIX))
			{
				paramsTypes[i] = paramsTypes[i].substring(0,paramsTypes[i].length() - ARRAY_POSTFIX.length());
				// The array gets the values not taken by the other parameters: types (String,
				// String...) with values [a, b, c] give 3 - 2 + 1 = 2. Only the array's class is
				// kept, and that class is the same whatever the size.
				int arraySize = paramValuesString.split(",").length - paramsTypes.length + 1; 
				paramClasses[i] = Array.newInstance(Class.forName(paramsTypes[i]), arraySize).getClass();
			}
			else
				paramClasses[i] = Class.forName(paramsTypes[i]);
		}
		return paramClasses;
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object[] getParamsValuesFromString(String paramValuesString, Class[] paramTypes) 
			throws ClassNotFoundException, InstantiationException, IllegalAccessException
	{
		String substring = paramValuesString.substring(1,paramValuesString.length() - 1);
		// For "[a, b]" this yields "a" and " b", and each is trimmed before use.
		String[] paramValues = substring.split(",");
		Object[] paramValuesInstances = new Object[paramTypes.length];
		for (int i =0 ; i < paramValuesInstances.length; i++) {
			
			Class currType = paramTypes[i];
			String currValue = paramValues[i].trim();
			if (currType.isArray())
			{
				// The size uses the same count as in getParamsFromString. Elements are read from
				// index i onward, which lines up with the values only when the array is the last
				// parameter.
				int arrSize = paramValues.length - paramTypes.length + 1;
				Object array = Array.newInstance(currType.getComponentType(), arrSize);
				for (int j=0; j < arrSize; j++)
				{
					currValue = paramValues[i + j].trim();
					Array.set(array, j, getValueInstance(currValue,currType.getComponentType()));
				}
				paramValuesInstances[i] = array;
			}
			else
			{
				paramValuesInstances[i] = getValueInstance(currValue,currType);
			}
			
		}
		return paramValuesInstances;
		
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static Object getValueInstance(String currValue, Class currType)
	{
		Object paramValueInstance = null;
		// The text "null", which List.toString writes for a null argument, becomes null. Any type
		// other than String, Map and DbObjectTypeEnum also yields null.
		if (!currValue.equals("null"))
		{
			if (String.class.equals(currType))
				paramValueInstance = new String(currValue);
			else if (Map.class.equals(currType))
			{
				Map<String,String> map= new HashMap<String,String>();
				// Parses text such as "{k=v, k2=v2}": the braces are dropped, pairs are split on
				// commas, and each trimmed pair is split on "=" into key and value strings.
				String[] pairs = currValue.substring(1, currValue.length() - 1).split(",");
				for (int j =0 ; j < pairs.length; j++)
				{
					String[] keyVal = pairs[j].trim().split("=");
					map.put(keyVal[0], keyVal[1]);
				}
				paramValueInstance = map;
			}
			else if (DbObjectTypeEnum.class.equals(currType))
				paramValueInstance = DbObjectTypeEnum.getObjectType(currValue);
		}
		
		return paramValueInstance;
	}

}
