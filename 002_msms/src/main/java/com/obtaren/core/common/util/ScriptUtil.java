/*
 * Runs the maintenance shell scripts in the bin folder of the server home and zips the audit logs.
 * The public script calls funnel into runScript. It builds a /bin/sh command, sets the
 * environment, reads all merged output and waits for the exit status, returning both in a
 * ScriptResult. getAuditLog runs no script but reports its outcome with the same ScriptResultCode
 * ordinals.
 */
package com.obtaren.core.common.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;

import com.obtaren.core.common.MSMSConf;

/**
 * Runs the server's maintenance scripts (folder bin under the server home) and gathers the audit
 * log. A script's exit status follows ScriptResultCode: 0 success, 1 file not found, 2 file not
 * valid, anything else another failure. A script gets the server's JVM (JAVA_HOME) and class path
 * (CLASSPATH) in its environment.
 */
public class ScriptUtil {

	private static final Logger log = Logger.getLogger(ScriptUtil.class);

	static final String UPGRADE_SCRIPT = "upgrade.sh";
	static final String IMPORT_CERTIFICATE_SCRIPT = "import_certificate.sh";
	/** The script reads the certificate file's password from this environment variable, not its arguments. */
	static final String CERTIFICATE_PASSWORD_ENV = "MSMS_CERTIFICATE_PASSWORD";

	/**
	 * The ordinals carry the meaning: SUCCESS 0, FILE_NOT_FOUND 1, FILE_NOT_VALID 2, OTHER 3.
	 * Reordering the constants changes the statuses returned.
	 */
	public static enum ScriptResultCode {
		SUCCESS, FILE_NOT_FOUND, FILE_NOT_VALID, OTHER
	}

	/** Exit status and output of a script; crosses RMI. */
	public static class ScriptResult implements Serializable {

		private static final long serialVersionUID = 1L;

		private Integer exitStatus;
		private String output;

		public ScriptResult() {
		}

		public ScriptResult(Integer exitStatus, String output) {
			this.exitStatus = exitStatus;
			this.output = output;
		}

		public Integer getExitStatus() {
			return exitStatus;
		}

		public void setExitStatus(Integer exitStatus) {
			this.exitStatus = exitStatus;
		}

		public String getOutput() {
			return output;
		}

		public void setOutput(String output) {
			this.output = output;
		}
	}

	/** Runs bin/upgrade.sh with the upgrade package. */
	public static ScriptResult upgradeServer(File upgradeFile) throws IOException, InterruptedException {
		return runScript(UPGRADE_SCRIPT, null, upgradeFile.getAbsolutePath());
	}

	/** Runs bin/import_certificate.sh with the certificate file; the password goes in the environment. */
	public static ScriptResult importServerCertificate(File certificateFile, String password)
			throws IOException, InterruptedException {
		// The path is the only argument, so the password stays off the command line that runScript
		// logs.
		return runScript(IMPORT_CERTIFICATE_SCRIPT, password, certificateFile.getAbsolutePath());
	}

	/**
	 * Zips the audit log files (files named audit* in the folder server/logs under the root home)
	 * into targetFile.
	 * @return status FILE_NOT_FOUND when there is no audit log file, else SUCCESS
	 */
	public static ScriptResult getAuditLog(File targetFile) throws IOException {
		File logsDir = new File(MSMSConf.getMsmsRootHome() + File.separator + "server" + File.separator + "logs");
		// Integer.MAX_VALUE takes every audit file, newest first, which is also the order of the
		// zip entries.
		List<File> auditFiles = FileUtil.getLastFilesModified(logsDir.getPath(), "audit", Integer.MAX_VALUE);
		if (auditFiles.isEmpty()) {
			// No zip is written in this case, and the output holds the message instead of a file
			// name.
			return new ScriptResult(ScriptResultCode.FILE_NOT_FOUND.ordinal(), "No audit log in " + logsDir);
		}
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(targetFile));
		try {
			for (File f : auditFiles) {
				FileUtil.addToZip(zip, f);
			}
		} finally {
			zip.close();
		}
		return new ScriptResult(ScriptResultCode.SUCCESS.ordinal(), targetFile.getName());
	}

	private static ScriptResult runScript(String script, String password, String... args)
			throws IOException, InterruptedException {
		String home = MSMSConf.getMsmsServerHome();
		File scriptFile = new File(home + File.separator + "bin" + File.separator + script);
		// A null home would give a path starting with "null", so it is refused here with the same
		// error as a missing script.
		if (home == null || !scriptFile.isFile()) {
			throw new IOException("Script " + scriptFile + " not found");
		}
		List<String> command = new ArrayList<String>();
		command.add("/bin/sh");
		command.add(scriptFile.getAbsolutePath());
		for (String arg : args) {
			command.add(arg);
		}
		ProcessBuilder pb = new ProcessBuilder(command);
		// Merging stderr into stdout leaves a single stream to drain, so the script cannot block
		// on a full error pipe while only its output is read.
		pb.redirectErrorStream(true);
		// The script runs from the bin folder, so relative paths inside it resolve there.
		pb.directory(scriptFile.getParentFile());
		if (password != null) {
			pb.environment().put(CERTIFICATE_PASSWORD_ENV, password);
		}
		// the scripts run the server's own tools with the server's JVM and class path
		StringBuilder classPath = new StringBuilder();
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			// Entries are made absolute because the script's working folder is bin, where relative
			// class path entries would point elsewhere.
			classPath.append(classPath.length() == 0 ? "" : File.pathSeparator).append(new File(entry).getAbsolutePath());
		}
		pb.environment().put("CLASSPATH", classPath.toString());
		pb.environment().put("JAVA_HOME", System.getProperty("java.home"));
		log.info("running " + command);
		Process p = pb.start();
		// Closing stdin gives the script end of input at once if it reads any.
		p.getOutputStream().close();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream is = p.getInputStream();
		try {
			byte[] buf = new byte[4096];
			int n;
			// All output is read before waitFor. A script writing more than the pipe buffer holds
			// would otherwise block, and waitFor would never return.
			while ((n = is.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
		} finally {
			is.close();
		}
		int status = p.waitFor();
		// The output is decoded as UTF-8 and returned whatever the exit status.
		String output = new String(out.toByteArray(), StandardCharsets.UTF_8);
		log.info(script + " ended with status " + status);
		return new ScriptResult(status, output);
	}
}
