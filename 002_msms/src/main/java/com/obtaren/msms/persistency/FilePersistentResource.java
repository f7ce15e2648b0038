/*
 * Writes, reads and backs up one text file whose path getResourceName builds from the server home,
 * the data directory and the identifier. A dump is startDump, which opens a buffered writer and
 * overwrites the file, then addContent calls, then endDump, which flushes and closes.
 * backupCurrent copies the current file byte for byte to the same path with ".backup" appended.
 */
package com.obtaren.msms.persistency;

import com.obtaren.core.common.MSMSConf;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;

import org.apache.log4j.Logger;

public class FilePersistentResource implements IPersistentResource {
	private Logger log =
		Logger.getLogger(FilePersistentResource.class);

	private String filePath;
	private Writer writer;
	
	
	
	@Override
	public void setPersistentIdentifier(String identifer) {
		this.filePath = identifer;
	}
	
	@Override
	public void startDump() throws IOException {
		writer = new BufferedWriter(new FileWriter(getResourceName(false)));
	}
	
	@Override
	public void endDump() throws IOException {
		// The manager calls endDump in a finally block even when startDump failed, so a writer
		// that was never opened is skipped here.
		if(writer==null){
			return;
		}
		writer.close();
	}

	@Override
	public void addContent(String content) throws IOException {
		writer.append(content);
	}
	
	@Override
	public void backupCurrent() throws IOException {
		InputStream fin=null;
		FileOutputStream fout=null;
		try {
			fin = getContent(false);
			File backupFile = new File(getBackupFileFullPath());
			// Delete fails when no backup exists yet, and that is only logged; a failed
			// createNewFile is also only logged before the copy is tried.
			if (!backupFile.delete())
				log.info("Failed to delete backup file");
			if (!backupFile.createNewFile())
				log.error("Failed to open backup file");
			fout = new FileOutputStream(backupFile);
			byte[] buffer = new byte[4096];
			int bytesRead;
			while ((bytesRead = fin.read(buffer)) != -1) {
				fout.write(buffer, 0, bytesRead);
			}
		} catch (FileNotFoundException e) {
			// A FileNotFoundException, for example when no current file exists yet, ends the
			// backup with only an info log; both streams are still closed in finally.
			log.info(this.filePath + " was not found - would not be backed up");
			return;
		} catch (Exception e) {
			log.error("Failed to backup persistent systems file: "
					+ e.getMessage());
		} finally {
			if (fin != null)
				fin.close();
			if (fout != null)
				fout.close();
		}
		
	}
	
	@Override
	public InputStream getContent(boolean fromBackup) throws FileNotFoundException {
		String sourceFilePath = getResourceName(fromBackup);
		return new FileInputStream(sourceFilePath);
	}

	@Override
	public String getResourceName(boolean fromBackup) {
		// With no server home, the path is just the identifier, relative to the working directory;
		// for example, home /srv and identifier workspaces.data give /srv/data/workspaces.data, or
		// /srv/data/workspaces.data.backup from the backup.
		String sourceFilePath = "";
		
		String msmsHome = MSMSConf.getMsmsServerHome();
		if (msmsHome!=null){
			sourceFilePath = msmsHome + System.getProperty("file.separator") + PersistentManager.MSMS_PERSISTENT_DIR +  System.getProperty("file.separator");
			
		}
		
		sourceFilePath+=this.filePath;
		
		if (fromBackup) {
			sourceFilePath+=".backup";
		}
		
		return sourceFilePath;
	}
	
	private String getBackupFileFullPath() {
		return getResourceName(true);
	}
}
