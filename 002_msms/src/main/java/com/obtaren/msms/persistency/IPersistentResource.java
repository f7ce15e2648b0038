/*
 * Storage behind a container: setPersistentIdentifier comes first, then startDump, addContent
 * calls and endDump write it, and getContent and backupCurrent read or copy the current or backup
 * copy.
 */
package com.obtaren.msms.persistency;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public interface IPersistentResource {
	void setPersistentIdentifier(String identifer);

	void startDump() throws IOException;

	void endDump() throws IOException;

	void addContent(String content) throws IOException;
	
	InputStream getContent(boolean fromBackup) throws FileNotFoundException;

	void backupCurrent() throws IOException;

	String getResourceName(boolean fromBackup);
}
