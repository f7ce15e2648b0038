/*
 * Contract for one unit of state the manager saves: it reports when it needs a dump, supplies its
 * resource, writes itself and tracks whether its last dump succeeded.
 */
package com.obtaren.msms.persistency;

import java.io.IOException;

public interface IPersistentContainer {
	public void dumpToPersistent() throws IOException;
	public void initializeFromPersistent();
	public long getNextTimeToDump();
	public boolean isLastDumpSuccessful();
	public IPersistentResource getFormatter();
	public void setDumpCompleted();
	public String getName();
	public boolean shouldBackupCurrent();
}
