/*
 * Base for containers that save themselves as a single text file. The constructor creates a file
 * resource for the given file name. dumpToPersistent runs preDump, marks the dump as not yet
 * successful and writes the subclass's encode() text through that resource. The caller opens the
 * resource with startDump before dumping and closes it with endDump afterwards, then calls
 * setDumpCompleted to restore the flag and record the time.
 */
package com.obtaren.msms.persistency;

import java.io.IOException;

public abstract class AbstractFilePersistentContainer implements IPersistentContainer {

	protected IPersistentResource formatter;
	protected boolean isLastDumpReportedSuccess;
	protected long lastDumpTime;
	private String containerName;

	
	public AbstractFilePersistentContainer(String filename,String containerName) {
		isLastDumpReportedSuccess = true;
		lastDumpTime = 0;

		formatter = 
			PersistentManager.createFormatter(PersistentManager.FormatterEnum.FILE);
		formatter.setPersistentIdentifier(filename);
		this.containerName = containerName;
	}

	@Override
	public void dumpToPersistent() throws IOException {
		preDump();
		// Cleared before writing, so if encode or addContent throws, the flag stays false until
		// setDumpCompleted runs, and shouldBackupCurrent then returns false too.
		isLastDumpReportedSuccess = false;
		formatter.addContent(encode());
	}

	@Override
	public void initializeFromPersistent() {
		
	}

	@Override
	public boolean isLastDumpSuccessful() {
		return isLastDumpReportedSuccess;
	}

	@Override
	public IPersistentResource getFormatter() {
		return formatter;
	}

	@Override
	public void setDumpCompleted() {
		this.isLastDumpReportedSuccess = true;
		lastDumpTime = System.currentTimeMillis();
	}

	
	@Override
	public String getName() {
		return containerName;
	}
	
	@Override
	public boolean shouldBackupCurrent() {
		return isLastDumpSuccessful();
	}
	

	
	protected abstract String encode();
	
	protected void preDump() {
		
	}
	
}
