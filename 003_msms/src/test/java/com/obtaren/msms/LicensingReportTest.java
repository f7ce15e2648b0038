/*
 * Creates a current leased licence, generates the licensing report as a PDF and checks that the
 * extracted text names that licence and contains the report's headings. The licence is identified
 * only by its description, which carries a number taken from System.nanoTime. tearDown removes
 * every licence with exactly that description after the test.
 */
package com.obtaren.msms;

import static org.junit.Assert.assertTrue;

import com.obtaren.core.common.Constants;
import com.obtaren.msms.engine.UserAuthData;
import com.obtaren.msms.license.License;
import com.obtaren.msms.persistent_database.dbOperations.DbOperationsTypes.LicenseOperationType;
import com.obtaren.msms.persistent_database.dbOperations.LicenseOperation;
import com.obtaren.msms.trendanalysis.capacityplanning.report.AdditionalReportParams;

import java.io.File;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.util.PDFTextStripper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class LicensingReportTest {

	private RemoteMishmash mishmash;
	/**
	 * Matched exactly in tearDown and searched for in the report text.
	 */
	private final String description = "report " + Long.toString(System.nanoTime() % 100000);

	@Before
	public void setUp() throws Exception {
		mishmash = TestServer.use();
	}

	@After
	public void tearDown() throws Exception {
		for (License license : mishmash.getLiceningData().getLicensesDataList()) {
			if (description.equals(license.getDescription())) {
				LicenseOperation remove = new LicenseOperation(LicenseOperationType.REMOVE_LICENSE);
				remove.setId(license.getId());
				mishmash.performDbOperation("test", remove, null);
			}
		}
	}

	@Test
	public void reportListsLicencesAndUsage() throws Exception {
		LicenseOperation create = new LicenseOperation(LicenseOperationType.CREATE_LICENSE);
		create.setType(Constants.LicenseType.LEASED_FIXED);
		create.setDescription(description);
		// Valid from one day ago to thirty days ahead, so the licence is current when the report
		// is built.
		create.setStartDate(new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1)));
		create.setExpirationDate(new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(30)));
		create.setCapacity(300L);
		mishmash.performDbOperation("test", create, null);

		// The returned value is the report's file name, which is resolved below under
		// exported_files in TestServer.home().
		String name = mishmash.generateLicensingReport(new UserAuthData("admin", "adminadmin"), null,
				"licensing-" + System.nanoTime() + ".pdf", new AdditionalReportParams(Locale.US, "admin"));

		File report = new File(TestServer.home(), "exported_files/" + name);
		PDDocument document = PDDocument.load(report);
		try {
			// PDFBox extracts the text of the whole document. That text is also the failure
			// message, so a miss shows what the report held.
			String text = new PDFTextStripper().getText(document);
			assertTrue(text, text.contains(description));
			assertTrue(text, text.contains("Total Usable Capacity"));
			assertTrue(text, text.contains("License History - Last 12 Months"));
		} finally {
			// Closed and deleted even when an assertion fails, so no report file is left behind.
			document.close();
			report.delete();
		}
	}
}
