/*
 * Static file helpers for the server. Exported files are read in chunks with readBytesFromFile,
 * whose returned counts tell where the next chunk starts, and written with appendBytesToFile.
 * gatherLogs zips the server log folder into the exported files folder through addToZip, which
 * ScriptUtil also uses for the audit log. saveObjectsToFile turns consolidated objects into a CSV
 * file, and the rest list, name, read and delete single files.
 */
package com.obtaren.core.common.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;

import com.obtaren.core.MsmsException;
import com.obtaren.core.common.MSMSConf;
import com.obtaren.msms.consolidated.infras.ConsolidatedObject;

/**
 * File helpers of the server: the exported files (reading and writing them in chunks, exporting a
 * view to CSV), the server logs and the upgrade logs.
 */
public class FileUtil {

	private static final Logger log = Logger.getLogger(FileUtil.class);

	/**
	 * Regex class of backslash, slash, colon, asterisk, question mark, double quote, angle
	 * brackets, bar and every control character.
	 */
	private static final String INVALID_FILE_NAME_CHARS = "[\\\\/:*?\"<>|\\p{Cntrl}]";

	/**
	 * Reads at most maxBytes bytes of the file from the offset startFrom.
	 * @return the bytes read, with (the number of bytes read, the number of bytes left after them)
	 */
	public static Pair<byte[], Pair<Integer, Integer>> readBytesFromFile(String path, int startFrom, int maxBytes)
			throws IOException {
		RandomAccessFile file = new RandomAccessFile(path, "r");
		try {
			long length = file.length();
			// The offset is clamped to [0, length]. E.g. a 100-byte file read with startFrom 90
			// and maxBytes 50 gives 10 bytes and reports (10, 0). An offset at or past the end
			// reads an empty array.
			long start = Math.min(Math.max(startFrom, 0), length);
			// A negative maxBytes reads nothing; the int cast holds because the value is never
			// above maxBytes.
			int toRead = (int) Math.min(Math.max(maxBytes, 0), length - start);
			byte[] data = new byte[toRead];
			file.seek(start);
			file.readFully(data);
			// start plus the read count is the offset of the next chunk; 0 here means this chunk
			// reached the end of the file.
			int left = (int) (length - start - toRead);
			return new Pair<byte[], Pair<Integer, Integer>>(data, new Pair<Integer, Integer>(toRead, left));
		} finally {
			file.close();
		}
	}

	/** Appends the first length bytes of data to the file, creating it when missing. */
	public static void appendBytesToFile(String path, byte[] data, int length) throws IOException {
		// Null data or a non-positive length writes nothing and does not create the file.
		if (data == null || length <= 0) {
			return;
		}
		OutputStream os = new FileOutputStream(path, true);
		try {
			// A length above data.length is cut to the array size rather than failing.
			os.write(data, 0, Math.min(length, data.length));
		} finally {
			os.close();
		}
	}

	public static void deleteFile(String path) {
		File file = new File(path);
		// A missing file is not an error; only a failed delete of an existing file is logged.
		if (file.exists() && !file.delete()) {
			log.error("Failed to delete file " + path);
		}
	}

	/** @return the text of the file (UTF-8) */
	public static String getFileContent(File file) {
		try {
			return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			// The IOException is rethrown wrapped in MsmsException, with the full path in the
			// first message and only the file name in the second.
			throw new MsmsException("Failed to read file " + file, "Failed to read file " + file.getName(), e);
		}
	}

	/**
	 * @return at most count files of the folder whose names start with prefix, the most recently
	 *         modified first; empty when the folder does not exist
	 */
	public static List<File> getLastFilesModified(String dir, final String prefix, int count) {
		File[] files = new File(dir).listFiles();
		// listFiles gives null when the folder is missing or is not a folder, and that case
		// returns an empty list.
		if (files == null) {
			return new ArrayList<File>();
		}
		List<File> matching = new ArrayList<File>();
		for (File f : files) {
			// A null prefix takes every file; subfolders are never taken.
			if (f.isFile() && (prefix == null || f.getName().startsWith(prefix))) {
				matching.add(f);
			}
		}
		Collections.sort(matching, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				// Comparing b before a orders by modification time descending, newest first.
				return Long.compare(b.lastModified(), a.lastModified());
			}
		});
		// A negative count gives an empty list through max(count, 0). The sublist is copied so the
		// result holds no view of matching.
		return matching.size() > count ? new ArrayList<File>(matching.subList(0, Math.max(count, 0))) : matching;
	}

	/** @return the text with every character that a file name may not hold replaced by '_' */
	public static String getValidFileName(String name) {
		if (name == null) {
			return null;
		}
		// Trimming runs after the replacement, e.g. " a/b:c " becomes "a_b_c".
		return name.replaceAll(INVALID_FILE_NAME_CHARS, "_").trim();
	}

	/**
	 * Zips the server logs (the files of the folder server/logs under the root home) into the
	 * exported files folder.
	 * @return the name of the zip file, to be read with the exported files calls
	 */
	public static String gatherLogs() throws IOException {
		File logsDir = new File(MSMSConf.getMsmsRootHome() + File.separator + "server" + File.separator + "logs");
		File[] logs = logsDir.listFiles();
		if (logs == null) {
			throw new IOException("No logs folder " + logsDir);
		}
		// The timestamp has second resolution, so two calls within the same second name the same
		// zip, and the later call overwrites it.
		String name = "logs_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".zip";
		File target = new File(MSMSConf.getExportedFilesDir(), name);
		// Sorting by path makes the zip entries follow file name order.
		Arrays.sort(logs);
		// Closing in finally releases the stream even when adding a file fails part way.
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(target));
		try {
			for (File f : logs) {
				if (f.isFile()) {
					addToZip(zip, f);
				}
			}
		} finally {
			zip.close();
		}
		log.info("gathered " + logs.length + " log files into " + target);
		return name;
	}

	/**
	 * Package-private so ScriptUtil can zip the audit log. Each entry is named by the bare file
	 * name, with no folder part.
	 */
	static void addToZip(ZipOutputStream zip, File file) throws IOException {
		zip.putNextEntry(new ZipEntry(file.getName()));
		InputStream is = new FileInputStream(file);
		try {
			byte[] buf = new byte[8192];
			int n;
			// read returns -1 at end of stream, which the > 0 test also stops on.
			while ((n = is.read(buf)) > 0) {
				zip.write(buf, 0, n);
			}
		} finally {
			is.close();
		}
		zip.closeEntry();
	}

	/**
	 * Writes the objects to a CSV file (UTF-8): a header line with every field name that any object
	 * has, in the order first met, then one line per object.
	 */
	public static void saveObjectsToFile(String path, List<ConsolidatedObject> objects) throws IOException {
		List<Map<String, IMsmsParameterValue>> rows = new ArrayList<Map<String, IMsmsParameterValue>>();
		Set<String> fields = new LinkedHashSet<String>();
		for (ConsolidatedObject object : objects) {
			// Raw data is converted only when the object has no converted data yet.
			if (object.getObjectData() == null) {
				object.convertRawData();
			}
			Map<String, IMsmsParameterValue> data = object.getObjectData();
			rows.add(data);
			// The LinkedHashSet keeps each field name once, in the order first met across all
			// objects.
			fields.addAll(data.keySet());
		}
		Writer w = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path), StandardCharsets.UTF_8));
		try {
			writeCsvLine(w, new ArrayList<String>(fields));
			for (Map<String, IMsmsParameterValue> row : rows) {
				List<String> values = new ArrayList<String>(fields.size());
				for (String field : fields) {
					IMsmsParameterValue value = row.get(field);
					// A field the object lacks, or a null value, gives an empty cell, so every
					// line has one cell per header field.
					values.add(value == null || value.getValue() == null ? "" : value.getValue().toString());
				}
				writeCsvLine(w, values);
			}
		} finally {
			w.close();
		}
	}

	private static void writeCsvLine(Writer w, List<String> values) throws IOException {
		for (int i = 0; i < values.size(); i++) {
			if (i > 0) {
				w.write(',');
			}
			String v = values.get(i);
			// A value holding a comma, double quote, CR or LF is quoted with its inner quotes
			// doubled; e.g. a"b,c is written as "a""b,c".
			if (v.indexOf(',') >= 0 || v.indexOf('"') >= 0 || v.indexOf('\n') >= 0 || v.indexOf('\r') >= 0) {
				v = '"' + v.replace("\"", "\"\"") + '"';
			}
			w.write(v);
		}
		// Every line, the header included, ends with CRLF.
		w.write("\r\n");
	}
}
