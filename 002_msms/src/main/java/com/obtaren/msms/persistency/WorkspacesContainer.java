/*
 * Keeps workspaces as string key/value pairs in a Properties table, capped at 1000 entries, and
 * saves them to workspaces.data through the manager's dump task. addWorkspace and removeWorkspace
 * mark the container changed, which makes getNextTimeToDump return 0, so the next cycle writes it.
 * dumpToPersistent stores the whole table with its own FileWriter and clears the changed flag.
 * initializeFromPersistent loads the table and tolerates a missing or unreadable file.
 */
package com.obtaren.msms.persistency;

import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

public class WorkspacesContainer implements IPersistentContainer {
	private static final int WORKSPACE_LIMIT=1000;
	private IPersistentResource resource; 	
	private Logger log=Logger.getLogger(getClass());
	private boolean isContainerChanged ;
	private boolean isLastDumpSuccessful;
	private Properties prop=new Properties();
	private int workspacesCount=0;
	
	public WorkspacesContainer() {
		// Starts unchanged, with the last dump counted as successful, so no cycle writes until a
		// workspace is added or removed.
		resetContainerChanged();
		setDumpCompleted();
		resource = PersistentManager.createFormatter(PersistentManager.FormatterEnum.FILE);
		resource.setPersistentIdentifier("workspaces.data");
	}
	
	@Override
	public void dumpToPersistent() throws IOException {
		isLastDumpSuccessful=false;
		FileWriter w=new FileWriter(resource.getResourceName(false));
		
		// Writes the whole table in Properties text format through this writer rather than through
		// the resource's addContent.
		prop.store(w, "");
		
		w.close();
		log.info("Workspace container saved to disk.");
		setDumpCompleted();
		resetContainerChanged();
		
	}
	
	@Override
	public void initializeFromPersistent() {
		try {
			InputStream s=resource.getContent(false);
			prop.load(s);
			log.info("Workspace container loaded from disk.");
			
		} catch (FileNotFoundException e) {
			log.error(e);
			// A client should be able to create new workspaces, hence initializing from file cannot fail in any case
			return;
		} catch (IOException e) {
			log.error(e);
			// A client should be able to create new workspaces, hence initializing from file cannot fail in any case
			return;
		}
		// Reached only after a successful load, so the limit check counts the entries that were
		// read from disk.
		workspacesCount = prop.size();
	}
	
	public synchronized void addWorkspace(String key,String value){
		// At 1000 entries every add is refused, even one that would only replace the value of an
		// existing key.
		if (workspacesCount>=WORKSPACE_LIMIT){
			log.error("Workspace container reached its " + WORKSPACE_LIMIT + " limit. Cannot save workspace key - " + key + " | value - " + value);
			return;
		}
		log.info("Workspace added: key - " + key + " | value - " + value);
		prop.setProperty(key, value);
		setContainerChanged();
	}
	
	public String getWorkspace(String key){
		return prop.getProperty(key);
	}
	
	/**
	 * Marks the container changed even when the key is absent, in which case null is returned.
	 */
	public synchronized String removeWorkspace(String key){
		setContainerChanged();
		log.info("Workspace removed: key - " + key );
		return (String) prop.remove(key);
	}
	
	@Override
	public long getNextTimeToDump() {
		// 0 means dump now and -1 means nothing pending; the manager ignores non-positive values
		// when timing its next wait.
		return isContainerChanged ? 0 : -1;
		
	}
	
	public void setContainerChanged(){
		// Adding this line handles return through prop.load, which doesn't  increase workspacesCount
		workspacesCount=prop.size();
		isContainerChanged = true;
	}
	
	public void resetContainerChanged(){
		isContainerChanged = false;
	}
	
	@Override
	public boolean isLastDumpSuccessful() {
		return isLastDumpSuccessful;
	}
	
	@Override
	public IPersistentResource getFormatter() {
		return resource;
	}
	
	@Override
	public void setDumpCompleted() {
		this.isLastDumpSuccessful = true;
	}
	
	@Override
	public String getName() {
		return "workspaces_container";
	}
	
	@Override
	public boolean shouldBackupCurrent() {
		// Backs up the old file only when there is something new to write and the previous dump
		// succeeded.
		return isLastDumpSuccessful() && isContainerChanged;
	}
	
}
