/*
 * Writes per-system identity files under files/iso-swid in the MSMS root home, and later removes
 * the ones left by systems that are gone. Each run first records the directory names already on
 * disk, then walks the monitor's systems. For loaded systems where isSDS is true and the version
 * is supported, it fetches identity_get output, rewrites the swidtag file and appends capacity
 * reports to an slmtag file. Directories of unloaded systems, and those no system claims any more,
 * are deleted once their swidtag file is older than a grace period. After every run the task
 * reschedules itself at the fixed interval.
 */
package com.obtaren.msms.ilmt;

import com.obtaren.core.common.MSMSConf;
import com.obtaren.core.common.util.Util;
import com.obtaren.core.communication.AdministratorCmd;
import com.obtaren.core.communication.socket.UnrecoverableNetworkProblemException;
import com.obtaren.core.state.MonitoringState;
import com.obtaren.core.state.SystemState;
import com.obtaren.core.state.VersionRange;
import com.obtaren.msms.db.DbException;
import com.obtaren.msms.db.DbObjectTypeEnum;
import com.obtaren.msms.db.IDBObject;
import com.obtaren.msms.engine.MsmsMonitor;
import com.obtaren.msms.engine.multitenancy.UserContext;
import com.obtaren.msms.engine.tasks.Task;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class ILMTMonitoringTask extends Task {

	private static final Logger log = Logger.getLogger(ILMTMonitoringTask.class);
	
	private static final String ILMT_DIRECTORY_NAME_PREFIX = "ilmt";
	private static final String ILMT_IDENTITY_FILE_EXTENSION = ".swidtag";
	/**
	 * Keys in the map returned by identity_get: the swidtag file name, and its content, which is
	 * also where the persistent id is found.
	 */
	private static final String ILMT_IDENTITY_FILE_NAME = "ilmt_identity_filename";
	private static final String ILMT_IDENTITY_LIST = "ilmt_identity_list";
	private static final String ILMT_UPDATER_TASK_ID = "ILMTUpdaterTask";
	
	private static final String ILMT_ROOT_DIR;
	
	private static final String SLMTAG_IDENTITY_FILE_NAME_PREFIX = "slmtag";
	private static final String SLMTAG_IDENTITY_FILE_EXTENSION = ".slmtag";
	/**
	 * Placeholders that updateSLMTAG replaces in the header and report templates with real values.
	 */
	private static final String SLMTAG_PERSISTENT_ID = "{persistentId}";
	private static final String SLMTAG_SYSTEM_ID = "{systemId}";
	/**
	 * The template can be overridden by SLMTAG_file_header. Its lines are separated by the
	 * two-character sequence backslash-n rather than real newlines, and NEW_LINE splits them apart
	 * before each println.
	 */
	private static final String SLMTAG_FILE_HEADER = MSMSConf.getConf().getProperty("SLMTAG_file_header", "<SchemaVersion>2.1.1</SchemaVersion>\\n\t<SoftwareIdentity>\\n\t\t<PersistentId>{persistentId}</PersistentId>\\n\t\t<Name>IBM Spectrum Accelerate</Name>\\n\t\t<InstanceId>/sds/greed?{systemId}</InstanceId>\\n\t</SoftwareIdentity>\\n");
	/**
	 * Number of days between appended reports, counted from the slmtag file's last modification
	 * time.
	 */
	private static final int SLMTAG_UPDATE_DELAY_IN_DAYS = MSMSConf.getConf().getPropertyAsInt("SLMTAG_update_delay_in_days", 7);
	private static final String SLMTAG_FILE_WEEKLY_REPORT_BLOCK_LOGTIME = "{logTime}";
	private static final String SLMTAG_FILE_WEEKLY_REPORT_BLOCK_CAPACITY = "{capacity}";
	private static final String SLMTAG_FILE_WEEKLY_REPORT_BLOCK_STARTTIME = "{startTime}";
	private static final String SLMTAG_FILE_WEEKLY_REPORT_BLOCK_ENDTIME = "{endTime}";
	private static final String SLMTAG_FILE_WEEKLY_REPORT_BLOCK = MSMSConf.getConf().getProperty("SLMTAG_file_weekly_report_block", "\t<Metric logTime=\"{logTime}\">\\n\t\t<Type>Capacity</Type>\\n\t\t<SubType></SubType>\\n\t\t<Value>{capacity}</Value>\\n\t\t<Period>\\n\t\t\t<StartTime>{startTime}</StartTime>\\n\t\t\t<EndTime>{endTime}</EndTime>\\n\t\t</Period>\\n\t</Metric>");
	private static final char QUOTE_CHAR = 0x27;
	/**
	 * As a regex this matches a literal backslash followed by n, not a newline character, so the
	 * template text a\nb splits into "a" and "b".
	 */
	private static final String NEW_LINE = "\\\\n";
	
	private static final long DEFAULT_SAMPLE_INTERVAL_MS;
	private static final int SAMPLE_HOUR_OF_DAY;
	private static final int SAMPLE_MINUTE;
	
	/**
	 * Read as a double, so fractional days are allowed; the default of 14 days is 1,209,600,000
	 * ms.
	 */
	private static final double keepDisconnectedSystemGraceTimeInDays;
	
	private MsmsMonitor monitor;

	private static final FilenameFilter ILMT_FILE_ONLY_FILTER;

	/**
	 * Used only to format times in log messages.
	 */
	private SimpleDateFormat dateFormatter = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss.S");
	
	static {
		ILMT_ROOT_DIR = MSMSConf.getMsmsRootHome() + "/files/iso-swid";
		// The default is 1440 minutes × 60 × 1000 = 86,400,000 ms, which is one day.
		DEFAULT_SAMPLE_INTERVAL_MS = MSMSConf.getConf().getPropertyAsInt("ILMT_interval_in_minutes", 1440 /*default 24 hours*/) * 60 * 1000;
		SAMPLE_HOUR_OF_DAY = MSMSConf.getConf().getPropertyAsInt("ILMT_sample_hour", 22 /*default 22*/);
		SAMPLE_MINUTE = MSMSConf.getConf().getPropertyAsInt("ILMT_sample_minute", 0 /*default 0*/);
		keepDisconnectedSystemGraceTimeInDays = MSMSConf.getConf().getPropertyAsDouble("ILMT_missing_system_sample_grace_time_in_days", 14.0 /*default 14 days*/);
		
		// Only files ending in .swidtag pass this filter, so slmtag files are never deleted by the
		// swidtag cleanup or counted by the grace check.
		ILMT_FILE_ONLY_FILTER = new FilenameFilter() {			
			@Override
			public boolean accept(File dir, String name) {
				return !Util.isEmpty(name) && name.endsWith(ILMT_IDENTITY_FILE_EXTENSION);
			}
		};
	}
		
	public ILMTMonitoringTask(MsmsMonitor monitor) {
		
		// The same ID is what adjustTaskTiming passes to the scheduler to find this task, so the
		// two must match.
		super(ILMT_UPDATER_TASK_ID);
		
		this.monitor = monitor;
	}

	@Override
	protected boolean doRun() {
		
		long sampleStartTimestamp = System.currentTimeMillis();
		
		try {
			
			// A network failure here ends the scan early, but the task is still rescheduled and
			// doRun still returns true.
			updateSystemsData();
			
		} catch (UnrecoverableNetworkProblemException e) {
			
			log.error(e.getMessage(), e);
		}
				
		long sampleDurationMillis = System.currentTimeMillis() - sampleStartTimestamp;

		adjustTaskTiming(sampleDurationMillis);
		
		return true;
	}
	
	private void adjustTaskTiming(long currentSampleDurationMillis) {

		// The fixed interval is used as both the initial delay and the period, so the next run is
		// one full interval from now.
		monitor.getScheduler().rescheduleReccuringTask(ILMT_UPDATER_TASK_ID,
                DEFAULT_SAMPLE_INTERVAL_MS,
                DEFAULT_SAMPLE_INTERVAL_MS);
		
		long diffInMillis = DEFAULT_SAMPLE_INTERVAL_MS;
		
		// Splits the interval into h:m:s; for the default of 86,400,000 ms this gives "24h : 00m :
		// 00s".
		String diffStr = String.format("%02dh : %02dm : %02ds",
			    TimeUnit.MILLISECONDS.toHours(diffInMillis),
			    TimeUnit.MILLISECONDS.toMinutes(diffInMillis) - 
			    TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(diffInMillis)),
			    TimeUnit.MILLISECONDS.toSeconds(diffInMillis) - 
			    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(diffInMillis))
			);
		
		long nextSample = System.currentTimeMillis() + DEFAULT_SAMPLE_INTERVAL_MS;
		
		log.info("Current Time: " + dateFormatter.format(new Date(System.currentTimeMillis())) + 
				", ILMT rescan scheduled for: " + dateFormatter.format(new Date(nextSample)) + " (in " + diffStr + " from now)");
	}

	private void updateSystemsData() throws UnrecoverableNetworkProblemException {
				
		HashSet<String> ilmtSystemDirNames = new HashSet<String>();
		
		File ilmtSystemRootDir = new File(ILMT_ROOT_DIR);

		// listFiles returns null when the root directory does not exist yet, and the set then
		// stays empty.
		File[] listFiles = ilmtSystemRootDir.listFiles();
		
		if (listFiles != null) {
			
			for (File ilmtSystemDir : listFiles) {
				
				ilmtSystemDirNames.add(ilmtSystemDir.getName());
			}
		}
		
		List<String> machinesIds = monitor.getMachines();
		
		// An empty or null machine list returns before the cleanup loop, so directories on disk
		// are left untouched on that run.
		if (machinesIds == null || machinesIds.isEmpty()) {
			
			return;
			
		} else {
				
			for (String machineId : machinesIds) {
					
				SystemState machineState = monitor.getSystem(machineId);
				
				if (machineState == null) {
					
					continue;
				}
					
				// Every monitored system with a state is removed from the on-disk set before the
				// load check, including unloaded ones. So only directories of systems the monitor
				// no longer lists, or returns no state for, reach the cleanup loop below.
				ilmtSystemDirNames.remove(generateILMTDirectoryName(machineState));
					
				if (machineState == null || !machineState.isLoaded()) {
					
					// Suspended systems and those without a password keep their directory and get
					// no grace check.
					if (machineState.getState() == MonitoringState.State.SUSPENDED || machineState.getState() == MonitoringState.State.NO_PASSWORD){
						
						continue;
					}
					
					checkNotLoadedSystemForGraceTime(machineState);
					
					continue;
				} else {
					
					// Only systems that pass both the isSDS check and the version check get their
					// identity files written or refreshed.
					if (machineState.isSDS() && machineState.isSupportingVersion(VersionRange.VersionEnum.Version_11_5_1_c)) {
							
							Map<String, String> identityGet = AdministratorCmd.getInstance().launchGetDataAsMapCommand(
									machineState, "identity_get ");
							
							if (identityGet == null || identityGet.isEmpty()) {
							
								// With the empty default map, updateILMT returns at once and
								// getPersistentId returns null, so nothing is written for this
								// system on this run.
								identityGet = getDefaultILMT();
							}
							
							String machineDirName = generateILMTDirectoryName(machineState);
							
							updateILMT(machineState, identityGet, machineDirName);
							
							updateSLMTAG(machineState, machineDirName, identityGet);
					}
				}
			}
			
			// Whatever is still in the set belongs to no system that returned a state on this run.
			if (!ilmtSystemDirNames.isEmpty()) {
				
				for (String machineDirName : ilmtSystemDirNames) {
					
					File ilmtSystemDir = new File(ILMT_ROOT_DIR + File.separator + machineDirName);
					
					checkAndDeleteDirectoryThatAreNotInGraceTime(ilmtSystemDir);
				}
			}
		}
	}

	/**
	 * On first sight of a persistent id, creates the slmtag file with its header and appends a
	 * report at once. After that, it appends a report only on days that are a multiple of the
	 * update delay.
	 */
	private void updateSLMTAG(SystemState system, String machineDirName, Map<String, String> identityGet) {
		
		String persistentId = getPersistentId(identityGet);
		
		if (Util.isEmpty(persistentId)) {
			
			return;
		}
		
		String slmtagFileName = generateSLMTAGFileName(system, persistentId);
		
		File slmtagSystemFile = new File(ILMT_ROOT_DIR + File.separator + machineDirName + File.separator + slmtagFileName);
		
		boolean needToUpdateFile = false;
		
		if (!slmtagSystemFile.exists()) {
			
			// PrintWriter on a File creates the file or truncates an existing one, so the header
			// is always written first.
			try (PrintWriter out = new PrintWriter(slmtagSystemFile)) {
												
				slmtagSystemFile.mkdirs();
				
				String fileHeader = SLMTAG_FILE_HEADER.replace(SLMTAG_PERSISTENT_ID, persistentId);
				
				fileHeader = fileHeader.replace(SLMTAG_SYSTEM_ID, system.getMachineId());
				
				String[] lines = fileHeader.split(NEW_LINE);
												
				for (String line : lines) {
					
					out.println(line);
				}
				
				// A freshly created file gets its first report on this same run.
				needToUpdateFile = true;
				
			} catch (IOException e) {
		
				log.error(e.getMessage(), e);
			}
		} 
		
		Date today = new Date(System.currentTimeMillis());
		
		if (!needToUpdateFile) {
			
			Date lastModified = new Date(slmtagSystemFile.lastModified());
			
			long diff = today.getTime() - lastModified.getTime();
			
			// convert truncates, so a file modified 6.9 days ago counts as 6 days.
			long daysBetween = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
			
			// With the default of 7: after 7 days, 7 % 7 == 0 and a report is appended; after 3
			// days nothing happens. Appending resets the modification time, so the count starts
			// again from that point.
			needToUpdateFile = daysBetween > 0 && daysBetween % SLMTAG_UPDATE_DELAY_IN_DAYS == 0;
		}
				
		if (needToUpdateFile) {
			
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			
			// FileWriter in append mode, so reports accumulate after the header.
			try (PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(slmtagSystemFile, true)))) {
				
				String reportBlock = SLMTAG_FILE_WEEKLY_REPORT_BLOCK.replace(SLMTAG_FILE_WEEKLY_REPORT_BLOCK_LOGTIME, df.format(today));
				
				reportBlock = reportBlock.replace(SLMTAG_FILE_WEEKLY_REPORT_BLOCK_STARTTIME, df.format(today));
				
				Calendar cal = Calendar.getInstance();
				
				cal.setTime(today);
				
				// Adding one WEEK_OF_MONTH moves the date forward by seven days, which gives the
				// end of the reported period.
				cal.add(Calendar.WEEK_OF_MONTH, 1 /* add one week */);
				
				reportBlock = reportBlock.replace(SLMTAG_FILE_WEEKLY_REPORT_BLOCK_ENDTIME, df.format(cal.getTime()));
				
				reportBlock = reportBlock.replace(SLMTAG_FILE_WEEKLY_REPORT_BLOCK_CAPACITY, getSystemHardCapacity(system));
				
				String[] lines = reportBlock.split(NEW_LINE);
									
				for (String line : lines) {
					
					out.println(line);
				}
			} catch (IOException e) {
			
				log.error(e.getMessage(), e);
			}
		}
		
	}

	private String generateSLMTAGFileName(SystemState system, String persistentId) {
		
		// The name comes from the id's hashCode, so for an id of "a" (hash 97) the file is
		// slmtag97.slmtag; a negative hash keeps its minus sign.
		return SLMTAG_IDENTITY_FILE_NAME_PREFIX + String.valueOf(persistentId.hashCode()) + SLMTAG_IDENTITY_FILE_EXTENSION;
	}

	private String getPersistentId(Map<String, String> identityGet) {
		
		if (identityGet == null || identityGet.isEmpty()) {
			
			return null;
		}
		
		// Splitting on the "/> sequence leaves each element ending just before its closing quote.
		// For <Meta persistentId="abc"/>, the text after the begin tag is therefore exactly abc.
		String[] fileContent = identityGet.get(ILMT_IDENTITY_LIST).split("\"/>");
		
		String beginTag = "<Meta persistentId=\"";
		
		for (String line : fileContent) {
			
			int tagIndex = line.indexOf(beginTag);
			
			if (tagIndex > -1) {
				
				// Only the first matching Meta element is used.
				return line.substring(tagIndex + beginTag.length());
			}
		}
		
		return null;
	}

	/**
	 * An empty map means "no identity data", and both writers treat it as a signal to do nothing.
	 */
	private static Map<String, String> getDefaultILMT() {
		
		Map<String, String> identityGet = new HashMap<String, String>();
		
		return identityGet;
	}


	private static void updateILMT(SystemState system, Map<String, String> identityGet, String machineDirName) {
		
		if (identityGet == null || identityGet.isEmpty()) {
			
			return;
		}
		
		// The file name from identity_get may be wrapped in QUOTE_CHAR. unquote strips one
		// matching pair from the ends, so 'x.swidtag' becomes x.swidtag.
		String ilmtFileName = ILMT_ROOT_DIR + File.separator + machineDirName + File.separator + unquote(identityGet.get(ILMT_IDENTITY_FILE_NAME));
		
		File ilmtSystemFile = new File(ilmtFileName);
		
		File ilmtMachineDir = new File(ILMT_ROOT_DIR + File.separator + machineDirName);
		
		try {
			
			// Comparing canonical paths rejects names that resolve outside this system's
			// directory, for example through .. segments. The trailing separator stops a sibling
			// directory that shares the prefix from passing the check.
			String ilmtMachineDirPath = ilmtMachineDir.getCanonicalPath() + File.separator;
			
			if (!ilmtSystemFile.getCanonicalPath().startsWith(ilmtMachineDirPath)) {
				
				log.error("ILMT identity file name of system " + system.getMachineId() + " points outside of " + ilmtMachineDirPath);
				
				return;
			}
		} catch (IOException e) {
			
			log.error(e.getMessage(), e);
			
			return;
		}
		
		File ilmtSystemDir = ilmtSystemFile.getParentFile();
		
		if (ilmtSystemDir.exists()) {
			
			// Clean old files if any
			File[] listFiles = ilmtSystemDir.listFiles(ILMT_FILE_ONLY_FILTER);
			
			if (listFiles != null) {
				
				for (File file : listFiles) {
					
					file.delete();
				}
			}
		} else {
			
			ilmtSystemDir.mkdirs();
		}
		
		try (PrintWriter out = new PrintWriter(ilmtSystemFile)) {
									
			// The content gets the same unquote and backslash-n splitting as the templates.
			String[] lines = unquote(identityGet.get(ILMT_IDENTITY_LIST)).split(NEW_LINE);
								
			for (String line : lines) {
				
				out.println(line);
			}
			
		} catch (FileNotFoundException e) {
	
			log.error(e.getMessage(), e);
		}
	}

	private static String generateILMTDirectoryName(SystemState system) {
		
		// The name is keyed on the hash of the machine name, so a system keeps the same directory
		// across runs as long as its name is unchanged.
		return ILMT_DIRECTORY_NAME_PREFIX + String.valueOf(system.getMachineName().hashCode());
	}
	
	private static void checkNotLoadedSystemForGraceTime(SystemState system) {
		
		String machineDirName = generateILMTDirectoryName(system);
		
		File ilmtSystemDir = new File(ILMT_ROOT_DIR + File.separator + machineDirName);
		
		checkAndDeleteDirectoryThatAreNotInGraceTime(ilmtSystemDir);
	}
	
	private static void checkAndDeleteDirectoryThatAreNotInGraceTime(File ilmtSystemDir) {
		
		if (ilmtSystemDir.exists() && ilmtSystemDir.isDirectory()) {
					
			File[] listFiles = ilmtSystemDir.listFiles(ILMT_FILE_ONLY_FILTER);
			
			// With zero or several swidtag files, nothing is deleted.
			if (listFiles != null && listFiles.length == 1) {
								
				try {
					
					BasicFileAttributes attr = Files.readAttributes(listFiles[0].toPath(), BasicFileAttributes.class);
					FileTime creationTime = attr.creationTime();	
					
					// The age is measured from the file's creation time. With 14 grace days, a
					// file created 15 days ago exceeds 1,209,600,000 ms and is removed along with
					// its directory.
					if (System.currentTimeMillis() - creationTime.toMillis() > (keepDisconnectedSystemGraceTimeInDays * 24 * 60 * 60 * 1000) /*milliseconds in grace time*/) {
						
						listFiles[0].delete();
						ilmtSystemDir.delete();
					}
				} catch (IOException e) {
					
					log.error(e.getMessage(), e);
				}	
			}
		}
	}
	
	/**
	 * Runs the grace check on each root entry whose name ends in .swidtag.
	 */
	private static void cleanSystemsThatAreNotInGraceTime() {
		
		File ilmtSystemRootDir = new File(ILMT_ROOT_DIR);

		File[] listFiles = ilmtSystemRootDir.listFiles(ILMT_FILE_ONLY_FILTER);
		
		if (listFiles != null) {
			
			for (File ilmtSystemDir : listFiles) {
				
				checkAndDeleteDirectoryThatAreNotInGraceTime(ilmtSystemDir);
			}
		}
	}
	
	/**
	 * Calculates how long to wait from now to ILMT sample time
	 * 
	 * @return calculated timeout
	 */
	public long calculateDelayTillSampleStartHourInMillis() {
		
		int nextSampleHourOfDay = getSampleHourOfDay();

		int nextSampleMinute = getSampleMinute();
		
		// The seconds are zeroed so the target is exactly hour:minute on today's date.
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.set(Calendar.HOUR_OF_DAY, nextSampleHourOfDay);
		calendar.set(Calendar.MINUTE, nextSampleMinute);
		calendar.set(Calendar.SECOND, 0);
		
		GregorianCalendar currentTime = new GregorianCalendar();
		// If the target has already passed, it moves to tomorrow. For example, at 23:00 with a
		// target of 22:00 the delay is 23 hours, while at 20:30 it is 1h 30m.
		if (calendar.before(currentTime)) {
			log.info("Added a day while calculating delay.");
			calendar.add(Calendar.DAY_OF_MONTH, 1);
		}
		

		long diffInMillis = calendar.getTimeInMillis() - currentTime.getTimeInMillis();
		
		String diffStr = String.format("%02dh : %02dm : %02ds",
			    TimeUnit.MILLISECONDS.toHours(diffInMillis),
			    TimeUnit.MILLISECONDS.toMinutes(diffInMillis) - 
			    TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(diffInMillis)),
			    TimeUnit.MILLISECONDS.toSeconds(diffInMillis) - 
			    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(diffInMillis))
			);
		
		log.info("Current Time: " + dateFormatter.format(currentTime.getTimeInMillis()) + 
				", ILMT rescan scheduled for: " + dateFormatter.format(calendar.getTimeInMillis()) + " (in " + diffStr + " from now)");

		return diffInMillis;
	}

	private int getSampleMinute() {
		
		// A configured minute outside 0–59 falls back to 0.
		if (SAMPLE_MINUTE <= 59 && SAMPLE_MINUTE >= 0) {
			
			return SAMPLE_MINUTE;
			
		} else { 
			/*default*/
			
			return 0;
		}
	}

	private int getSampleHourOfDay() {
		
		// A configured hour outside 0–23 falls back to 22; for example, 24 gives 22.
		if (SAMPLE_HOUR_OF_DAY <= 23 && SAMPLE_HOUR_OF_DAY >= 0) {
			
			return SAMPLE_HOUR_OF_DAY;
		
		} else { 
			/*default*/
			
			return 22;
		}
	}

	/**
	 * The period callers should use; it matches what adjustTaskTiming schedules.
	 */
	public long getInterval() {
		
		return DEFAULT_SAMPLE_INTERVAL_MS;
	}
	
	private static String unquote(String input) {
	    
		StringBuffer output = new StringBuffer(input);
	        
	    // Only a pair of the quote character at both the first and the last position is stripped;
	    // a single leading quote is kept.
	    if (QUOTE_CHAR == output.charAt(0) && QUOTE_CHAR == output.charAt(output.length() - 1)) {
	        
	    	return output.substring(1, output.length() - 1);
	    
	    } else {
	    	
	    	return output.toString();
	    }
	}
	
	/**
	 * Returns the hard capacity as text for the slmtag report, taken from the first summary row
	 * that has the field.
	 */
	private String getSystemHardCapacity(SystemState system) {
		
		String machineId = system.getMachineId();

		try {
			Collection<IDBObject> systemsSummaryTableRaw = monitor.readRawObjects(UserContext.getContext(null), machineId, DbObjectTypeEnum.SYSTEMS_SUMMARY);
			for (Iterator iterator = systemsSummaryTableRaw.iterator(); iterator.hasNext();) {
				IDBObject systemData = (IDBObject) iterator.next();
	
				String systemHardCapacityString = systemData.getFieldValue("system_hard_capacity_GiB");
				
				if (systemHardCapacityString != null) {
					
					// Converts GiB to TiB as a double, so "2048" becomes "2.0".
					return String.valueOf(Double.parseDouble(systemHardCapacityString)/1024);
				}
			}
		} catch (DbException e) {
			log.error("Failed to get hard capacity GiB for system: " + machineId, e);
		}
		// With no matching row, or a database error, the report gets "0".
		return "0"; 
	}
}
