package com.obtaren.msms.auth;

import com.obtaren.msms.auth.AuthData.AUTH_STATUS;

/**
 * Interface for SystemGetCategoryTask to report its data back to the AuthenticatorData.
 *
 */
interface ICategoryTaskHandler {
	/**
	 * Called when the category call is done - sent the data back to the handler.
	 * @param systemId system that used to get the category.
	 */
	void doneGetCategory(String taskId, String systemId, AUTH_STATUS status, String category, String group); 
}
