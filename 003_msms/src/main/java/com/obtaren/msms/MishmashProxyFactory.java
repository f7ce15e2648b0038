/*
 * Builds client-side handles by constructing an MsmsProxy from a username, password and server
 * address, with an extra int thp on some overloads. The createSystemsManagementProxy methods wrap
 * that proxy in a RetryMsmsProxyDecorator and return it as IResilientSystemsManagement; one of
 * them first checks an access code and yields null when that check fails. The administration and
 * compatibility methods return the bare MsmsProxy typed as IMsmsAdministration.
 */
package com.obtaren.msms;

public class MishmashProxyFactory {

	public static IResilientSystemsManagement createSystemsManagementProxy(String username, String password, String msmsAddress){

		MsmsProxy msmsProxy = new MsmsProxy(username, password, msmsAddress);
		// The one proxy fills three constructor slots, so it must satisfy each type those slots
		// take, and all three roles act on the same object.
		return new RetryMsmsProxyDecorator(msmsProxy, msmsProxy, msmsProxy, msmsAddress);

	}
	
	public static IResilientSystemsManagement createSystemsManagementProxy(String username, String password, String msmsAddress, String access_code, int thp){

		MsmsProxy msmsProxy = new MsmsProxy(username, password, msmsAddress, thp);
		try {
			// The proxy is built outside the try, so constructor failures propagate to the caller;
			// a false result is turned into an Exception so it joins the catch path below.
			boolean authRes = msmsProxy.authenticateManagerAccessCode(access_code);
			if(!authRes){
				throw new Exception();
			}
			
			return new RetryMsmsProxyDecorator(msmsProxy, msmsProxy, msmsProxy, msmsAddress);
		}
		catch (Exception e) {
			// Any Exception from authentication or from building the decorator ends here with its
			// detail dropped, so callers must check the result for null.
			return null;
		}
	}
	
	public static IResilientSystemsManagement createSystemsManagementProxy(String username, String password, String msmsAddress, int thp){

		MsmsProxy msmsProxy = new MsmsProxy(username, password, msmsAddress, thp);
		return new RetryMsmsProxyDecorator(msmsProxy, msmsProxy, msmsProxy, msmsAddress);

	}
	
	public static IMsmsAdministration createMishmashAdministrationProxy(String username, String password, String msmsAddress){

		IMsmsAdministration msmsAdministration = new MsmsProxy(username, password, msmsAddress);
		return msmsAdministration;
	}
	
	public static IMsmsAdministration createMishmashAdministrationProxy(String username, String password, String msmsAddress, int thp){

		IMsmsAdministration msmsAdministration = new MsmsProxy(username, password, msmsAddress, thp);
		return msmsAdministration;
	}
	
	
	public static IMsmsAdministration createMishmashCompatibilityProxy(String username, String password, String msmsAddress){

		IMsmsAdministration msmsProxy = new MsmsProxy(username, password, msmsAddress);
		return msmsProxy;
	}
	
	public static IMsmsAdministration createMishmashCompatibilityProxy(String username, String password, String msmsAddress, int thp){

		IMsmsAdministration msmsAdministration = new MsmsProxy(username, password, msmsAddress, thp);
		return msmsAdministration;
	}
	
	
	
}
