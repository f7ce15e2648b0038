package com.obtaren.msms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.obtaren.core.state.IUserCredentialsProvider;
import com.obtaren.msms.engine.UserAuthData;
import com.obtaren.msms.interfaces.IUserAuthData;
import com.obtaren.msms.trendanalysis.capacityplanning.management.AbstractCapacityDataManager.OpStatus;
import com.obtaren.msms.trendanalysis.capacityplanning.management.Sample;
import com.obtaren.msms.trendanalysis.capacityplanning.report.AdditionalReportParams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.util.PDFTextStripper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.StorageSystemStandIn;

/**
 * Capacity sampling, reports, import and reset through the server, against a stand-in system that
 * has one domain (d1, holding pool p2) besides the pools without a domain.
 */
public class CapacityReportsTest {

	/**
	 * Upper bound on polling in waitForSamplesFile.
	 */
	private static final long TIMEOUT_MS = 30000;
	/**
	 * Length of a day in milliseconds, used to round timestamps down to whole days.
	 */
	private static final long DAY = TimeUnit.DAYS.toMillis(1);

	private RemoteMishmash mishmash;
	private final IUserCredentialsProvider admin = TestServer.credentials("adminadmin");
	/**
	 * The same admin account as a user-auth pair, for the calls that take IUserAuthData.
	 */
	private final IUserAuthData user = new UserAuthData("admin", "adminadmin");
	private StorageSystemStandIn standIn;
	private String systemId;

	@Before
	public void setUp() throws Exception {
		mishmash = TestServer.use();
		// From pool 102's element on, the first domain_uid -1 becomes 901. The text domain_list
		// domain_global_list is removed. Two object lists are inserted before the list-commands
		// marker, which is written back after them: d1 with hard capacity 2000, and the global
		// domain with 1013. The served data must contain pool 102, or indexOf returns -1 and
		// substring throws.
		standIn = TestServer.startStandIn(data -> {
			int pool2 = data.indexOf("<pool id=\"102\">");
			return (data.substring(0, pool2) + data.substring(pool2).replaceFirst("<domain_uid value=\"-1\"/>", "<domain_uid value=\"901\"/>"))
					.replace("domain_list domain_global_list", "").replace("<!-- list commands",
					"<objects list=\"domain_list\" tag=\"domain\" context=\"exported_domains\" prefix=\"domain\">"
					+ "<domain id=\"901\"><name value=\"d1\"/><hard_capacity value=\"2000\"/><free_hard_capacity value=\"987\"/>"
					+ "<used_hard_capacity value=\"51\"/><used_pools value=\"1\"/></domain></objects>"
					+ "<objects list=\"domain_global_list\" tag=\"global_domain\" context=\"\" prefix=\"\">"
					+ "<global_domain id=\"0\"><name value=\"global\"/><hard_capacity value=\"1013\"/><free_hard_capacity value=\"0\"/>"
					+ "<used_hard_capacity value=\"85\"/><used_pools value=\"1\"/></global_domain></objects>\n  <!-- list commands");
		});
		systemId = mishmash.addMachineByAddressToMonitor(admin, "127.0.0.1:" + standIn.getPort());
		// Waiting for the load lets the sampler and the reports see the system's pools.
		TestServer.waitUntilLoaded(systemId);
		// Wipes all capacity data so samples from earlier tests or runs do not leak in.
		mishmash.resetCapacityData(true, null, user);
	}

	@After
	public void tearDown() throws Exception {
		mishmash.removeMachineByIdFromMonitor(admin, systemId);
		standIn.stop();
	}

	@Test
	public void samplerWritesPoolsAndDomainsOfLoadedSystem() throws Exception {
		// Runs the sampler on the test thread instead of waiting for its schedule; the samples
		// file is then polled for rather than read once.
		mishmash.monitor.getCapacitySamplerTask().run();

		String samples = waitForSamplesFile("system_start,\"" + systemId + "\"");
		// available hard capacity of p1: hard size 1013 less snapshot reserve 103
		assertTrue(samples, samples.contains("pool_start,\"101\",\"p1\",910"));
		assertTrue(samples, samples.contains("domain_start,\"901\",\"d1\",2000"));
		// Pools without a domain are reported under domain -1 named no-domain.
		assertTrue(samples, samples.contains("domain_start,\"-1\",\"no-domain\",1013"));
	}

	@Test
	public void capacityReportIsZipOfCsvAndPdfWithForecastPagesAndTrendGraphs() throws Exception {
		// Midnight UTC, 30 days back: the integer division drops the time of day. For example,
		// 1,700,000,000,000 ms / 86,400,000 gives 19675 days, and times DAY gives
		// 1,699,920,000,000.
		long day = System.currentTimeMillis() / DAY * DAY - 30 * DAY;
		// Thirty daily system samples rising by 50, from 1000 to 2450, give the forecast a trend
		// to extend; the system header is stamped with the last day.
		StringBuilder samples = new StringBuilder("version,2.0\n\nsystem_start,\"" + systemId + "\",\"standin-1\",\""
				+ (day + 29 * DAY) + "\",161326\n");
		for (int i = 0; i < 30; i++) {
			samples.append("\"").append(day + i * DAY).append("\",").append(1000 + 50 * i).append("\n");
		}
		importSamples(samples.append("capacity_data_file_end\n").toString());

		// nanoTime makes the report name unique, so an export from an earlier run cannot be picked
		// up.
		String name = mishmash.generateCapacityReports(user, new ArrayList<String>(Arrays.asList(systemId)),
				"capacity-" + System.nanoTime(), new AdditionalReportParams(Locale.US, "admin"));

		// The report is a zip under exported_files in the server home, named by the returned name.
		Map<String, byte[]> entries = unzip(new File(TestServer.home(), "exported_files/" + name));
		String csv = null;
		byte[] pdf = null;
		for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
			if (entry.getKey().endsWith(".csv")) {
				csv = new String(entry.getValue(), "UTF-8");
			} else if (entry.getKey().endsWith(".pdf")) {
				pdf = entry.getValue();
			}
		}
		assertNotNull(entries.keySet().toString(), csv);
		// the system's row of the systems summary: its name, model and state
		assertTrue(csv, csv.contains("\nstandin-1,214,on,"));
		// admin is also the server's robot user, which may see the summary of every system
		assertFalse(csv, csv.contains("not authorized"));
		assertNotNull(entries.keySet().toString(), pdf);
		PDDocument document = PDDocument.load(new ByteArrayInputStream(pdf));
		try {
			String text = new PDFTextStripper().getText(document);
			assertTrue(text, text.contains("Systems Allocation Forecast"));
			assertTrue(text, text.contains("Pools Usage Forecast"));
			// the graph of the system, below the forecast on the same page
			assertTrue(text, text.contains("Figure 1.1"));
		} finally {
			document.close();
		}
	}

	@Test
	public void importedSamplesAreKeptUntilReset() throws Exception {
		// Midnight UTC, ten days back.
		long day = System.currentTimeMillis() / DAY * DAY - 10 * DAY;
		// An import file in export format: a version header, a system block with one sample, a
		// pool block for p1 and the end marker.
		importSamples("version,2.0\n\nsystem_start,\"" + systemId + "\",\"standin-1\",\"" + day + "\",161326\n"
				+ "\"" + day + "\",4321\n\npool_start,\"101\",\"p1\",910\n\"" + day + "\",60,1013,103\n"
				+ "capacity_data_file_end\n");
		List<Sample> imported = mishmash.monitor.getCapacityDataManager().getCapacitySampledDataCopy()
				.get(systemId).getSystemSamples();
		assertEquals(day, imported.get(0).getTimestamp());
		assertEquals(4321, imported.get(0).getValue());

		assertEquals(OpStatus.RESET_ALL_DATA_SUCCESS, mishmash.resetCapacityData(true, null, user));
		// A second full reset reports already empty, which shows that the first one removed the
		// imported data.
		assertEquals(OpStatus.RESET_ALL_DATA_ALREADY_EMPTY, mishmash.resetCapacityData(true, null, user));
		// found by the address of its management IP interface (not by the address it was added by)
		assertEquals(OpStatus.RESET_SYSTEM_DATA_NOT_EXIST, mishmash.resetCapacityData(false, new String[] { "127.0.0.2" }, user));
	}

	@Test
	public void importedSystemNameKeepsItsComma() throws Exception {
		long day = System.currentTimeMillis() / DAY * DAY - 10 * DAY;
		// The quoted system name holds a comma, which the import must not treat as a field
		// separator.
		importSamples("version,2.0\n\nsystem_start,\"" + systemId + "\",\"standin, 1\",\"" + day + "\",161326\n"
				+ "\"" + day + "\",4321\ncapacity_data_file_end\n");
		assertEquals("standin, 1", mishmash.monitor.getCapacityDataManager().getCapacitySampledDataCopy()
				.get(systemId).getSystemName());
	}

	/** Imports the samples as an exported samples file. */
	private void importSamples(String samples) throws Exception {
		// Written inside the server home, then imported by its path.
		File exported = File.createTempFile("capacity-export", ".dat", TestServer.home());
		Files.write(exported.toPath(), samples.getBytes("UTF-8"));
		assertTrue(mishmash.importCapacityData(exported.getPath(), user));
	}

	/**
	 * Polls every 100 ms until the file holds both the expected text and the end marker, so a
	 * half-written file does not pass. A missing file reads as empty. After TIMEOUT_MS the
	 * assertion fails with the last content in its message.
	 */
	private String waitForSamplesFile(String expected) throws Exception {
		File file = new File(TestServer.home(), "data/capacity_samples.dat");
		long end = System.currentTimeMillis() + TIMEOUT_MS;
		while (true) {
			String content = file.isFile() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "";
			if (content.contains(expected) && content.contains("capacity_data_file_end")) {
				return content;
			}
			assertTrue("no " + expected + " in " + content, System.currentTimeMillis() < end);
			Thread.sleep(100);
		}
	}

	/**
	 * Reads each entry fully into memory, keyed by name; a later entry with the same name replaces
	 * the earlier one.
	 */
	private static Map<String, byte[]> unzip(File zip) throws Exception {
		Map<String, byte[]> entries = new HashMap<String, byte[]>();
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int length;
				while ((length = in.read(buffer)) > 0) {
					out.write(buffer, 0, length);
				}
				entries.put(entry.getName(), out.toByteArray());
			}
		}
		return entries;
	}
}
