/*
 * Builds the licensing PDF report. The constructor wraps the license manager in a LicenseAPI and
 * fixes the report locale. generateReport then checks that the requested name stays inside the
 * exported-files directory, creates an XIVPDDocument, builds the license status page, the usable
 * capacity page and the front page in that order, saves the file, and always closes the document.
 * main runs the generator on TestLicenseDataManager and opens the resulting file with the desktop.
 */
package com.obtaren.msms.trendanalysis.licensing.report;

import com.obtaren.core.MsmsException;
import com.obtaren.core.common.MSMSConf;
import com.obtaren.msms.engine.UserAuthData;
import com.obtaren.msms.interfaces.IUserAuthData;
import com.obtaren.msms.license.ILicenseManager;
import com.obtaren.msms.trendanalysis.capacityplanning.report.AdditionalReportParams;
import com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.infra.XIVPDDocument;
import com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.pages.FrontPagePDF;
import com.obtaren.msms.trendanalysis.licensing.report.model.LicenseAPI;
import com.obtaren.msms.trendanalysis.licensing.report.model.pages.LicensePage;
import com.obtaren.msms.trendanalysis.licensing.report.model.pages.LicensesStatusPage;
import com.obtaren.msms.trendanalysis.licensing.report.model.pages.UsableCapacityPage;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Locale;

import org.apache.log4j.Logger;

public class LicenseReportGenerator {
	
	/**
	 * Static, so every new generator replaces the formatter shared by all instances; it uses the
	 * JVM default locale, not the report locale.
	 */
	public static SimpleDateFormat dateMonthFormat;
	
	private IUserAuthData userAuthData;
    private LicenseAPI licenseAPI;
	
	private Locale locale;
	
	private final static Logger log = Logger.getLogger(LicenseReportGenerator.class);	
	
	public LicenseReportGenerator(ILicenseManager dataManager, IUserAuthData userAuthData, AdditionalReportParams reportParams) {
		this.userAuthData = userAuthData;
		licenseAPI = new LicenseAPI(dataManager);
		
		// Reports are built in US English whatever locale the caller's params carry.
		locale = new Locale("en", "US");
		
		dateMonthFormat = new SimpleDateFormat("MMM", Locale.getDefault());
	}

	/*
	 *  Generates the licensing report as a PDF in the exported files directory and returns its file
	 * 
	 */
	public File generateReport(Collection<String> authorizedSystemsIds, Collection<String> notAuthorizedSystemsIds,
			String userSuppliedFileName) throws MsmsException {

		if(log.isDebugEnabled()){
			log.debug("Creating Licensing report. File: " + userSuppliedFileName);
		}
		XIVPDDocument doc = null;
		File reportFile = null;
		
		File exportDir = new File(MSMSConf.getExportedFilesDir() + File.separator);
		File requestedFile = new File(MSMSConf.getExportedFilesDir() + File.separator + userSuppliedFileName);
		// A name such as "../x.pdf" resolves outside the export directory and is rejected before
		// any document is opened.
		if (!isInsideDirectory(exportDir, requestedFile)) {
			throw new IllegalArgumentException("Invalid report file name: " + userSuppliedFileName);
		}
		
		try {
			reportFile = requestedFile;
			
			String userGuideLink = "http://docs.example/help/Operations_Guide.pdf";

			// userAuthData must be non-null; a null would fail inside the try and surface as
			// IllegalStateException.
			AdditionalReportParams reportParams = new AdditionalReportParams(locale, userAuthData.getName(), userGuideLink);
			
			reportParams.setPropertiesFileName("conf/license_report.properties");
			
			doc = new XIVPDDocument( reportParams );
		
            LicensePage page = new LicensesStatusPage(doc, this.licenseAPI);
            page.createPage();
            
            page = new UsableCapacityPage(doc, this.licenseAPI);
            page.createPage();
            
            FrontPagePDF fronPage = new LicenseFrontPage(doc);
            fronPage.createPage();
			
            doc.save( reportFile.getAbsolutePath() );
        } catch (Exception e) {
            log.error("Failed create xml document.", e);
            throw new IllegalStateException("Failed to generate report: " + userSuppliedFileName, e);
        } finally {
            // Runs on success and on failure; a close error is only logged, so it never hides the
            // original exception or the returned file.
            if (doc != null) {
                try {
                    doc.close();
                } catch (IOException e) {
                    log.error("Failed to close xml document.");
                }
            }
        }
        log.info("Report was generated and saved successfully.");
        return reportFile;
	}
	
	/**
	 * Canonical paths resolve ".." and symbolic links before the compare. Adding a trailing
	 * separator stops "/exp/a" from passing as inside "/ex". An IOException counts as outside.
	 */
	private static boolean isInsideDirectory(File dir, File file) {
		try {
			String dirPath = dir.getCanonicalPath();
			if (!dirPath.endsWith(File.separator)) {
				dirPath = dirPath + File.separator;
			}
			return file.getCanonicalPath().startsWith(dirPath);
		} catch (IOException e) {
			return false;
		}
	}
	
	
	/**
	 * Manual run with fixed test data. The system id collections are passed as null because
	 * generateReport does not read them.
	 */
	public static void main(String[] args) {
		String userGuideLink = "http://docs.example/help/Operations_Guide.pdf";
		AdditionalReportParams params = new AdditionalReportParams(new Locale("he", "il"), "admin", userGuideLink);
		
		TestLicenseDataManager dataManagerTest = new TestLicenseDataManager();
		
		LicenseReportGenerator rg =  new LicenseReportGenerator(dataManagerTest, new UserAuthData("admin", "password"), params);
		
		String fname = "TestPDF.pdf";
		File file = null;
		try {
			file = rg.generateReport(null, null, fname);
			
			
			// Waits before asking the desktop to open the saved file.
			Thread.sleep(3000);
			
		     Desktop desktop = Desktop.getDesktop();
				if (desktop.isSupported(Desktop.Action.OPEN)) {
					desktop.open(file);
				} else {
					System.out.println("Open is not supported");
				}
			
		} catch (MsmsException|InterruptedException|IOException e) {
			e.printStackTrace();
		}
		
	     
	}
}
