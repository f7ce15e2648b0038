/*
 * Finds the server home, loads layered settings into one Properties object and answers typed
 * lookups with defaults; it also resolves the folders and images under the home. getConf keeps one
 * instance and replaces it when the home changes, so an instance fetched earlier can go stale.
 * saveCustomizedConf changes only the file on disk and setProperty only the memory, so a caller
 * that wants both calls each. All typed getters trim the value and fall back to the default when
 * it is missing, blank or cannot be parsed.
 */
package com.obtaren.core.common;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;

/**
 * The server's settings. The server home is the folder given by the system property
 * msms.server.home (or the MSMS_SERVER_HOME environment variable); it holds bin/, conf/ and data/.
 * Settings are read from conf/msms.properties under the home (from the class path resource
 * /conf/msms.properties when no home is set), then from the override file
 * conf/msms_custom.properties under the home, whose values win. A missing file or key leaves the
 * caller's default in force, so a server without any settings file runs on defaults.
 * getConf() reads the files again when the server home setting changes.
 */
public class MSMSConf {

	private static final Logger log = Logger.getLogger(MSMSConf.class);

	private static final String SERVER_HOME_PROPERTY = "msms.server.home";
	private static final String SERVER_HOME_ENV = "MSMS_SERVER_HOME";
	private static final String ROOT_HOME_PROPERTY = "msms.root.home";

	private static final String CONF_FILE = "conf/msms.properties";
	private static final String CUSTOM_CONF_FILE = "conf/msms_custom.properties";
	private static final String IMAGES_DIR = "conf/images/";
	private static final String EXPORTED_FILES_DIR_PROPERTY = "exported_files_dir";

	/** Folder of the server upgrade logs (files named upgrade*). */
	public static final String UPGRADE_LOGS = getMsmsRootHome() == null ? "upgrade_logs"
			: getMsmsRootHome() + File.separator + "upgrade_logs";

	/**
	 * The current instance, replaced by getConf when the home changes; it is guarded by the class
	 * lock that getConf takes.
	 */
	private static MSMSConf conf;

	/**
	 * The home this instance was loaded for, or null when the settings came from the class path;
	 * getConf compares it with the current home.
	 */
	private final String home;
	private final Properties properties = new Properties();

	/** Reads the settings files of the current server home. */
	MSMSConf() {
		home = getMsmsServerHome();
		if (home == null) {
			// Without a home, only the base file is read, from the class path, and no override
			// file is looked for.
			InputStream is = MSMSConf.class.getResourceAsStream("/" + CONF_FILE);
			if (is != null) {
				load(is, "/" + CONF_FILE);
			}
		} else {
			loadFile(new File(home, CONF_FILE));
			// The override file is loaded second, so putAll lets its values replace those of the
			// base file.
			loadFile(new File(home, CUSTOM_CONF_FILE));
		}
	}

	private void loadFile(File file) {
		// A missing file is not an error; its keys simply fall back to the callers' defaults.
		if (!file.isFile()) {
			log.info("settings file " + file + " not found");
			return;
		}
		try {
			load(new FileInputStream(file), file.getPath());
		} catch (IOException e) {
			log.error("Failed to read settings file " + file, e);
		}
	}

	private void load(InputStream is, String name) {
		try {
			Properties read = new Properties();
			read.load(is);
			// Reading into a fresh Properties first means a file that fails partway through adds
			// none of its keys.
			properties.putAll(read);
			log.info("read settings from " + name);
		} catch (IOException e) {
			log.error("Failed to read settings file " + name, e);
		} finally {
			// The stream is closed here whether or not the load worked; load owns the stream it is
			// given.
			try {
				is.close();
			} catch (IOException e) {
				// nothing to do
			}
		}
	}

	public static synchronized MSMSConf getConf() {
		String currentHome = getMsmsServerHome();
		// Rebuilt on the first call and whenever the home differs from the one loaded, including a
		// change to or from having no home.
		if (conf == null || (currentHome == null ? conf.home != null : !currentHome.equals(conf.home))) {
			conf = new MSMSConf();
		}
		return conf;
	}

	/** @return the server home folder, or null when none is set */
	public static String getMsmsServerHome() {
		String home = System.getProperty(SERVER_HOME_PROPERTY);
		// A blank system property counts as unset, so the environment variable is tried next.
		if (home == null || home.trim().isEmpty()) {
			home = System.getenv(SERVER_HOME_ENV);
		}
		if (home == null || home.trim().isEmpty()) {
			return null;
		}
		return home.trim();
	}

	/** @return the installation root (the system property msms.root.home, else the parent of the server home), or null */
	public static String getMsmsRootHome() {
		String root = System.getProperty(ROOT_HOME_PROPERTY);
		if (root != null && !root.trim().isEmpty()) {
			return root.trim();
		}
		String home = getMsmsServerHome();
		if (home == null) {
			return null;
		}
		// A home "/x/server" gives the root "/x"; a home with no parent, such as a file system
		// root, is returned as it is.
		File parent = new File(home).getAbsoluteFile().getParentFile();
		return parent == null ? home : parent.getPath();
	}

	/**
	 * @return the folder of exported and uploaded files, made if missing: the setting
	 *         exported_files_dir, else exported_files under the server home, else
	 *         msms_exported_files in the temp folder
	 */
	public static String getExportedFilesDir() {
		String dir = getConf().getProperty(EXPORTED_FILES_DIR_PROPERTY);
		if (dir == null || dir.trim().isEmpty()) {
			String home = getMsmsServerHome();
			dir = home != null ? home + File.separator + "exported_files"
					: System.getProperty("java.io.tmpdir") + File.separator + "msms_exported_files";
		}
		File f = new File(dir);
		// A failure of mkdirs is only logged; the path is returned anyway.
		if (!f.isDirectory() && !f.mkdirs()) {
			log.error("Failed to create exported files folder " + dir);
		}
		return dir;
	}

	/**
	 * @return the image conf/images/name under the server home, else the class path resource
	 *         /conf/images/name; null when there is none or it cannot be read
	 */
	public static BufferedImage getImageFile(String name) {
		try {
			String home = getMsmsServerHome();
			if (home != null) {
				File file = new File(home, IMAGES_DIR + name);
				// A file under the home wins over a class path image of the same name.
				if (file.isFile()) {
					return ImageIO.read(file);
				}
			}
			InputStream is = MSMSConf.class.getResourceAsStream("/" + IMAGES_DIR + name);
			if (is == null) {
				log.warn("image " + name + " not found");
				return null;
			}
			try {
				return ImageIO.read(is);
			} finally {
				// Closing in finally releases the resource stream even when ImageIO.read throws.
				is.close();
			}
		} catch (IOException e) {
			log.error("Failed to read image " + name, e);
			return null;
		}
	}

	/**
	 * Writes key=value to the override file under the server home, so that it is read at the next
	 * start. The settings in memory are not changed (callers do that with setProperty).
	 * @return false when there is no server home or the file cannot be written
	 */
	public static synchronized boolean saveCustomizedConf(String key, String value) {
		String home = getMsmsServerHome();
		if (home == null) {
			log.error("No server home is set; cannot save setting " + key);
			return false;
		}
		File file = new File(home, CUSTOM_CONF_FILE);
		Properties custom = new Properties();
		try {
			// An existing file is read first, so its other keys survive the rewrite. When there is
			// no file yet, only its folder is made, and FileOutputStream below creates the file.
			if (file.isFile()) {
				InputStream is = new FileInputStream(file);
				try {
					custom.load(is);
				} finally {
					is.close();
				}
			} else if (!file.getParentFile().isDirectory() && !file.getParentFile().mkdirs()) {
				log.error("Failed to create folder " + file.getParent());
				return false;
			}
			// A null value removes the key instead of setting it; the whole file is then written
			// back.
			if (value == null) {
				custom.remove(key);
			} else {
				custom.setProperty(key, value);
			}
			OutputStream os = new FileOutputStream(file);
			try {
				custom.store(os, "customized settings");
			} finally {
				os.close();
			}
			return true;
		} catch (IOException e) {
			log.error("Failed to save setting " + key + " to " + file, e);
			return false;
		}
	}

	/** Sets a value in memory only; a null value removes the key. */
	public boolean setProperty(String key, String value) {
		if (value == null) {
			properties.remove(key);
		} else {
			properties.setProperty(key, value);
		}
		return true;
	}

	/** @return the value, trimmed, or null when the key is absent */
	public String getProperty(String key) {
		String value = properties.getProperty(key);
		return value == null ? null : value.trim();
	}

	public String getProperty(String key, String defaultValue) {
		String value = getProperty(key);
		return value == null ? defaultValue : value;
	}

	public boolean getPropertyAsBoolean(String key, boolean defaultValue) {
		String value = getProperty(key);
		// An empty value counts as missing. Any other text that is not "true" in some letter case
		// reads as false, so "yes" gives false.
		if (value == null || value.isEmpty()) {
			return defaultValue;
		}
		return Boolean.parseBoolean(value);
	}

	public int getPropertyAsInt(String key, int defaultValue) {
		String value = getProperty(key);
		if (value == null || value.isEmpty()) {
			return defaultValue;
		}
		try {
			// getProperty has already trimmed the value, so " 42 " parses as 42.
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			log.warn("setting " + key + "=" + value + " is not an integer; using " + defaultValue);
			return defaultValue;
		}
	}

	public long getPropertyAsLong(String key, long defaultValue) {
		String value = getProperty(key);
		if (value == null || value.isEmpty()) {
			return defaultValue;
		}
		try {
			return Long.parseLong(value);
		} catch (NumberFormatException e) {
			log.warn("setting " + key + "=" + value + " is not an integer; using " + defaultValue);
			return defaultValue;
		}
	}

	public double getPropertyAsDouble(String key, double defaultValue) {
		String value = getProperty(key);
		if (value == null || value.isEmpty()) {
			return defaultValue;
		}
		try {
			return Double.parseDouble(value);
		} catch (NumberFormatException e) {
			log.warn("setting " + key + "=" + value + " is not a number; using " + defaultValue);
			return defaultValue;
		}
	}
}
