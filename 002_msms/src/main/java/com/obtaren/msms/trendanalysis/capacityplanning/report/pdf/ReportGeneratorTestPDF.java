/*
 * Builds a sample capacity-planning PDF report from synthetic data, saves it as TestPDF.pdf and
 * asks the Windows shell to open it. main creates one XIVPDDocument and, for the selected UseCase,
 * calls the forecast-page, growth-rate-page and linear-graph-page helpers in a fixed order; each
 * helper appends its pages to the shared document as it runs. The helpers fill ThresholdLists,
 * GrowthRate, DomainsGrowthRate and CapacityDataPDF lists with fixed counts, fixed values or
 * random walks before handing them to the page classes. The static flag growthRatePageExists is
 * written by main before any linear graph page is added and is read when each of those pages is
 * requested.
 */
package com.obtaren.msms.trendanalysis.capacityplanning.report.pdf;

import com.obtaren.msms.trendanalysis.capacityplanning.management.Sample;
import com.obtaren.msms.trendanalysis.capacityplanning.report.AdditionalReportParams;
import com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.infra.XIVPDDocument;
import com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.model.CapacityDataPDF;
import com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.model.CapacityDataPDF.CapacityDataType;
import com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.model.DomainsGrowthRate;
import com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.model.ForecastValues;
import com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.model.GrowthRate;
import com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.model.ThresholdContainer;
import com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.model.ThresholdInfo;
import com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.model.ThresholdLists;
import com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.pages.DomainsGrowthRatePDF;
import com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.pages.DomainsPagePDF;
import com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.pages.ForecastPagePDF;
import com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.pages.GrowthRatePagePDF;
import com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.pages.LinearGraphPagePDF;
import com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.pages.PoolsGrowthRatePDF;
import com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.pages.PoolsPagePDF;
import com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.pages.SystemsGrowthRatePDF;
import com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.pages.SystemsPagePDF;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.TimeUnit;

public class ReportGeneratorTestPDF {

	/**
	 * Milliseconds added to the current time to build WITH_FORECAST; 100,000,000 ms is about 27.8
	 * hours.
	 */
	private static final int DAY_OFFSET = 100000000;
	/**
	 * Computed once at class load, so every ThresholdInfo created with a forecast carries the same
	 * timestamp, later than the time the program started.
	 */
	private static final long WITH_FORECAST = System.currentTimeMillis()+DAY_OFFSET;
	/**
	 * Timestamp given to ThresholdInfo entries that have no forecast; it is always paired with a
	 * false forecast flag in setThresholds.
	 */
	private static final long NO_FORECAST = -1;
	private static final long SMALL_SIZE = 17;
	private static final long MEDIUM_SIZE = 1345;
	private static final long LARGE_SIZE = 1234567;
	/**
	 * Starts true and is set false only by the two without-forecast branches of main;
	 * addLinearGraphPages passes 3 while it is true and 2 once it is false.
	 */
	private static boolean growthRatePageExists = true;

	/**
	 * Selects which sets of pages main and the helpers produce; ALL turns on every block in every
	 * helper, while the other values turn on only the blocks that name them.
	 */
	public static enum UseCase {
		ALL,
		FULL_DOCUMENT, // 54 objects
		FOUR_SYSTEMS_WITHOUT_FORECAST,
		TWELVE_SYSTEMS_WITHOUT_FORECAST,
		FOUR_DOMAINS_WITHOUT_FORECAST,
		TWELVE_DOMAINS_WITHOUT_FORECAST,
		BIG_DATA,
		FOUR_SYSTEMS_WITH_FORECAST_UNDER_THRESHOLD, 
		FOUR_SYSTEMS_WITH_FORECAST_HIGH_THRESHOLD,
		THREE_SYSTEMS, // 3 system , pools or domains (according to type) in different combinations (for each threshold list)
		ONE_SYSTEM, // 1 system , pool or domain	 (according to type), with forecast only
	}

	/**
	 * Adds content pages first, then headers, footers, the front page and the TOC, then saves,
	 * closes and opens the file; any exception along the way is printed and the program ends.
	 */
	public static void main(String args[]) {
		XIVPDDocument doc = null;
		try
		{
			String userGuideLink = "http://docs.example/help/operations_guide.pdf";
			// The report is built with a Hebrew (Israel) locale, a user name and a help link
			// passed through AdditionalReportParams.
			doc = new XIVPDDocument(new AdditionalReportParams(new Locale("he", "il"), "admin", userGuideLink));

			// Fixed to ALL, so only the first branch below runs; changing this assignment is the
			// way to exercise the other branches.
			UseCase useCase = UseCase.ALL;
			// This branch alone splits the report into three document parts: part 1 for systems,
			// part 2 for domains and part 3 for pools, each with its forecast, growth rate and
			// linear graph pages in that order.
			if ((useCase == UseCase.ALL) || (useCase == UseCase.FULL_DOCUMENT) || (useCase == UseCase.BIG_DATA)|| (useCase == UseCase.FOUR_SYSTEMS_WITH_FORECAST_UNDER_THRESHOLD)|| (useCase == UseCase.FOUR_SYSTEMS_WITH_FORECAST_HIGH_THRESHOLD)) {
				// The part number must be set before the pages of that part are added, since the
				// following helper calls append to whatever part is current.
				doc.setCurrentDocumentPart(1);
				addForecastPages(doc, CapacityDataType.SYSTEM, useCase);
				addSystemOrPoolsGrowthRatesPages(doc, true, useCase);
				addLinearGraphPages(doc, CapacityDataType.SYSTEM, useCase);

				doc.setCurrentDocumentPart(2);
				addForecastPages(doc, CapacityDataType.DOMAIN, useCase);
				addDomainGrowthRatesPages(doc, useCase);
				addLinearGraphPages(doc, CapacityDataType.DOMAIN, useCase);

				doc.setCurrentDocumentPart(3);
				addForecastPages(doc, CapacityDataType.POOL, useCase);
				addSystemOrPoolsGrowthRatesPages(doc, false, useCase);
				addLinearGraphPages(doc, CapacityDataType.POOL, useCase);
			} else if ((useCase == UseCase.FOUR_SYSTEMS_WITHOUT_FORECAST) || (useCase == UseCase.TWELVE_SYSTEMS_WITHOUT_FORECAST)) {
				growthRatePageExists = false;
				addForecastPages(doc, CapacityDataType.SYSTEM, useCase);
				addLinearGraphPages(doc, CapacityDataType.SYSTEM, useCase);
			} else if ((useCase == UseCase.FOUR_DOMAINS_WITHOUT_FORECAST) || (useCase == UseCase.TWELVE_DOMAINS_WITHOUT_FORECAST)) {
				growthRatePageExists = false;
				addForecastPages(doc, CapacityDataType.DOMAIN, useCase);
				addLinearGraphPages(doc, CapacityDataType.DOMAIN, useCase);
			} else if (useCase == UseCase.THREE_SYSTEMS) {
				addForecastPages(doc, CapacityDataType.SYSTEM, useCase);
				addSystemOrPoolsGrowthRatesPages(doc, true, useCase);
				addLinearGraphPages(doc, CapacityDataType.SYSTEM, useCase);
			} else if (useCase == UseCase.ONE_SYSTEM) {
				addForecastPages(doc, CapacityDataType.SYSTEM, useCase);
				addSystemOrPoolsGrowthRatesPages(doc, true, useCase);
			}
			// Runs only after every content page has been added by the branches above.
			doc.addPageFooterAndHeader();
			doc.addFrontPageAndTOC();
			// The file is written to the current working directory under a fixed name, so each run
			// replaces the previous output.
			doc.save("TestPDF.pdf");
			doc.close();
			Runtime rt = Runtime.getRuntime();
			// Hands the file name to the Windows command shell, which opens it with the associated
			// viewer; the process is started and not waited on.
			rt.exec("cmd /c start TestPDF.pdf");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Fills one ThresholdContainer with four period lists (current, 3, 6 and 12 months) and
	 * renders a forecast page after each enabled block; the container and its lists are reused
	 * across blocks, so every later block clears each list before refilling it. In each block the
	 * entries added per period add up to the value passed to setNumberOfObjects, e.g. 54 in the
	 * FULL_DOCUMENT block.
	 */
	private static void addForecastPages(XIVPDDocument doc,
			CapacityDataType type, UseCase useCase) {
		ThresholdContainer container = new ThresholdContainer();
		String systemPrefix = "XIV ";
		// Object names use the system prefix for systems, so system and object names share the
		// same start; domains and pools get their own prefixes.
		String objectNamePrefix = type.equals(CapacityDataType.SYSTEM) ? 
				"XIV " : type.isDomain() ? 
						"Domain " : "Pool ";

		// The page class is picked by type: systems first, then any type for which isDomain is
		// true, and every other type falls through to the pool page.
		ForecastPagePDF page = type.equals(CapacityDataType.SYSTEM) ? new SystemsPagePDF(doc) : 
			type.isDomain() ?	new DomainsPagePDF(doc) : new PoolsPagePDF(doc);

			// These references are taken once; later blocks clear and refill the same lists, and
			// some blocks fetch them again from the container before clearing.
			ThresholdLists currentState = container.getCurrentState(); 
			ThresholdLists next3Months = container.getNext3Months();
			ThresholdLists next6Months = container.getNext6Months();
			ThresholdLists next12Months = container.getNext12Months();

			// Unlike the later blocks, this one does not clear the lists first. ForecastValues is
			// reused, so counts accumulate: current gets 1 medium-without, 2 under-with and 1
			// under-without (4 entries); 3 months changes under-with to 1 and adds 1 medium-with
			// (still 4); 6 and 12 months swap the medium-with for 1 high-with (4 each).
			if (useCase == UseCase.ALL) {
				container.setNumberOfObjects(4);

				ForecastValues forecastValues = new ForecastValues();
				forecastValues.setObjectsMediumThresholdWithoutForecast(1);
				forecastValues.setObjectsUnderThresholdWithForecast(2);
				forecastValues.setObjectsUnderThresholdWithoutForecast(1);
				setThresholds(currentState,forecastValues, systemPrefix, objectNamePrefix);

				forecastValues.setObjectsUnderThresholdWithForecast(1);
				forecastValues.setObjectsMediumThresholdWithForecast(1);
				setThresholds(next3Months,forecastValues, systemPrefix, objectNamePrefix);

				forecastValues.setObjectsMediumThresholdWithForecast(0);
				forecastValues.setObjectsHighThresholdWithForecast(1);
				setThresholds(next6Months,forecastValues, systemPrefix, objectNamePrefix);
				setThresholds(next12Months,forecastValues, systemPrefix, objectNamePrefix);

				page.createPage(container);
			}
			// Four objects that all lack a forecast and stay under every threshold, with the same
			// counts in all four periods.
			if ((useCase == UseCase.ALL) || (useCase == UseCase.FOUR_SYSTEMS_WITHOUT_FORECAST) || (useCase == UseCase.FOUR_DOMAINS_WITHOUT_FORECAST)) {
				container.setNumberOfObjects(4);

				ForecastValues forecastValues = new ForecastValues();
				currentState.clear();
				forecastValues.setObjectsUnderThresholdWithoutForecast(4);
				setThresholds(currentState,forecastValues, systemPrefix, objectNamePrefix);

				next3Months = container.getNext3Months();
				next3Months.clear();
				setThresholds(next3Months,forecastValues, systemPrefix, objectNamePrefix);

				next6Months = container.getNext6Months();
				next6Months.clear();
				setThresholds(next6Months,forecastValues, systemPrefix, objectNamePrefix);

				next12Months = container.getNext12Months();
				next12Months.clear();
				setThresholds(next12Months,forecastValues, systemPrefix, objectNamePrefix);

				page.createPage(container);
			}
			// Three objects: current and 3 months get 1 under-with, 1 under-without and 1
			// medium-with; 6 months turns the under-with into a low-with; 12 months keeps only the
			// under-without plus 2 medium-with, still 3 in total.
			if ((useCase == UseCase.ALL) || (useCase == UseCase.THREE_SYSTEMS)) {
				container.setNumberOfObjects(3);

				ForecastValues forecastValues = new ForecastValues();
				currentState.clear();
				forecastValues.setObjectsUnderThresholdWithForecast(1);
				forecastValues.setObjectsUnderThresholdWithoutForecast(1);
				forecastValues.setObjectsMediumThresholdWithForecast(1);				
				setThresholds(currentState,forecastValues, systemPrefix, objectNamePrefix);

				next3Months.clear();
				setThresholds(next3Months,forecastValues, systemPrefix, objectNamePrefix);

				next6Months.clear();
				// Counts not reset here (under-without) carry over from the earlier calls on the
				// same ForecastValues.
				forecastValues.setObjectsUnderThresholdWithForecast(0);
				forecastValues.setObjectsLowThresholdWithForecast(1);
				forecastValues.setObjectsMediumThresholdWithForecast(1);
				setThresholds(next6Months,forecastValues, systemPrefix, objectNamePrefix);

				next12Months.clear();			
				forecastValues.setObjectsLowThresholdWithForecast(0);
				forecastValues.setObjectsMediumThresholdWithForecast(2);
				forecastValues.setObjectsHighThresholdWithForecast(0);
				setThresholds(next12Months,forecastValues, systemPrefix, objectNamePrefix);

				page.createPage(container);
			}
			// Produces two single-object pages: the first has one medium-with entry in every
			// period, the second has one under-with entry that moves to medium only at 12 months.
			if ((useCase == UseCase.ALL) || (useCase == UseCase.ONE_SYSTEM)) {
				container.setNumberOfObjects(1);

				ForecastValues forecastValues = new ForecastValues();
				currentState.clear();
				forecastValues.setObjectsMediumThresholdWithForecast(1);
				setThresholds(currentState,forecastValues, systemPrefix, objectNamePrefix);

				next3Months.clear();
				setThresholds(next3Months,forecastValues, systemPrefix, objectNamePrefix);

				next6Months.clear();
				setThresholds(next6Months,forecastValues, systemPrefix, objectNamePrefix);

				next12Months.clear();			
				setThresholds(next12Months,forecastValues, systemPrefix, objectNamePrefix);

				page.createPage(container);

				container.setNumberOfObjects(1);

				// A fresh ForecastValues is needed here, otherwise the medium-with count of 1 from
				// the first page would be added again.
				forecastValues = new ForecastValues();
				currentState.clear();
				forecastValues.setObjectsUnderThresholdWithForecast(1);
				setThresholds(currentState,forecastValues, systemPrefix, objectNamePrefix);

				next3Months.clear();
				setThresholds(next3Months,forecastValues, systemPrefix, objectNamePrefix);

				next6Months.clear();
				setThresholds(next6Months,forecastValues, systemPrefix, objectNamePrefix);

				next12Months.clear();	
				forecastValues.setObjectsUnderThresholdWithForecast(0);
				forecastValues.setObjectsMediumThresholdWithForecast(1);
				setThresholds(next12Months,forecastValues, systemPrefix, objectNamePrefix);

				page.createPage(container);
			}
			// Four objects with forecasts sitting in the medium list in every period.
			if ((useCase == UseCase.ALL) || (useCase == UseCase.FOUR_SYSTEMS_WITH_FORECAST_UNDER_THRESHOLD)) {
				container.setNumberOfObjects(4);

				ForecastValues forecastValues = new ForecastValues();
				currentState.clear();
				forecastValues.setObjectsMediumThresholdWithForecast(4);
				setThresholds(currentState,forecastValues, systemPrefix, objectNamePrefix);

				next3Months = container.getNext3Months();
				next3Months.clear();
				setThresholds(next3Months,forecastValues, systemPrefix, objectNamePrefix);

				next6Months = container.getNext6Months();
				next6Months.clear();
				setThresholds(next6Months,forecastValues, systemPrefix, objectNamePrefix);

				next12Months = container.getNext12Months();
				next12Months.clear();
				setThresholds(next12Months,forecastValues, systemPrefix, objectNamePrefix);

				page.createPage(container);
			}
			// Four objects with forecasts sitting in the high list in every period.
			if ((useCase == UseCase.ALL) || (useCase == UseCase.FOUR_SYSTEMS_WITH_FORECAST_HIGH_THRESHOLD)) {
				container.setNumberOfObjects(4);

				ForecastValues forecastValues = new ForecastValues();
				currentState.clear();
				forecastValues.setObjectsHighThresholdWithForecast(4);
				setThresholds(currentState,forecastValues, systemPrefix, objectNamePrefix);

				next3Months = container.getNext3Months();
				next3Months.clear();
				setThresholds(next3Months,forecastValues, systemPrefix, objectNamePrefix);

				next6Months = container.getNext6Months();
				next6Months.clear();
				setThresholds(next6Months,forecastValues, systemPrefix, objectNamePrefix);

				next12Months = container.getNext12Months();
				next12Months.clear();			
				setThresholds(next12Months,forecastValues, systemPrefix, objectNamePrefix);

				page.createPage(container);
			}
			// Twelve objects without forecasts spread over all four lists: 6 under, 1 low, 4
			// medium and 1 high, identical in each period.
			if ((useCase == UseCase.ALL) || (useCase == UseCase.TWELVE_SYSTEMS_WITHOUT_FORECAST) || (useCase == UseCase.TWELVE_DOMAINS_WITHOUT_FORECAST)
					) {
				container.setNumberOfObjects(12);

				ForecastValues forecastValues = new ForecastValues();
				currentState.clear();
				forecastValues.setObjectsUnderThresholdWithoutForecast(6);
				forecastValues.setObjectsLowThresholdWithoutForecast(1);
				forecastValues.setObjectsMediumThresholdWithoutForecast(4);
				forecastValues.setObjectsHighThresholdWithoutForecast(1);
				setThresholds(currentState,forecastValues, systemPrefix, objectNamePrefix);

				next3Months = container.getNext3Months();
				next3Months.clear();
				setThresholds(next3Months,forecastValues, systemPrefix, objectNamePrefix);

				next6Months = container.getNext6Months();
				next6Months.clear();
				setThresholds(next6Months,forecastValues, systemPrefix, objectNamePrefix);

				next12Months = container.getNext12Months();
				next12Months.clear();	
				setThresholds(next12Months,forecastValues, systemPrefix, objectNamePrefix);

				page.createPage(container);
			}
			// The 16 without-forecast entries (4 in each list) stay fixed; the with-forecast
			// counts move from under toward high over time while keeping each period at 54, e.g.
			// 12 months is 16 + 10 + 0 + 17 + 11.
			if ((useCase == UseCase.ALL) || (useCase == UseCase.FULL_DOCUMENT)
					) {
				container.setNumberOfObjects(54);

				ForecastValues forecastValues = new ForecastValues();
				currentState.clear();
				forecastValues.setObjectsUnderThresholdWithoutForecast(4);
				forecastValues.setObjectsLowThresholdWithoutForecast(4);
				forecastValues.setObjectsMediumThresholdWithoutForecast(4);
				forecastValues.setObjectsHighThresholdWithoutForecast(4);
				forecastValues.setObjectsUnderThresholdWithForecast(20);
				forecastValues.setObjectsLowThresholdWithForecast(6);
				forecastValues.setObjectsMediumThresholdWithForecast(6);
				forecastValues.setObjectsHighThresholdWithForecast(6);
				setThresholds(currentState,forecastValues, systemPrefix, objectNamePrefix);

				next3Months = container.getNext3Months();
				next3Months.clear();
				forecastValues.setObjectsUnderThresholdWithForecast(15);
				forecastValues.setObjectsLowThresholdWithForecast(11);
				forecastValues.setObjectsMediumThresholdWithForecast(6);
				forecastValues.setObjectsHighThresholdWithForecast(6);
				setThresholds(next3Months,forecastValues, systemPrefix, objectNamePrefix);

				next6Months = container.getNext6Months();
				next6Months.clear();
				forecastValues.setObjectsUnderThresholdWithForecast(15);
				forecastValues.setObjectsLowThresholdWithForecast(0);
				forecastValues.setObjectsMediumThresholdWithForecast(17);
				forecastValues.setObjectsHighThresholdWithForecast(6);
				setThresholds(next6Months,forecastValues, systemPrefix, objectNamePrefix);

				next12Months = container.getNext12Months();
				next12Months.clear();			
				forecastValues.setObjectsUnderThresholdWithForecast(10);
				forecastValues.setObjectsLowThresholdWithForecast(0);
				forecastValues.setObjectsMediumThresholdWithForecast(17);
				forecastValues.setObjectsHighThresholdWithForecast(11);
				setThresholds(next12Months,forecastValues, systemPrefix, objectNamePrefix);

				page.createPage(container);
			}
			// 144 objects: 10 without forecast plus 134 with, shifting to 114/20 at 3 months,
			// 100/14/20 at 6 months and 100/14/15/5 at 12 months, each period summing to 144.
			if ((useCase == UseCase.ALL) || (useCase == UseCase.BIG_DATA)
					) {
				container.setNumberOfObjects(144);

				ForecastValues forecastValues = new ForecastValues();
				currentState.clear();
				forecastValues.setObjectsUnderThresholdWithoutForecast(10);
				forecastValues.setObjectsLowThresholdWithoutForecast(0);
				forecastValues.setObjectsMediumThresholdWithoutForecast(0);
				forecastValues.setObjectsHighThresholdWithoutForecast(0);
				forecastValues.setObjectsUnderThresholdWithForecast(134);
				forecastValues.setObjectsLowThresholdWithForecast(0);
				forecastValues.setObjectsMediumThresholdWithForecast(0);
				forecastValues.setObjectsHighThresholdWithForecast(0);
				setThresholds(currentState,forecastValues, systemPrefix, objectNamePrefix);

				next3Months = container.getNext3Months();
				next3Months.clear();
				forecastValues.setObjectsUnderThresholdWithForecast(114);
				forecastValues.setObjectsLowThresholdWithForecast(20);
				forecastValues.setObjectsMediumThresholdWithForecast(0);
				forecastValues.setObjectsHighThresholdWithForecast(0);
				setThresholds(next3Months,forecastValues, systemPrefix, objectNamePrefix);

				next6Months = container.getNext6Months();
				next6Months.clear();
				forecastValues.setObjectsUnderThresholdWithForecast(100);
				forecastValues.setObjectsLowThresholdWithForecast(14);
				forecastValues.setObjectsMediumThresholdWithForecast(20);
				forecastValues.setObjectsHighThresholdWithForecast(0);
				setThresholds(next6Months,forecastValues, systemPrefix, objectNamePrefix);

				next12Months = container.getNext12Months();
				next12Months.clear();			
				forecastValues.setObjectsUnderThresholdWithForecast(100);
				forecastValues.setObjectsLowThresholdWithForecast(14);
				forecastValues.setObjectsMediumThresholdWithForecast(15);
				forecastValues.setObjectsHighThresholdWithForecast(5);
				setThresholds(next12Months,forecastValues, systemPrefix, objectNamePrefix);

				page.createPage(container);
			}
	}

	/**
	 * Appends one ThresholdInfo per requested count to the matching list and never clears; callers
	 * clear when they want a fresh period. Zero counts add nothing. Every entry uses the same
	 * system name and MEDIUM_SIZE; only the object name suffix, timestamp and forecast flag differ
	 * between the eight groups.
	 */
	private static void setThresholds(ThresholdLists thresholdLists,
			ForecastValues forecastValues, String systemNamePrefix, String objectNamePrefix) {
		List<ThresholdInfo> highThresholdList = thresholdLists.getHighThresholdList();
		List<ThresholdInfo> mediumThresholdList = thresholdLists.getMediumThresholdList();
		List<ThresholdInfo> lowThresholdList = thresholdLists.getLowThresholdList();
		List<ThresholdInfo> underThresholdList = thresholdLists.getUnderThresholdList();

		// Each with-forecast group passes WITH_FORECAST with true, and each without-forecast group
		// passes NO_FORECAST with the negated value, false.
		boolean hasForecast = true;
		for (int i = 0; i < forecastValues.getObjectsHighThresholdWithForecast(); i++) {
			highThresholdList.add(new ThresholdInfo(
					systemNamePrefix+"12345", 
					objectNamePrefix+"12344555666677777777700000000", 
					WITH_FORECAST, 
					MEDIUM_SIZE, 
					hasForecast));
		}
		for (int i = 0; i < forecastValues.getObjectsHighThresholdWithoutForecast(); i++) {
			highThresholdList.add(new ThresholdInfo(
					systemNamePrefix+"12345", 
					objectNamePrefix+"1234459999999999999990000", 
					NO_FORECAST, 
					MEDIUM_SIZE, 
					!hasForecast));
		}
		for (int i = 0; i < forecastValues.getObjectsMediumThresholdWithForecast(); i++) {
			mediumThresholdList.add(new ThresholdInfo(
					systemNamePrefix+"12345", 
					objectNamePrefix+"123445556660000000006", 
					WITH_FORECAST, 
					MEDIUM_SIZE, 
					hasForecast));
		}
		for (int i = 0; i < forecastValues.getObjectsMediumThresholdWithoutForecast(); i++) {
			mediumThresholdList.add(new ThresholdInfo(
					systemNamePrefix+"12345", 
					objectNamePrefix+"12344599", 
					NO_FORECAST, 
					MEDIUM_SIZE, 
					!hasForecast));
		}
		for (int i = 0; i < forecastValues.getObjectsLowThresholdWithForecast(); i++) {
			lowThresholdList.add(new ThresholdInfo(
					systemNamePrefix+"12345", 
					objectNamePrefix+"1234455566667777777000000", 
					WITH_FORECAST, 
					MEDIUM_SIZE, 
					hasForecast));
		}
		for (int i = 0; i < forecastValues.getObjectsLowThresholdWithoutForecast(); i++) {
			lowThresholdList.add(new ThresholdInfo(
					systemNamePrefix+"12345", 
					objectNamePrefix+"1234457777777778888888888800000", 
					NO_FORECAST, 
					MEDIUM_SIZE, 
					!hasForecast));
		}
		for (int i = 0; i < forecastValues.getObjectsUnderThresholdWithForecast(); i++) {
			underThresholdList.add(new ThresholdInfo(
					systemNamePrefix+"12345", 
					objectNamePrefix+"123445556666",
					WITH_FORECAST, 
					MEDIUM_SIZE, 
					hasForecast));
		}
		for (int i = 0; i < forecastValues.getObjectsUnderThresholdWithoutForecast(); i++) {
			underThresholdList.add(new ThresholdInfo(
					systemNamePrefix+"12345", 
					objectNamePrefix+"123445", 
					NO_FORECAST, 
					MEDIUM_SIZE, 
					!hasForecast));
		}
	}

	/**
	 * Builds one list of GrowthRate entries for systems or pools and passes it to the page's
	 * continueOnCurrentPage; a second page with five identical entries follows unless the case is
	 * FULL_DOCUMENT or BIG_DATA. THREE_SYSTEMS and ONE_SYSTEM replace the large list with 3 or 1
	 * entries.
	 */
	private static void addSystemOrPoolsGrowthRatesPages(
			XIVPDDocument doc, boolean isSystem, UseCase useCase) {

		// Scales the generated part of the list: 4 fixed entries plus 10, 50 and 50 per
		// multiplier, i.e. 114 entries normally and 1104 for BIG_DATA.
		int dataMultiplier = 1;
		if (useCase == UseCase.BIG_DATA) {
			dataMultiplier = 10;
		}

		String sysPrefix = "XIV ";
		// For pools the object prefix stays the pool prefix even when the system prefix changes
		// below.
		String objectNamePrefix = isSystem ? sysPrefix : "Pool ";
		ArrayList<GrowthRate> systemGrowthRates = new ArrayList<GrowthRate>();
		systemGrowthRates.add(new GrowthRate(sysPrefix + "123445", objectNamePrefix + "123445", 888, (float)34.5, 30));
		systemGrowthRates.add(new GrowthRate(sysPrefix + "1234ZZZZZZZZZZZZZZZZZz45", objectNamePrefix + "1234ZZZZZZZZZZZZZZZZZz45", 999, (float)50.5, 50));
		systemGrowthRates.add(new GrowthRate(sysPrefix + "123DDDDDDDDDDDDDDd445", objectNamePrefix +"123DDDDDDDDDDDDDDd445", (float)55.1234, (float)60.532, 60));
		systemGrowthRates.add(new GrowthRate(sysPrefix + "123AAAAAAAAAAAAAAAAAAA445", objectNamePrefix + "123AAAAAAAAAAAAAAAAAAA445", 123, 70, 70));

		// The third value falls by 10 per entry: 777 down to 687 with a multiplier of 1, and down
		// to -213 for BIG_DATA.
		for (int i = 0; i < 10*dataMultiplier; ++i) 
		{
			systemGrowthRates.add(new GrowthRate(sysPrefix + "123445", objectNamePrefix + "123445", 777-i*10, 70, 70));
		}

		// From here on sysPrefix holds the new prefix, and the last assignment below is the one
		// used by every later entry in this method.
		sysPrefix = "XIV1 ";
		objectNamePrefix = isSystem ? sysPrefix : "Pool ";
		for (int i = 0; i < 50*dataMultiplier; ++i) 
		{
			systemGrowthRates.add(new GrowthRate(sysPrefix + i + " 123DDDDDDDDDDDDDDd445", objectNamePrefix + i + " 123DDDDDDDDDDDDDDd445", 35, (float)60.5, 60));
		}

		sysPrefix = "XIV2 ";
		objectNamePrefix = isSystem ? sysPrefix : "Pool ";
		for (int i = 0; i < 50*dataMultiplier; ++i) {
			systemGrowthRates.add(new GrowthRate(sysPrefix + i + " 123DDDDDDDDDDDDDDd445", objectNamePrefix + i + " 123DDDDDDDDDDDDDDd445", 33, (float)60.5, 60));
		}		
		
		GrowthRatePagePDF growthRatePage = isSystem ? new SystemsGrowthRatePDF(doc) : new PoolsGrowthRatePDF(doc);
		// The large list built above is discarded in these two cases and replaced by 3 identical
		// entries for THREE_SYSTEMS or 1 for ONE_SYSTEM, all using the last prefix assigned above.
		if ((useCase == UseCase.THREE_SYSTEMS) || (useCase == UseCase.ONE_SYSTEM)) {  
			systemGrowthRates.clear();
			if (useCase == UseCase.THREE_SYSTEMS) {
				systemGrowthRates.add(new GrowthRate(sysPrefix + "123445", objectNamePrefix + "123445", 888, (float)34.5, 30));
				systemGrowthRates.add(new GrowthRate(sysPrefix + "123445", objectNamePrefix + "123445", 888, (float)34.5, 30));
			}
			systemGrowthRates.add(new GrowthRate(sysPrefix + "123445", objectNamePrefix + "123445", 888, (float)34.5, 30));
			growthRatePage.continueOnCurrentPage(systemGrowthRates);
		} else {
			growthRatePage.continueOnCurrentPage(systemGrowthRates);

			// The same list object is cleared and refilled after continueOnCurrentPage has
			// received it, so the five entries here are a separate call on createPage.
			if ((useCase!= UseCase.FULL_DOCUMENT) && (useCase!= UseCase.BIG_DATA)) {
				systemGrowthRates.clear();
				systemGrowthRates.add(new GrowthRate(sysPrefix + "123445", objectNamePrefix + "123445", 888, (float)34.5, 30));
				systemGrowthRates.add(new GrowthRate(sysPrefix + "123445", objectNamePrefix + "123445", 888, (float)34.5, 30));
				systemGrowthRates.add(new GrowthRate(sysPrefix + "123445", objectNamePrefix + "123445", 888, (float)34.5, 30));
				systemGrowthRates.add(new GrowthRate(sysPrefix + "123445", objectNamePrefix + "123445", 888, (float)34.5, 30));
				systemGrowthRates.add(new GrowthRate(sysPrefix + "123445", objectNamePrefix + "123445", 888, (float)34.5, 30));
				growthRatePage.createPage(systemGrowthRates);
			}
		}

	}

	/**
	 * Adds domain growth rate data in two steps: three fixed entries through
	 * continueOnCurrentPage, then, except for FULL_DOCUMENT and BIG_DATA, 105 entries through
	 * createPage.
	 */
	private static void addDomainGrowthRatesPages(
			XIVPDDocument doc, UseCase useCase) {


		String sysPrefix = "XIV ";
		ArrayList<DomainsGrowthRate> domainGrowthRates = new ArrayList<DomainsGrowthRate>();
		// The third entry's very long system and domain names exercise long text in the table.
		domainGrowthRates.add(new DomainsGrowthRate(sysPrefix + "123445", 
				"Domain 123445", 
				888, 777, 34.5f, 30, 4.0f, 30.0f));
		domainGrowthRates.add(new DomainsGrowthRate(sysPrefix + "456", 
				"Domain 456", 
				777, 888, 34.5f, 30, 4.0f, 30.0f));
		domainGrowthRates.add(new DomainsGrowthRate(sysPrefix + "999999999999999999999999999999999999", 
				"Domain 999999999999999999999999999999999999", 
				123, 456, 34.5f, 30, 4.0f, 30.0f));

		DomainsGrowthRatePDF domainsGrowthRatePage = new DomainsGrowthRatePDF(doc);
		domainsGrowthRatePage.continueOnCurrentPage(domainGrowthRates);

		if ((useCase!= UseCase.FULL_DOCUMENT) && (useCase!= UseCase.BIG_DATA)) { 
			domainGrowthRates.clear();
			// Generated entries scale with i: the first amount is 12*i and the second 5*i, so i =
			// 0 gives 0 and 0, and i = 99 gives 1188 and 495.
			for (int i = 0; i < 100; i++) {
				domainGrowthRates.add(new DomainsGrowthRate(sysPrefix + "12" + i, 
						"Domain 12" + i, 
						12 * i, 5 * i, 34.5f, 30, 4.0f, 30.0f));
			}

			// These three entries share the same system and the same first amount of 500,
			// differing only in the second amount.
			domainGrowthRates.add(new DomainsGrowthRate(sysPrefix + "123", 
					"Same Allocation Domain1", 
					500, 300, 34.5f, 30, 4.0f, 30.0f));
			domainGrowthRates.add(new DomainsGrowthRate(sysPrefix + "123", 
					"Same Allocation Domain2", 
					500, 100, 34.5f, 30, 4.0f, 30.0f));
			domainGrowthRates.add(new DomainsGrowthRate(sysPrefix + "123", 
					"Same Allocation Domain3", 
					500, 400, 34.5f, 30, 4.0f, 30.0f));
			// The last two entries carry -1 in the second and the first amount respectively.
			domainGrowthRates.add(new DomainsGrowthRate(sysPrefix + "12" + 101, 
					"No_Usage_Domain", 
					350, -1, 20.0f, 40, 20.0f, 25.0f));
			domainGrowthRates.add(new DomainsGrowthRate(sysPrefix + "12" + 101, 
					"No_Allocation_Domain", 
					-1, 250, 20.0f, 40, 20.0f, 25.0f));

			domainsGrowthRatePage.createPage(domainGrowthRates);

		}
	}

	/**
	 * Builds CapacityDataPDF lists for the given type and hands each list to a LinearGraphPagePDF;
	 * the first list in a call goes to continueOnCurrentPage, and the 3-or-2 argument follows
	 * growthRatePageExists. Pool data ignores the use case, and domain data only distinguishes
	 * BIG_DATA.
	 */
	private static void addLinearGraphPages(XIVPDDocument doc, CapacityDataType type, UseCase useCase) throws IOException
	{

		LinearGraphPagePDF linearGraphPage = new LinearGraphPagePDF(doc);

		// Only the first list handed to the page goes through continueOnCurrentPage; once used,
		// the flag switches later lists to createPage.
		boolean shouldContinueLastPage = true;
		List<CapacityDataPDF> capacityData = new ArrayList<CapacityDataPDF>();
		if (type.equals(CapacityDataType.SYSTEM)) {
			// With ALL this list holds just the two fixed entries, named XIV 1 and XIV 2, since no
			// random entries are made for starts below 1.
			if (useCase == UseCase.ALL) {
				// start numbers below 1 skip the random capacity data sets
				generateLinearGraphData(capacityData, -2, CapacityDataType.SYSTEM);

				if (shouldContinueLastPage) {
					linearGraphPage.continueOnCurrentPage(CapacityDataType.SYSTEM, capacityData, growthRatePageExists ? 3 : 2);
					shouldContinueLastPage = false;
				} else {
					linearGraphPage.createPage(CapacityDataType.SYSTEM, capacityData, 3);
				}
			} 
			// Starting at 0 skips only one random entry: numbers 1 and 2 become random entries, 2
			// also gets the long names, and the fixed entries are XIV 3 and XIV 4, four entries in
			// all.
			if ((useCase == UseCase.FOUR_SYSTEMS_WITHOUT_FORECAST) || (useCase == UseCase.THREE_SYSTEMS)) {
				generateLinearGraphData(capacityData, 0, CapacityDataType.SYSTEM);

				if (shouldContinueLastPage) {
					linearGraphPage.continueOnCurrentPage(CapacityDataType.SYSTEM, capacityData, growthRatePageExists ? 3 : 2);
					shouldContinueLastPage = false;
				} else {
					linearGraphPage.createPage(CapacityDataType.SYSTEM, capacityData, growthRatePageExists ? 3 : 2);
				}
			} 
			// Three chained calls each add three random and two fixed entries, giving 15 entries
			// numbered 1 to 15; under ALL the flag is already false here, so createPage is used.
			if ((useCase == UseCase.ALL) || (useCase == UseCase.TWELVE_SYSTEMS_WITHOUT_FORECAST) || (useCase == UseCase.FULL_DOCUMENT)) {
				capacityData = new ArrayList<CapacityDataPDF>();
				// Each call returns the next free number, so chaining keeps names unique: 1
				// returns 6, 6 returns 11, 11 returns 16.
				int graphNum = 1;
				graphNum = generateLinearGraphData(capacityData, graphNum, CapacityDataType.SYSTEM);
				graphNum = generateLinearGraphData(capacityData, graphNum, CapacityDataType.SYSTEM);
				graphNum = generateLinearGraphData(capacityData, graphNum, CapacityDataType.SYSTEM);

				if (shouldContinueLastPage) {
					linearGraphPage.continueOnCurrentPage(CapacityDataType.SYSTEM, capacityData, growthRatePageExists ? 3 : 2);
					shouldContinueLastPage = false;
				} else {
					linearGraphPage.createPage(CapacityDataType.SYSTEM, capacityData, growthRatePageExists ? 3 : 2);
				}
			}

			// capacityData is still the empty list created above in this case, so it ends with 250
			// calls of 5 entries, 1250 in all.
			if (useCase == UseCase.BIG_DATA) {
				int graphNum = 1;
				for (int i=0; i < 250; i++) {
					graphNum = generateLinearGraphData(capacityData, graphNum, CapacityDataType.SYSTEM);
				}
				linearGraphPage.continueOnCurrentPage(CapacityDataType.SYSTEM, capacityData, growthRatePageExists ? 3 : 2);
			}
		} else if (type.equals(CapacityDataType.DOMAIN)) {
			// 30 calls give 150 domain entries for BIG_DATA; otherwise three calls give 15.
			capacityData = new ArrayList<CapacityDataPDF>();
			if (useCase == UseCase.BIG_DATA) {
				int graphNum = 1;
				for (int i=0; i < 30; i++) {
					graphNum = generateLinearGraphData(capacityData, graphNum, CapacityDataType.DOMAIN);
				}
				linearGraphPage.continueOnCurrentPage(CapacityDataType.DOMAIN, capacityData, growthRatePageExists ? 3 : 2);
			} else {
				int graphNum = 1;
				graphNum = generateLinearGraphData(capacityData, graphNum, CapacityDataType.DOMAIN);
				graphNum = generateLinearGraphData(capacityData, graphNum, CapacityDataType.DOMAIN);
				graphNum = generateLinearGraphData(capacityData, graphNum, CapacityDataType.DOMAIN);
				linearGraphPage.continueOnCurrentPage(CapacityDataType.DOMAIN, capacityData, growthRatePageExists ? 3 : 2);
			}
		} else {
			// Pools always get three calls, 15 entries, whatever the use case.
			capacityData = new ArrayList<CapacityDataPDF>();
			int graphNum = 1;
			graphNum = generateLinearGraphData(capacityData, graphNum, CapacityDataType.POOL);
			graphNum = generateLinearGraphData(capacityData, graphNum, CapacityDataType.POOL);
			graphNum = generateLinearGraphData(capacityData, graphNum, CapacityDataType.POOL);
			linearGraphPage.continueOnCurrentPage(CapacityDataType.POOL, capacityData, growthRatePageExists ? 3 : 2);
		}
	}

	/**
	 * Adds three random entries via createCapacityData and then two fixed entries, returning the
	 * number after the last one used. The three random calls use nameStartNum, +1 and +2; the
	 * fixed ones use +3 and +4. With a start of 1 the names are XIV 1 to XIV 5 and 6 is returned;
	 * with a start of -2 only the fixed XIV 1 and XIV 2 are added and 3 is returned.
	 */
	private static int generateLinearGraphData(
			List<CapacityDataPDF> capacityData, int nameStartNum, 
			CapacityDataType type) throws IOException {
		// Only the third result is kept; it is null whenever nameStartNum + 2 is below 1.
		CapacityDataPDF createCapacityData = createCapacityData(capacityData, nameStartNum++, type);
		createCapacityData = createCapacityData(capacityData, nameStartNum++, type);
		createCapacityData = createCapacityData(capacityData, nameStartNum++, type);

		// The third random entry gets long system and domain/pool names and has clear called on
		// the list returned by getForecastAllocatedHardSamples, giving one entry per call with
		// long labels.
		if (createCapacityData != null) {
			createCapacityData.setSystemName("XIV 123456789112345678921234567893"+
					"123456789412345678951LongName");
			if (createCapacityData.getDomainOrPoolName() != null) {
				createCapacityData.setDomainOrPoolName(createCapacityData.getDomainOrPoolName() + "_long123456789123LongVeryLongName");
			}
			createCapacityData.getForecastAllocatedHardSamples().clear();
		}

		// The first fixed entry has four daily samples from now plus a two-point forecast at days
		// 4 and 7, with capacity 9500.
		List<Sample> samples = new LinkedList<Sample>();
		samples.add(new Sample(System.currentTimeMillis(), 100));
		samples.add(new Sample(System.currentTimeMillis()+TimeUnit.DAYS.toMillis(1), 9000));
		samples.add(new Sample(System.currentTimeMillis()+TimeUnit.DAYS.toMillis(2), 6000));
		samples.add(new Sample(System.currentTimeMillis()+TimeUnit.DAYS.toMillis(3), 7000));

		List<Sample> forecastSamples = new LinkedList<Sample>();
		forecastSamples.add(new Sample(System.currentTimeMillis()+TimeUnit.DAYS.toMillis(4), 7600));
		forecastSamples.add(new Sample(System.currentTimeMillis()+TimeUnit.DAYS.toMillis(7), 9400));
		List<Sample> usedSamples = null; 
		List<Sample> usedForecastSamples = null;

		// Only domain entries get the separate used-sample series and its forecast; systems and
		// pools pass null for both.
		if (type.isDomain()) {
			usedSamples = new LinkedList<Sample>();
			usedSamples.add(new Sample(System.currentTimeMillis(), 50));
			usedSamples.add(new Sample(System.currentTimeMillis()+TimeUnit.DAYS.toMillis(1), 7000));
			usedSamples.add(new Sample(System.currentTimeMillis()+TimeUnit.DAYS.toMillis(2), 5500));
			usedSamples.add(new Sample(System.currentTimeMillis()+TimeUnit.DAYS.toMillis(3), 6000));

			usedForecastSamples = new LinkedList<Sample>();
			usedForecastSamples.add(new Sample(System.currentTimeMillis()+TimeUnit.DAYS.toMillis(4), 6600));
			usedForecastSamples.add(new Sample(System.currentTimeMillis()+TimeUnit.DAYS.toMillis(7), 8400));
		} 
		// Systems have no domain or pool name, so null is passed for them.
		String domainOrPoolName = type.equals(CapacityDataType.SYSTEM) ? null : 
			type.isDomain() ? "Domain_Test" : "Pool_Test"; 
		capacityData.add(new CapacityDataPDF("XIV " + nameStartNum++, domainOrPoolName, type, usedSamples, usedForecastSamples, samples, forecastSamples, 9500, 9500));

		// The second fixed entry has thirteen daily samples and a forecast at days 13 and 17, with
		// capacity 10000; its used series for domains repeats the values of the first entry.
		samples = new LinkedList<Sample>();
		samples.add(new Sample(System.currentTimeMillis(), 7900));
		samples.add(new Sample(System.currentTimeMillis()+TimeUnit.DAYS.toMillis(1), 8100));
		samples.add(new Sample(System.currentTimeMillis()+TimeUnit.DAYS.toMillis(2), 7950));
		samples.add(new Sample(System.currentTimeMillis()+TimeUnit.DAYS.toMillis(3), 8150));
		samples.add(new Sample(System.currentTimeMillis()+TimeUnit.DAYS.toMillis(4), 7800));
		samples.add(new Sample(System.currentTimeMillis()+TimeUnit.DAYS.toMillis(5), 7500));
		samples.add(new Sample(System.currentTimeMillis()+TimeUnit.DAYS.toMillis(6), 8500));
		samples.add(new Sample(System.currentTimeMillis()+TimeUnit.DAYS.toMillis(7), 6900));
		samples.add(new Sample(System.currentTimeMillis()+TimeUnit.DAYS.toMillis(8), 8200));
		samples.add(new Sample(System.currentTimeMillis()+TimeUnit.DAYS.toMillis(9), 8300));
		samples.add(new Sample(System.currentTimeMillis()+TimeUnit.DAYS.toMillis(10), 7600));
		samples.add(new Sample(System.currentTimeMillis()+TimeUnit.DAYS.toMillis(11), 9100));
		samples.add(new Sample(System.currentTimeMillis()+TimeUnit.DAYS.toMillis(12), 9300));

		forecastSamples = new LinkedList<Sample>();
		forecastSamples.add(new Sample(System.currentTimeMillis()+TimeUnit.DAYS.toMillis(13), 9400));
		forecastSamples.add(new Sample(System.currentTimeMillis()+TimeUnit.DAYS.toMillis(17), 9800));

		usedSamples = null; 
		usedForecastSamples = null;
		if (type.isDomain()) {
			usedSamples = new LinkedList<Sample>();
			usedSamples.add(new Sample(System.currentTimeMillis(), 50));
			usedSamples.add(new Sample(System.currentTimeMillis()+TimeUnit.DAYS.toMillis(1), 7000));
			usedSamples.add(new Sample(System.currentTimeMillis()+TimeUnit.DAYS.toMillis(2), 5500));
			usedSamples.add(new Sample(System.currentTimeMillis()+TimeUnit.DAYS.toMillis(3), 6000));

			usedForecastSamples = new LinkedList<Sample>();
			usedForecastSamples.add(new Sample(System.currentTimeMillis()+TimeUnit.DAYS.toMillis(4), 6600));
			usedForecastSamples.add(new Sample(System.currentTimeMillis()+TimeUnit.DAYS.toMillis(7), 8400));
		}
		domainOrPoolName = type.equals(CapacityDataType.SYSTEM) ? null : 
			type.isDomain() ? "Domain_Test" : "Pool_Test"; 
		capacityData.add(new CapacityDataPDF("XIV " + nameStartNum++, domainOrPoolName, type, usedSamples, usedForecastSamples, samples, forecastSamples, 10000, 10000));
		// After the two fixed entries nameStartNum has advanced by five, which is what callers
		// chain on.
		return nameStartNum;
	}

	/**
	 * Creates one random-walk entry, appends it to capacityData and returns it; numbers below 1
	 * return null and add nothing. Incrementing nameStartNum here has no effect on the caller.
	 */
	private static CapacityDataPDF createCapacityData(List<CapacityDataPDF> capacityData,
			int nameStartNum, CapacityDataType type) {
		String domainOrPoolName = null;
		if (nameStartNum < 1) {
			return null;
		}

		// Pool and domain names get a random suffix from 0 to 4999, so repeated names across
		// entries are possible.
		Random rand = new Random();
		if (type.equals(CapacityDataType.POOL)) {
			domainOrPoolName = "Pool_" + rand.nextInt(5000); 
		} else if (type.isDomain())  {
			domainOrPoolName = "Domain_" + rand.nextInt(5000);
		}
		// Capacity falls in 8000 to 27999; both capacity arguments receive this same value.
		int maxCapacity = rand.nextInt(20000) + 8000; 	
		List<Sample> usedSamples = null, usedForecastSamples = null;

		// The measured series starts at capacity / 2.5, e.g. 20000 gives 8000, and the forecast
		// starts at the last measured point, so the two lines meet.
		List<Sample> samples = getHardSamples((int) (maxCapacity / 2.5));
		Sample lastSample = samples.get(samples.size() - 1);

		// For domains the used series starts lower, at capacity / 3.5 (20000 gives 5714 after the
		// int cast), with its own forecast continuing from its last point.
		if (type.isDomain()) {
			usedSamples = getHardSamples((int) (maxCapacity / 3.5));
			Sample usedLastSample = usedSamples.get(usedSamples.size() - 1);
			usedForecastSamples = getForecastHardSamples(new Date(usedLastSample.getTimestamp()), usedLastSample.getValue());
		}
		CapacityDataPDF newData = new CapacityDataPDF("XIV " + nameStartNum++, domainOrPoolName, type, usedSamples, usedForecastSamples, 
				samples, getForecastHardSamples(new Date(lastSample.getTimestamp()), lastSample.getValue()),
				maxCapacity , maxCapacity);
		capacityData.add(newData);
		return newData;
	}

	/**
	 * Returns one sample per day from the first fixed Date up to, but not including, the end Date.
	 * The first sample equals startValue, and each later one adds a random step; the result has at
	 * least one entry only while the start Date is before the end Date.
	 */
	private static List<Sample> getHardSamples(int startValue) {
		List<Sample> samples = new ArrayList<Sample>();
		Date date = new Date(2014, 2, 29);
		Date endDate = new Date(2014, 4, 2);
		int value = startValue;
		while (date.before(endDate)) {
			samples.add(new Sample(date.getTime(), value));
			// Calendar.add on DAY_OF_MONTH rolls over month ends, so stepping one day at a time
			// crosses into the next month correctly.
			Calendar time = Calendar.getInstance();
			time.setTime(date);
			time.add(Calendar.DAY_OF_MONTH, 1);
			date = time.getTime();
			Random r = new Random();
			// nextInt(351) gives 0 to 350, and subtracting 50 makes each daily step range from -50
			// to +300, so the series mostly rises.
			int random = r.nextInt(101+250);
			random -= 50;
			value += random;
		}
		return samples;
	}

	/**
	 * Returns one sample per day from startDate, inclusive, until the fixed end Date, rising by
	 * 133 each day. Its first sample repeats the last measured sample's time and value, e.g. 9000
	 * then 9133 and 9266; if startDate is not before the end Date the list is empty.
	 */
	private static List<Sample> getForecastHardSamples(Date startDate, int startValue) {
		List<Sample> forecast = new ArrayList<Sample>();
		Date date = startDate;
		Date endDate = new Date(2014, 5, 4);
		int value = startValue;
		while (date.before(endDate)) {
			forecast.add(new Sample(date.getTime(), value));
			Calendar time = Calendar.getInstance();
			time.setTime(date);
			time.add(Calendar.DAY_OF_MONTH, 1);
			date = time.getTime();
			int forecastUnit = 133;
			value += forecastUnit;
		}
		return forecast;
	}

}
