/*
 * Builds a capacity-planning report for storage systems, their pools and their domains, and
 * returns it as a zip that holds CSV text parts and a PDF. generateReport takes a copy of the
 * sampled data from the data manager and runs one forecast per system, pool and domain through
 * generateReportData. Each forecast result becomes a summary row, a detailed CSV block, threshold
 * lists and a growth rate. The text is assembled in one StringBuilder in a fixed order: title,
 * legend, the summaries for systems, domains and pools, their detailed blocks, then a disclaimer.
 * It is then cut into CSV files by row count and zipped together with the PDF built from the same
 * report data.
 */
package com.obtaren.msms.trendanalysis.capacityplanning.report;

import com.obtaren.core.MsmsException;
import com.obtaren.core.common.MSMSConf;
import com.obtaren.core.common.util.Util;
import com.obtaren.core.state.SystemState;
import com.obtaren.msms.db.DbException;
import com.obtaren.msms.db.DbObjectTypeEnum;
import com.obtaren.msms.db.IDBObject;
import com.obtaren.msms.engine.MsmsMonitor;
import com.obtaren.msms.engine.multitenancy.UserContext;
import com.obtaren.msms.interfaces.IUserAuthData;
import com.obtaren.msms.trendanalysis.capacityplanning.management.AbstractCapacityDataManager;
import com.obtaren.msms.trendanalysis.capacityplanning.management.DomainSample;
import com.obtaren.msms.trendanalysis.capacityplanning.management.Sample;
import com.obtaren.msms.trendanalysis.capacityplanning.management.SystemSamplesData;
import com.obtaren.msms.trendanalysis.capacityplanning.report.forecast.ForecastModelAdapter;
import com.obtaren.msms.trendanalysis.capacityplanning.report.forecast.IForecastModelAdapter;
import com.obtaren.msms.trendanalysis.capacityplanning.report.forecast.PiecewiseRegressionEngine;
import com.obtaren.msms.trendanalysis.capacityplanning.report.forecast.RegressionFailureReason;
import com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.infra.XIVPDDocument;
import com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.model.CapacityDataPDF;
import com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.model.CapacityDataPDF.CapacityDataType;
import com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.model.DomainsGrowthRate;
import com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.model.GrowthRate;
import com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.model.ThresholdContainer;
import com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.model.ThresholdInfo;
import com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.model.ThresholdLists;
import com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.pages.DomainsGrowthRatePDF;
import com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.pages.DomainsPagePDF;
import com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.pages.LinearGraphPagePDF;
import com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.pages.PoolsGrowthRatePDF;
import com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.pages.PoolsPagePDF;
import com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.pages.SystemsGrowthRatePDF;
import com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.pages.SystemsPagePDF;
import com.obtaren.msms.trendanalysis.capacityplanning.utils.CapacityPlanningUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;
import org.apache.pdfbox.exceptions.COSVisitorException;

/**
 * Instances keep mutable state: the single forecast adapter, which every generateReportData call
 * re-initialises, the SimpleDateFormat objects and the cached title decoration. Calls on one
 * instance therefore have to run one after another.
 */
public class ReportGenerator {

	/**
	 * Upper bound on the forecast points that generateReportData predicts for one object. It is
	 * read from configuration and is 365 when the property is absent, which is about one year at
	 * the default daily sample interval.
	 */
	public static final int MAXIMUM_NUMBER_OF_FORECAST_SAMPLES = MSMSConf
			.getConf().getPropertyAsInt(
					"maximum_number_of_forecast_samples", 365);

	/**
	 * Configurable bound on detailed graphs per report section; it is 1500 when the property
	 * "max_detailed_graphs_number" is absent.
	 */
	public static final int MAXIMUM_NUMBER_OF_DETAILED_GRAPH_PER_SECTION = MSMSConf
			.getConf().getPropertyAsInt("max_detailed_graphs_number", 1500);

	/**
	 * Marker for a value that could not be computed.
	 */
	public static final int UNDEFINED_VALUE = -1;
	/**
	 * Priority given to a ThresholdState whose threshold is already reached. Being -1, it sorts
	 * before any real timestamp when summary rows are compared.
	 */
	private static final int REACHED_VALUE = -1;
	/**
	 * Returned by calculateWeeklyGrowthRate when the regression slope is NaN.
	 * convertGrowthRateDoubleToString turns it into the N_A text.
	 */
	private static final int GROWTH_RATE_UNDEFINED_VALUE = -1;
	/**
	 * Initial threshold date of the ThresholdInfo built in updateCurrentState. It stays that way
	 * when no threshold is reached and the 80% state carries no future timestamp.
	 */
	public static final int THRESHOLD_UNDEFINED_VALUE = UNDEFINED_VALUE;

	/**
	 * Special threshold dates: an unknown threshold date, and a dummy future
	 * date used to sort objects that are under all thresholds last.
	 */

	public static final long THRESHOLD_DATE_UNKNOWN_VALUE = Long.MAX_VALUE;
	/**
	 * Kept one below THRESHOLD_DATE_UNKNOWN_VALUE so the two never compare equal. As longs, the
	 * dummy date comes after every real timestamp and before the unknown value.
	 */
	public static final long FUTURE_DUMMY_DATE = Long.MAX_VALUE - 1;

	/**
	 * Key in the domain samples map for capacity that belongs to no domain.
	 * generateSystemDomainsReport returns null when it is the only key, generateSystemReportResult
	 * skips it when summing domain free capacity, and generateDomainSummaryRow reads the
	 * GLOBAL_DOMAIN table for it.
	 */
	private static final String NO_DOMAIN_ID = "-1";
	/**
	 * These string constants are keys into the capacity_report.properties resource, not report
	 * text. getPropertyValue resolves them, and a key that the properties lack yields null.
	 */
	private static final String REPORT_TITLE_DECORATION_CHAR = "REPORT_DELIMITER_CHAR";
	private static final String REPORT_TITLE = "REPORT_TITLE";
	private static final String REPORT_SYSTEMS_SUMMARY = "REPORT_SYSTEMS_SUMMARY";
	private static final String REPORT_POOL_SUMMARY = "REPORT_POOL_SUMMARY";
	/**
	 * Status lines come in variants chosen by count: the key with ".ONE" appended is used when
	 * there is exactly one object and is formatted with the date only. The base key is used
	 * otherwise and also receives the count.
	 */
	private static final String REPORT_SYSTEMS_SUMMARY_STATUS_MANY = "REPORT_SYSTEMS_SUMMARY_STATUS";
	private static final String REPORT_SYSTEMS_SUMMARY_STATUS_ONE = REPORT_SYSTEMS_SUMMARY_STATUS_MANY
			+ ".ONE";
	private static final String REPORT_POOLS_SUMMARY_STATUS_MANY = "REPORT_POOLS_SUMMARY_STATUS";
	private static final String REPORT_POOLS_SUMMARY_STATUS_ONE = REPORT_POOLS_SUMMARY_STATUS_MANY
			+ ".ONE";
	/**
	 * Formatted with the number of pools without a forecast and placed below the pool summary
	 * table. The NO_FORECAST_FOR_ALL variant replaces the whole table when no pool has a summary
	 * row.
	 */
	private static final String REPORT_POOLS_SUMMARY_STATUS_NO_FORECAST = REPORT_POOLS_SUMMARY_STATUS_MANY
			+ ".NO_FORECAST";
	private static final String REPORT_POOLS_SUMMARY_STATUS_NO_FORECAST_FOR_ALL = REPORT_POOLS_SUMMARY_STATUS_MANY
			+ ".NO_FORECAST_FOR_ALL";

	private static final String REPORT_DOMAIN_SUMMARY = "REPORT_DOMAIN_SUMMARY";
	private static final String REPORT_DOMAINS_SUMMARY_STATUS_MANY = "REPORT_DOMAINS_SUMMARY_STATUS";
	private static final String REPORT_DOMAINS_SUMMARY_STATUS_ONE = REPORT_DOMAINS_SUMMARY_STATUS_MANY
			+ ".ONE";
	private static final String REPORT_DOMAINS_SUMMARY_STATUS_NO_FORECAST = REPORT_DOMAINS_SUMMARY_STATUS_MANY
			+ ".NO_FORECAST";

	private static final String SYSTEMS_SUMMARY_TABLE_TITLE = "SYSTEMS_SUMMARY_TABLE_TITLE";
	private static final String SYSTEMS_SUMMARY_TABLE_TITLE_NOT_AUTHORIZED_SYSTEMS = "SYSTEMS_SUMMARY_TABLE_TITLE_NOT_AUTHORIZED_SYSTEMS";
	private static final String POOLS_SUMMARY_TABLE_TITLE = "POOLS_SUMMARY_TABLE_TITLE";
	private static final String DOMAINS_SUMMARY_TABLE_TITLE = "DOMAINS_SUMMARY_TABLE_TITLE";
	/**
	 * Cell texts used by generateSummaryThresholdValueWithForecast for a reached threshold and for
	 * one more than DAYS_IN_FORECAST_PREDICTION_LIMIT days away.
	 */
	private static final String SUMMARY_TABLE_VALUE_REACHED = "SUMMARY_TABLE_VALUE_REACHED";
	private static final String SUMMARY_TABLE_VALUE_MOREX = "SUMMARY_TABLE_VALUE_MOREX";

	/**
	 * The system and pool tags also mark the first line of every detailed object block.
	 * createReportCSVFiles searches for them to keep an object's block whole when the CSV is
	 * split.
	 */
	private static final String REPORT_SYSTEM_TAG = "REPORT_SYSTEM_TAG";
	private static final String REPORT_SYSTEMS_BEGIN = "REPORT_SYSTEMS_BEGIN";
	private static final String REPORT_SYSTEMS_TITLE_1 = "REPORT_SYSTEMS_TITLE_1";
	private static final String REPORT_SYSTEMS_TITLE_2 = "REPORT_SYSTEMS_TITLE_2";
	private static final String REPORT_SYSTEMS_TITLE_3 = "REPORT_SYSTEMS_TITLE_3";
	private static final String REPORT_SYSTEMS_TITLE_4 = "REPORT_SYSTEMS_TITLE_4";
	private static final String REPORT_SYSTEMS_TITLE_5 = "REPORT_SYSTEMS_TITLE_5";
	private static final String REPORT_SYSTEMS_SUMMARY_LINE_1 = "REPORT_SYSTEMS_SUMMARY_LINE_1";
	private static final String REPORT_SYSTEMS_SUMMARY_LINE_2 = "REPORT_SYSTEMS_SUMMARY_LINE_2";

	private static final String REPORT_SYSTEMS_USED_SUMMARY_LINE_2 = "REPORT_SYSTEMS_USED_SUMMARY_LINE_2";
	private static final String REPORT_SYSTEMS_ALLOCATED_SUMMARY_LINE_2 = "REPORT_SYSTEMS_ALLOCATED_SUMMARY_LINE_2";

	/**
	 * Counterparts of the summary cell texts, used by generateSystemThresholdValue in the closing
	 * lines of detailed blocks.
	 */
	private static final String REPORT_SYSTEMS_SUMMARY_VALUE_REACHED = "REPORT_SYSTEMS_SUMMARY_VALUE_REACHED";
	private static final String REPORT_SYSTEMS_SUMMARY_VALUE_MORE_THAN_X = "REPORT_SYSTEMS_SUMMARY_VALUE_MOREX";
	private static final String REPORT_POOL_TAG = "REPORT_POOL_TAG";
	private static final String REPORT_POOLS_BEGIN = "REPORT_POOLS_BEGIN";
	private static final String REPORT_DOMAIN_TAG = "REPORT_DOMAIN_TAG";
	private static final String REPORT_DOMAINS_BEGIN = "REPORT_DOMAINS_BEGIN";
	private static final String FORECAST_FAILURE_MESSAGE = "FORECAST_FAILURE_MESSAGE";

	private static final String FORECAST_USED_CAPACITY_FAILURE_MESSAGE = "FORECAST_USED_CAPACITY_FAILURE_MESSAGE";
	private static final String FORECAST_ALLOCATED_CAPACITY_FAILURE_MESSAGE = "FORECAST_ALLOCATED_CAPACITY_FAILURE_MESSAGE";

	private static final String REPORT_SYSTEM_TITLE_NAME = "REPORT_SYSTEM_TITLE_NAME";
	private static final String REPORT_POOL_TITLE_NAME = "REPORT_POOL_TITLE_NAME";

	private static final String REPORT_LEGEND_TITLE = "REPORT_LEGEND_TITLE";
	/**
	 * Keys of the main legend lines. A line may contain %s, which generateReport replaces with the
	 * report date pattern.
	 */
	private static final String[] REPORT_LEGEND = { "REPORT_LEGEND_LINE_1",
			"REPORT_LEGEND_LINE_2", "REPORT_LEGEND_LINE_3",
			"REPORT_LEGEND_LINE_4", "REPORT_LEGEND_LINE_5",
			"REPORT_LEGEND_LINE_6", "REPORT_LEGEND_LINE_7",
			"REPORT_LEGEND_LINE_8" };

	private static final String REPORT_DISCLAIMER_TITLE = "REPORT_DISCLAIMER_TITLE";
	/**
	 * Keys of the disclaimer lines that generateReport appends as the last block of the CSV
	 * content.
	 */
	private static final String[] REPORT_DISCLAIMER = {
			"REPORT_DISCLAIMER_LINE_1", "REPORT_DISCLAIMER_LINE_2",
			"REPORT_DISCLAIMER_LINE_3", "REPORT_DISCLAIMER_LINE_4" };

	/**
	 * Carries the report locale and user name; the constructor reads the locale and the PDF
	 * document receives the whole object.
	 */
	private AdditionalReportParams reportParams;
	/**
	 * Short date format of the report locale. It formats every date column, every threshold date
	 * and every trend start date in the report.
	 */
	private SimpleDateFormat summaryTableValueDateFormatt = null;
	/**
	 * Same date pattern followed by " hh:mm". It formats the generation time shown in the summary
	 * status lines.
	 */
	private SimpleDateFormat reportGenerationDateFormat = null;
	private static final String PROPERTIES_FILE = "conf/capacity_report.properties";
	/**
	 * Spacing between forecast points. The configured minutes are multiplied by 60 * 1000, so the
	 * default of 1440 minutes gives 86,400,000 ms.
	 */
	private static final long DEFAULT_SAMPLE_INTERVAL_MS = MSMSConf
			.getConf()
			.getPropertyAsInt("capacity_data_sample_interval_in_minutes", 24 * 60) // defaults
																			// to
																			// once
																			// a
																			// day
			* 60 * 1000;

	/**
	 * Every CSV cell is preceded or followed by this character, both in summary rows and in
	 * detailed rows.
	 */
	private static final char REPORT_COLUMN_DELIMITER = ',';
	/**
	 * Width in decorator units of the separator lines and decorated titles made by
	 * generateDecoratedTitle.
	 */
	private static final int REPORT_DECORATED_TITLES_LENGTH = 200;
	/**
	 * Platform line separator. It both joins the CSV content and is searched for when
	 * createReportCSVFiles splits it, and its length matters when a legend line is cut out.
	 */
	private static final String EOL = System.getProperty("line.separator");

	/**
	 * Maximum number of date columns in one detailed CSV row, 50 by default. Real and forecast
	 * columns share this budget.
	 */
	private static final int REPORT_DATA_MAX_NUMBER = MSMSConf.getConf()
			.getPropertyAsInt("max_report_columns_number", 50);

	/**
	 * Rows per CSV part before createReportCSVFiles opens a new file; 65500 by default.
	 */
	private static final int MAX_CSV_ROW_IN_FILE = MSMSConf.getConf()
			.getPropertyAsInt("max_rows_in_report_file", 65500);

	private static final String CSV_POSTFIX = ".csv";
	private static final String PDF_POSTFIX = ".pdf";
	private static final String ZIP_POSTFIX = ".zip";
	private static final String DEFAULT_REPORT_FILE_NAME = "XIV_capacity_report";
	/**
	 * Separator placed before the part number of zip entries; getFileExtension also searches for
	 * it to find a file's extension.
	 */
	private static final String DEFAULT_REPORT_FILE_NAME_SPLIT_POSTFIX = ".";

	private static final int DAYS_IN_YEAR = 365;
	/**
	 * (int)(365 * 1.25) = 456 days. A threshold further away than this is shown with the "more
	 * than" text instead of a date.
	 */
	private static final int DAYS_IN_FORECAST_PREDICTION_LIMIT = (int) (DAYS_IN_YEAR * 1.25);
	/**
	 * Windows of 30, 90 and 180 days. updateThresholdInfo uses them with DAYS_IN_YEAR for the 3, 6
	 * and 12 month threshold lists of the PDF.
	 */
	private static final int DAYS_IN_ONE_MONTH = 30;
	private static final int DAYS_IN_THREE_MONTHS = DAYS_IN_ONE_MONTH * 3;
	private static final int DAYS_IN_SIX_MONTHS = DAYS_IN_ONE_MONTH * 6;

	/**
	 * 86,400,000 ms. calculateWeeklyGrowthRate turns the per-millisecond slope into a daily value
	 * with it.
	 */
	private static final long DAY_IN_MILLISECONDS = TimeUnit.DAYS.toMillis(1);

	/**
	 * When the report holds at most this many domains (50 by default), every domain row is listed.
	 * Above it, only domains with at least one successful forecast are listed.
	 */
	private static final int DOMAIN_COUNT_TRESHOLD = MSMSConf
			.getConf()
			.getPropertyAsInt("domain_count_treshold_summary_block", 50);

	/**
	 * Divisor that turns capacity values into the TB figures handed to GrowthRate and
	 * DomainsGrowthRate; 2048 gives 2.0.
	 */
	public static final float DECIMAL_KILO_BYTE = 1024;

	private static final Logger log = Logger.getLogger(ReportGenerator.class);

	/**
	 * A single adapter serves every object. generateReportData calls init and then reads all
	 * results before the next object replaces them.
	 */
	private IForecastModelAdapter forecastAdapter;
	private AbstractCapacityDataManager dataManager;
	/**
	 * Left null when loading throws IOException, in which case every getPropertyValue call returns
	 * null.
	 */
	private Properties properties;
	/**
	 * Lazily filled by getTitleDecoration.
	 */
	private String titleDecoration = null;
	/**
	 * Text for unavailable values, taken from the "N_A" property. It fills growth-rate cells and
	 * unknown threshold cells.
	 */
	private String N_A = null;
	/**
	 * Default date pattern. The constructor replaces it with the locale's short pattern when one
	 * is available, and it is substituted for %s in every legend.
	 */
	private String reportDatePattern = "dd/MM/yyyy";
	/**
	 * Its name builds the UserContext used for every visibility check on domains, pools and
	 * summary rows.
	 */
	private IUserAuthData currentUserAuthData;

	/**
	 * Selects which per-pool sample list getAggregatedPoolCapacitySamples sums for a domain.
	 * HARD_CAPACITY feeds the domain's allocated curve and HARD_USED_CAPACITY its used curve.
	 */
	private enum PoolCapacityType {
		HARD_USED_CAPACITY, HARD_CAPACITY
	}

	public ReportGenerator(AbstractCapacityDataManager dataManager,
			IUserAuthData userAuthData) {
		// Uses the JVM default locale and the user's own name as report parameters, so
		// userAuthData must not be null here.
		this(dataManager, userAuthData, new AdditionalReportParams(Locale.getDefault(), userAuthData.getName()));
	}

	public ReportGenerator(AbstractCapacityDataManager dataManager,
			IUserAuthData userAuthData, AdditionalReportParams reportParams) {
		// Stored first because later visibility checks read the user name from this field.
		setCurrentUserAuthData(userAuthData);

		this.reportParams = reportParams;
		properties = new Properties();
		try {
			InputStream is = getClass().getClassLoader().getResourceAsStream(
					PROPERTIES_FILE);
			// If the resource cannot be read, the IOException branch nulls properties and N_A
			// stays null. The report is still built, with null lookups.
			properties.load(is);
			N_A = properties.getProperty("N_A");
		} catch (IOException e) {
			log.error("Can't read properties file " + PROPERTIES_FILE, e);
			properties = null;
		}

		// report dates use the short date format of the report locale
		Locale locale = reportParams != null && reportParams.getLocale() != null ? reportParams.getLocale() : Locale.getDefault() ;
		DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, locale) ;
		// The short date instance is normally a SimpleDateFormat, whose pattern can be reused. Any
		// other implementation falls back to the dd/MM/yyyy default.
		if ( df instanceof SimpleDateFormat ) {
			summaryTableValueDateFormatt = (SimpleDateFormat) df ;
			reportDatePattern = summaryTableValueDateFormatt.toPattern() ;
		} else {
			summaryTableValueDateFormatt = new SimpleDateFormat(reportDatePattern);
		}
		// Built from the summary format's pattern so that the generation time shows the date
		// fields in the same order as the rest of the report.
		reportGenerationDateFormat = new SimpleDateFormat(summaryTableValueDateFormatt.toPattern() + " hh:mm");
		this.dataManager = dataManager;
		// Forecasts come from a piecewise regression engine behind the adapter interface.
		forecastAdapter = new ForecastModelAdapter(
				new PiecewiseRegressionEngine());
	}

	/**
	 * Data pumping from system's samples, forecast and its threshhold
	 * generation and report building
	 * 
	 * @param authorizedSystemsIds
	 * @param notAuthorizedSystemsIds
	 * @param userSuppliedFileName
	 * @return
	 * @throws MsmsException
	 */
	public File generateReport(Collection<String> authorizedSystemsIds,
			Collection<String> notAuthorizedSystemsIds,
			String userSuppliedFileName) throws MsmsException {

		// Rejected before any data is read. The exception carries the
		// NO_SYSTEMS_FOR_CAPACITY_REPORT code.
		if (authorizedSystemsIds == null || authorizedSystemsIds.isEmpty()) {
			throw new MsmsException(
					"No systems was selected for report generation.",
					"No systems was selected for report generation.",
					MsmsException.EXCEPTION_CODE.NO_SYSTEMS_FOR_CAPACITY_REPORT);
		}

		log.info("Generating report");

		// Taken once, so every summary status line shows the same generation time.
		Date reportGenerationDate = new Date(System.currentTimeMillis());

		/* Work on a copy of the sampled data while building the report */
		Map<String, SystemSamplesData> capacitySampledDataMap = dataManager
				.getCapacitySampledDataCopy();

		// TreeSet order comes from ReportData.compareTo: rows whose thresholds are reached or
		// nearest come first, then by name and id. Two entries that compare as 0 keep only the
		// first.
		TreeSet<SystemReportData> systemReportDataSet = new TreeSet<SystemReportData>();
		TreeSet<ReportData> poolsReportDataSet = new TreeSet<ReportData>();
		TreeSet<ReportData> domainReportDataSet = new TreeSet<ReportData>();

		int poolsWithNoForecast = 0;
		int totalPools = 0;

		int domainsWithNoForecast = 0;
		int totalDomains = 0;

		// Not all systems may be needed for report (by user request for
		// example) or may be need to receive systems data soon, so first
		// iteration only on required systems ids
		for (String systemId : authorizedSystemsIds) {
			// Systems with no sampled data, or whose summary could not be built, are left out
			// silently. The systems status line still counts them, since it uses
			// authorizedSystemsIds.size().
			SystemSamplesData systemSamplesData = capacitySampledDataMap
					.get(systemId);
			if (systemSamplesData == null)
				continue;

			SystemReportData systemReportData = generateSystemReport(
					systemSamplesData);
			if (systemReportData == null)
				continue;

			// Creating sets
			systemReportDataSet.add(systemReportData);

			// Domain and pool entries of every system are merged into report-wide sorted sets and
			// their counters are summed. Two systems with 3 and 2 visible domains give
			// totalDomains 5.
			SystemDomainsReportData systemDomainsReportData = systemReportData
					.getSystemDomainReportData();
			if (systemDomainsReportData != null) {
				domainReportDataSet.addAll(systemDomainsReportData
						.getDomainReportDataSet());
				domainsWithNoForecast += systemDomainsReportData
						.getDomainWithoutTrendCounter();
				totalDomains += systemDomainsReportData.getDomainCounter();
			}
			SystemPoolsReportData systemPoolsReportData = systemReportData
					.getSystemPoolsReportData();
			if (systemPoolsReportData != null) {
				poolsReportDataSet.addAll(systemPoolsReportData
						.getPoolsReportDataSet());
				poolsWithNoForecast += systemPoolsReportData
						.getPoolsWithoutTrendCounter();
				totalPools += systemPoolsReportData.getPoolsCounter();
			}
		}

		// Holds the whole CSV text. createReportCSVFiles splits it into files only after the
		// disclaimer has been appended.
		StringBuilder reportContent = new StringBuilder();

		// append the main report title
		reportContent.append(generateDecoratedTitle(getPropertyValue(REPORT_TITLE)));
		// The decorated title is followed by an empty line, as is every main block below.
		reportContent.append(EOL).append(EOL);

		// append the legend
		String legend = generateDecoratedReportBlock(REPORT_LEGEND_TITLE,
				REPORT_LEGEND);
		// String.replace substitutes every %s, so each legend line naming the date format shows
		// the actual pattern, for example "dd/MM/yyyy".
		reportContent.append(legend.replace("%s", reportDatePattern));
		reportContent.append(EOL).append(EOL);

		// Summary and detailed rows blocks creation sequence for systems,
		// domains and pools. Detailed block must be separated from summary
		// block. Summary rows should be placed before(above) detailed block.
		// For this reason we first build two separate blocks - detailed and
		// summary, and only then we build final content
		StringBuilder systemsDetailedReportsBlock = createDetailedReportsBlockAndAddSummaryRowsForSystems(
				authorizedSystemsIds, notAuthorizedSystemsIds,
				systemReportDataSet, reportGenerationDate, reportContent);

		// Each of the three create calls appends its summary section to reportContent right away
		// and returns its detailed block for later. Calling them in this order puts the summaries
		// in the order systems, domains, pools.
		StringBuilder domainsDetailedReportsBlock = createDetailedReportsBlockAndAddSummaryRowsForDomains(
				domainReportDataSet, domainsWithNoForecast, totalDomains,
				reportGenerationDate, reportContent);

		StringBuilder poolsDetailedReportsBlock = createDetailedReportsBlockAndAddSummaryRowsForPools(
				poolsReportDataSet, poolsWithNoForecast, totalPools,
				reportGenerationDate, reportContent);

		// appending detailed blocks
		appendSystemDetailedBlock(reportContent, systemsDetailedReportsBlock);
		// The domain details section appears only if some domain entry exists; the system and pool
		// details sections always appear, even when empty.
		if (domainReportDataSet.size() > 0) {
			appendDomainDetailsBlock(reportContent, domainsDetailedReportsBlock);
		}
		appendPoolsDetailsBlock(reportContent, poolsDetailedReportsBlock);

		// Adds a blank line before the disclaimer when no pool had a detailed block.
		if (Util.isEmpty(poolsDetailedReportsBlock.toString())) {
			reportContent.append(EOL);
		}

		// The disclaimer is the last block of the CSV text.
		reportContent.append(generateDecoratedReportBlock(REPORT_DISCLAIMER_TITLE, REPORT_DISCLAIMER));

		log.debug("Calling createReportFiles");

		// CSV parts go into the list before the PDF. zipFiles numbers entries by list position, so
		// two CSV parts and a PDF become name.1.csv, name.2.csv and name.3.pdf.
		List<File> reportFiles = new ArrayList<File>();
		// Splits the content into files of at most MAX_CSV_ROW_IN_FILE rows. Write failures are
		// only logged.
		List<File> reportCSVFiles = createReportCSVFiles(
				reportContent.toString());
		// The PDF is built from the same system report data, which carries the nested pool and
		// domain results.
		File reportPDFFile =  createReportPDFFile(systemReportDataSet);
		reportFiles.addAll(reportCSVFiles);
		if (reportPDFFile != null) {
			reportFiles.add(reportPDFFile);
		}

		File zippedReportFile = null;
		try {
			log.debug("Callling zipFiles");
			// A supplied name, with or without ".zip", names the archive and its entries;
			// otherwise the default name is used. Only a failure here raises MsmsException with
			// REPORT_GENERATION_FILE_FAILED.
			zippedReportFile = zipFiles(
					reportFiles,
					Util.isEmpty(userSuppliedFileName) ? DEFAULT_REPORT_FILE_NAME
							: userSuppliedFileName);
		} catch (Exception e) {
			log.error("Creation of zip file failed ", e);
			throw new MsmsException("Failed to create report file.",
					"Failed to create report file.",
					MsmsException.EXCEPTION_CODE.REPORT_GENERATION_FILE_FAILED);
		}

		log.info("Report files generated and saved successful!");
		return zippedReportFile;
	}

	/**
	 * Collects threshold lists, growth rates and graph data from each system and its nested
	 * domains and pools into three groups. It then renders the PDF pages in this order: systems,
	 * domains (only when some domain was counted), pools, followed by headers, footers, the front
	 * page and the table of contents. The result is saved to a temporary file that is deleted when
	 * the JVM exits.
	 */
	private File createReportPDFFile(TreeSet<SystemReportData> systemReportDataSet) {
		if(systemReportDataSet == null) return null;
		
		int numberOfSystems = systemReportDataSet.size();
		// The system container is sized from the number of systems up front. The domain and pool
		// containers get their counts after the loop.
		ThresholdContainer allSystemsContainer = new ThresholdContainer(numberOfSystems);
		ThresholdContainer allDomainsContainer =  new ThresholdContainer();
		ThresholdContainer allPoolsContainer =  new ThresholdContainer();
		List<GrowthRate> systemGrowthRates = new ArrayList<GrowthRate>();
		List<GrowthRate> poolsGrowthRates = new ArrayList<GrowthRate>();
		List<DomainsGrowthRate> domainsGrowthRates = new ArrayList<DomainsGrowthRate>();
		List<CapacityDataPDF> systemsCapacityDataGraphs = new LinkedList<CapacityDataPDF>();
		List<CapacityDataPDF> domainsCapacityDataGraphs = new LinkedList<CapacityDataPDF>();
		List<CapacityDataPDF> poolsCapacityDataGraphs = new LinkedList<CapacityDataPDF>();
		int totalDomainsCounter = 0;
		int totalPoolsCounter = 0;
		// System graphs are added in the TreeSet order of the systems and are never re-sorted.
		for (ReportData reportData : systemReportDataSet) {
			// For systems, the threshold container and growth rate live on ReportResult; for pools
			// and domains they live on the summary row.
			ReportResult systemReportResult = reportData.getSystemReportResult();
			ThresholdContainer thresholdContainer = systemReportResult.getThresholdContainer();
			if(thresholdContainer != null) {
				appendAllThresholds(allSystemsContainer, thresholdContainer);
			}
			
			GrowthRate growthRate = systemReportResult.getGrowthRate();
			validateAndAddGrowthRate(growthRate, systemGrowthRates);
			if(reportData instanceof SystemReportData) {
				SystemReportData systemReportData = (SystemReportData) reportData;
				SystemDomainsReportData systemDomainReportData = systemReportData.getSystemDomainReportData();
				if(systemDomainReportData != null) {
					Collection<ReportData> domainReportDataSet = systemDomainReportData.getDomainReportDataSet();
					// Only domain entries whose summary row is a DomainSummaryRow count toward the
					// domain total and feed the domain thresholds.
					for (ReportData domainReportData : domainReportDataSet) {
						ReportResult reportResult = domainReportData.getSystemReportResult();
						if(reportResult != null) {
							SummaryRow summaryRow = reportResult.getSummaryRow();
							if ( summaryRow != null && summaryRow instanceof DomainSummaryRow ){
								DomainSummaryRow domainSummaryRow = (DomainSummaryRow) summaryRow ;
								DomainsGrowthRate domainsGrowthRate = domainSummaryRow.getGrowthRate();
								if(domainsGrowthRate != null) {
									domainsGrowthRates.add(domainsGrowthRate);
								}
								totalDomainsCounter ++;
								
								appendAllThresholds(allDomainsContainer, summaryRow.getThresholdContainer());
							}
						}
					}
				}
				// Graph data was stored on the system entry by generateSystemReport from the
				// detailed block step.
				CapacityDataPDF capacityDataPDF = systemReportData.getCapacityDataPDF();
				if(capacityDataPDF != null) {
					validateAndAddCapacityDataGraph(capacityDataPDF, systemsCapacityDataGraphs);
				}
				if(systemDomainReportData != null) {
					// Graphs built in generateSystemDomainsReport, each already linked to its
					// ReportData for sorting.
					List<CapacityDataPDF> domainsCapacityDataForPDF = systemDomainReportData.getCapacityDataForPDF();
					for (CapacityDataPDF capacityReportData : domainsCapacityDataForPDF) {
						if(capacityReportData != null) {
							validateAndAddCapacityDataGraph(capacityReportData,domainsCapacityDataGraphs);
						}
					}
				}
				
				SystemPoolsReportData systemPoolsReportData = systemReportData.getSystemPoolsReportData();
				if(systemPoolsReportData != null) {
					// Pool graphs come from each pool's CapacityReportData.
					// generatePoolDetailedReportBlock stores them there, except for pools it
					// skipped for having too few samples.
					List<CapacityReportData> poolUsedHardCapacityReportData = systemPoolsReportData.getPoolUsedHardCapacityReportData();
					for (CapacityReportData capacityReportData : poolUsedHardCapacityReportData) {
						CapacityDataPDF capacityDataForPDF = capacityReportData.getCapacityDataForPDF();
						if(capacityDataForPDF != null) {
							validateAndAddCapacityDataGraph(capacityDataForPDF, poolsCapacityDataGraphs);
						}
					}
					
					// Pool growth rates and thresholds are taken only from entries that have a
					// summary row, and only those are counted.
					Collection<ReportData> poolsReportDataSet = systemPoolsReportData.getPoolsReportDataSet();
					if(poolsReportDataSet != null) {
						for (ReportData poolReportData : poolsReportDataSet) {
							ReportResult reportResult = poolReportData.getSystemReportResult();
							SummaryRow summaryRow = reportResult == null ? null : reportResult.getSummaryRow();
							if(summaryRow != null) {
								GrowthRate poolGrowthRate = summaryRow.getGrowthRate();
								validateAndAddGrowthRate(poolGrowthRate, poolsGrowthRates);
								totalPoolsCounter ++ ;
								
								ThresholdContainer poolThresholdContainer = summaryRow.getThresholdContainer();
								appendAllThresholds(allPoolsContainer, poolThresholdContainer);
							}
						}
					}
				}
			}
		}
		// Counts set after the loop to the number of rows actually collected. The domain pages are
		// skipped when this is 0.
		allDomainsContainer.setNumberOfObjects(totalDomainsCounter);
		allPoolsContainer.setNumberOfObjects(totalPoolsCounter);
		File tempFile = null;
		XIVPDDocument document = null;
		try {
			// A temporary file, deleted at JVM exit like the CSV parts and the zip.
			tempFile = File.createTempFile(DEFAULT_REPORT_FILE_NAME, PDF_POSTFIX);
			tempFile.deleteOnExit();
			
			document = new XIVPDDocument(reportParams);
			SystemsPagePDF systemsPagePDF = new SystemsPagePDF(document);
			systemsPagePDF.createPage(allSystemsContainer);
			
			SystemsGrowthRatePDF systemsGrowthRatePagePDF = new SystemsGrowthRatePDF(document);
			// The returned flag picks the value 3 or 2 passed to continueOnCurrentPage below; the
			// same rule is used for domains and pools.
			boolean grothRatePageExists = systemsGrowthRatePagePDF.createPage(systemGrowthRates);
			
			LinearGraphPagePDF systemsLinearGraphPDF = new LinearGraphPagePDF(document);
			if(!systemsCapacityDataGraphs.isEmpty()) {
				systemsLinearGraphPDF.continueOnCurrentPage(CapacityDataType.SYSTEM, systemsCapacityDataGraphs,
						grothRatePageExists? 3 : 2);
			}
			
			// Document part 2 is set before the domain pages and part 3 before the pool pages.
			// Without domains, the pool pages are written while part 2 is current.
			document.setCurrentDocumentPart(2);
			if(allDomainsContainer.getNumberOfObjects() > 0) {
				
				DomainsPagePDF domainsPagePDF = new DomainsPagePDF(document);
				domainsPagePDF.createPage(allDomainsContainer);
				
				DomainsGrowthRatePDF domainsGrowthRate = new DomainsGrowthRatePDF(document);
				grothRatePageExists = domainsGrowthRate.createPage(domainsGrowthRates);
				if(!domainsCapacityDataGraphs.isEmpty()) {
					// Sorted by CapacityDataPDF's own order, which relies on the ReportData linked
					// with setReportDataForCompare.
					Collections.sort(domainsCapacityDataGraphs);
					systemsLinearGraphPDF.continueOnCurrentPage(CapacityDataType.DOMAIN, domainsCapacityDataGraphs,
							grothRatePageExists? 3 : 2);
				}
				document.setCurrentDocumentPart(3);
			}
			
			PoolsPagePDF poolsPagePDF = new PoolsPagePDF(document);
			poolsPagePDF.createPage(allPoolsContainer);
			
			PoolsGrowthRatePDF poolsGrowthRatePage = new PoolsGrowthRatePDF(document);
			grothRatePageExists = poolsGrowthRatePage.createPage(poolsGrowthRates);
			if(!poolsCapacityDataGraphs.isEmpty()) {
				Collections.sort(poolsCapacityDataGraphs);
				systemsLinearGraphPDF.continueOnCurrentPage(CapacityDataType.POOL, poolsCapacityDataGraphs,
						grothRatePageExists? 3 : 2);
			}
			// Added after all content pages exist, so headers, footers and the table of contents
			// can cover every page.
			document.addPageFooterAndHeader();
			document.addFrontPageAndTOC();
			document.save(tempFile.getAbsolutePath());
		} catch (IOException e) {
			// IO and PDFBox errors are only logged, and the temporary file is still returned.
			log.error("Can't create capacity report PDF file", e);
		} catch (COSVisitorException e) {
			log.error("Can't create capacity report PDF file", e);
		} finally {
			try {
				document.close();
			} catch (IOException e) {
				log.error("Can't close capacity report PDF file", e);
			}
		}
		return tempFile;
	}

	private void validateAndAddCapacityDataGraph(CapacityDataPDF capacityDataPDF, List<CapacityDataPDF> capacityDataGraphs) {
		// A graph is drawn only when it has enough real samples or some forecast points.
		if(capacityDataPDF.isMinimumNumberOfSamplesExist() || capacityDataPDF.isAnyForecastDataExists()) {
			capacityDataGraphs.add(capacityDataPDF);
		}
	}

	private void validateAndAddGrowthRate(GrowthRate growthRate, List<GrowthRate> growthRatesList) {
		// A growth rate is kept only when its allocation rate is positive, so null, the undefined
		// value -1, zero and shrinking rates stay off the growth-rate pages.
		if(growthRate != null && growthRate.getAllocationGrowthRate() != -1 && growthRate.getAllocationGrowthRate() > 0) {
			growthRatesList.add(growthRate);
		}
	}

	/**
	 * Merges the current state and the 3, 6 and 12 month lists of one object into the report-wide
	 * container. A null source adds nothing.
	 */
	private void appendAllThresholds(ThresholdContainer allObjectsContainer, ThresholdContainer thresholdContainerToAdd) {
		if(thresholdContainerToAdd != null) {
			allObjectsContainer.getCurrentState().appendThresholds(thresholdContainerToAdd.getCurrentState());
			allObjectsContainer.getNext3Months().appendThresholds(thresholdContainerToAdd.getNext3Months());
			allObjectsContainer.getNext6Months().appendThresholds(thresholdContainerToAdd.getNext6Months());
			allObjectsContainer.getNext12Months().appendThresholds(thresholdContainerToAdd.getNext12Months());
		}
	}

	/**
	 * Returns an empty builder and appends nothing when no domain entry exists. Otherwise it
	 * appends the domain summary section (title, status, legend, table title, rows, optional
	 * no-forecast note, closing line) and returns the detailed blocks of the listed domains.
	 */
	private StringBuilder createDetailedReportsBlockAndAddSummaryRowsForDomains(
			TreeSet<ReportData> domainsReportDataSet,
			int domainsWithNoForecast, int totalDomains,
			Date reportGenerationDate, StringBuilder reportContentHolder) {

		// The empty-set check makes the whole domain summary section vanish for reports without
		// domains.
		if (reportGenerationDate == null || domainsReportDataSet == null
				|| reportContentHolder == null
				|| domainsReportDataSet.size() == 0) {
			return new StringBuilder();
		}

		// append the domain report general title
		reportContentHolder.append(
				generateDecoratedTitle(getPropertyValue(REPORT_DOMAIN_SUMMARY)))
				.append(EOL);

		// append the report status
		if (totalDomains == 1) {
			// With exactly one domain the ONE variant is formatted with the date alone; any other
			// count also passes totalDomains.
			reportContentHolder.append(String.format(
					getPropertyValue(REPORT_DOMAINS_SUMMARY_STATUS_ONE),
					reportGenerationDateFormat
							.format(reportGenerationDate)));
		} else {
			reportContentHolder.append(String.format(
					getPropertyValue(REPORT_DOMAINS_SUMMARY_STATUS_MANY),
					reportGenerationDateFormat.format(reportGenerationDate),
					totalDomains));
		}
		reportContentHolder.append(EOL);

		// append the legend
		String localLegend = generateReportBlock("REPORT_LEGEND_LINE_1_1",
				"REPORT_LEGEND_LINE_2", "REPORT_LEGEND_LINE_3_1",
				"REPORT_LEGEND_LINE_1_3", "REPORT_LEGEND_LINE_5",
				"REPORT_LEGEND_LINE_8");
		// The domain legend uses its own selection of lines, with %s replaced as in the main
		// legend.
		localLegend = localLegend.replace("%s", reportDatePattern);
		reportContentHolder.append(localLegend).append(EOL);

		StringBuilder domainsDetailedReportsBlock = new StringBuilder();
		StringBuilder domainsSummaryRowsblock = new StringBuilder();

		boolean showAllDomainRows = false;

		// With the default limit of 50, a report with 40 domains lists them all. With 60, a domain
		// is listed only if its used or allocated forecast succeeded.
		if (totalDomains <= DOMAIN_COUNT_TRESHOLD) {
			showAllDomainRows = true;
		}

		for (ReportData domainReportData : domainsReportDataSet) {
			// Every entry in this set comes from generateSystemDomainsReport, whose rows are
			// DomainSummaryRow objects or null.
			DomainSummaryRow domainSummaryRow = (DomainSummaryRow) domainReportData
					.getSystemReportResult().getSummaryRow();

			if (domainSummaryRow != null) {
				// A listed domain needs either showAllDomainRows or a successful used or allocated
				// forecast; both failure reasons being null is not required.
				if (showAllDomainRows
						|| domainSummaryRow.getFailureReason() == null
						|| domainSummaryRow
								.getAllocatedCapacityFailureReason() == null) {
					domainsSummaryRowsblock.append(EOL).append(
							domainSummaryRow.getSummaryBlock());
					// We add to detailed report block ONLY rows that are
					// visible in summary block
					if (!Util.isEmpty(domainReportData.getDetailedReportBlock())) {
						domainsDetailedReportsBlock.append(EOL).append(
								domainReportData.getDetailedReportBlock());
					}
				}
			}
		}

		reportContentHolder
				.append(getPropertyValue(DOMAINS_SUMMARY_TABLE_TITLE));

		reportContentHolder.append(domainsSummaryRowsblock);

		// The count of domains without a forecast is shown only when rows were filtered out.
		if (!showAllDomainRows && domainsWithNoForecast > 0) {
			reportContentHolder
					.append(EOL)
					.append(String
							.format(getPropertyValue(REPORT_DOMAINS_SUMMARY_STATUS_NO_FORECAST),
									domainsWithNoForecast));
		}
		// A null title yields a full-width line of the decoration character, closing the section.
		reportContentHolder.append(EOL).append(generateDecoratedTitle(null))
				.append(EOL).append(EOL);

		return domainsDetailedReportsBlock;
	}

	/**
	 * Appends the domain details title and then either a bare closing line, when no block exists,
	 * or a legend followed by all blocks and a closing line.
	 */
	private void appendDomainDetailsBlock(StringBuilder reportContentHolder,
			StringBuilder domainsDetailedReportsBlock) {
		reportContentHolder.append(generateDecoratedTitle(
				getPropertyValue(REPORT_DOMAINS_BEGIN)));

		if (domainsDetailedReportsBlock.length() == 0) {
			reportContentHolder.append(EOL)
					.append(generateDecoratedTitle(null)).append(EOL);
		} else {
			reportContentHolder.append(EOL);
			String localLegend = generateReportBlock("REPORT_LEGEND_LINE_5",
					"REPORT_LEGEND_LINE_6", "REPORT_LEGEND_LINE_1_3",
					"REPORT_LEGEND_LINE_7");
			localLegend = localLegend.replace("%s", reportDatePattern);
			reportContentHolder.append(localLegend);
			reportContentHolder.append(domainsDetailedReportsBlock);
			reportContentHolder.append(generateDecoratedTitle(null))
					.append(EOL).append(EOL);
		}
	}

	/**
	 * Unlike the domain variant, this method prints the pool summary section even when there are
	 * no pools.
	 */
	private StringBuilder createDetailedReportsBlockAndAddSummaryRowsForPools(
			TreeSet<ReportData> poolsReportDatas, int poolsWithNoForecast,
			int totalPools, Date reportGenerationDate,
			StringBuilder reportContentHolder) {

		// Only null arguments skip the section.
		if (reportGenerationDate == null || poolsReportDatas == null
				|| reportContentHolder == null) {
			return new StringBuilder();
		}

		// append the pool report general title
		reportContentHolder.append(
				generateDecoratedTitle(getPropertyValue(REPORT_POOL_SUMMARY)))
				.append(EOL);
		// append the report status
		if (totalPools == 1) {
			// With exactly one pool the ONE variant is formatted with the date only; otherwise the
			// pool count is also passed.
			reportContentHolder.append(String.format(
					getPropertyValue(REPORT_POOLS_SUMMARY_STATUS_ONE),
					reportGenerationDateFormat
							.format(reportGenerationDate)));
		} else {
			reportContentHolder
					.append(String
							.format(getPropertyValue(REPORT_POOLS_SUMMARY_STATUS_MANY),
									reportGenerationDateFormat
											.format(reportGenerationDate),
									totalPools));
		}
		reportContentHolder.append(EOL);
		// append the legend
		String localLegend = generateReportBlock("REPORT_LEGEND_LINE_1",
				"REPORT_LEGEND_LINE_2", "REPORT_LEGEND_LINE_4",
				"REPORT_LEGEND_LINE_5", "REPORT_LEGEND_LINE_8");
		localLegend = localLegend.replace("%s", reportDatePattern);
		reportContentHolder.append(localLegend).append(EOL);

		StringBuilder poolsDetailedReportsBlock = new StringBuilder();
		StringBuilder poolsSummaryRowsblock = new StringBuilder();
		for (ReportData poolReportData : poolsReportDatas) {

			// A pool is listed only if its summary block is non-empty, and generatePoolSummaryRow
			// fills the block only when the forecast succeeded.
			if (poolReportData.getSystemReportResult().getSummaryRow() != null) {
				String summaryBlock = poolReportData.getSystemReportResult()
						.getSummaryRow().getSummaryBlock();
				if (!Util.isEmpty(summaryBlock)) {
					poolsSummaryRowsblock.append(EOL).append(summaryBlock);
				}
			}

			// Detailed blocks are collected for every pool that has one, whether or not its
			// summary row is listed.
			if (!Util.isEmpty(poolReportData.getDetailedReportBlock())) {
				poolsDetailedReportsBlock.append(EOL).append(
						poolReportData.getDetailedReportBlock());
			}
		}

		// in case that there is no pool forecast specific statement should be
		// added
		if (poolsSummaryRowsblock.length() == 0) {
			// The NO_FORECAST_FOR_ALL text is formatted with the number of pools without a trend.
			reportContentHolder.append(
					String.format(
							getPropertyValue(REPORT_POOLS_SUMMARY_STATUS_NO_FORECAST_FOR_ALL),
							poolsWithNoForecast)).append(EOL);
		} else {
			// regular case
			reportContentHolder.append(getPropertyValue(POOLS_SUMMARY_TABLE_TITLE));
			reportContentHolder.append(poolsSummaryRowsblock);
			// In the regular case the no-forecast line follows the table even when the count is 0.
			reportContentHolder
					.append(EOL)
					.append(String
							.format(getPropertyValue(REPORT_POOLS_SUMMARY_STATUS_NO_FORECAST),
									poolsWithNoForecast)).append(EOL);

		}
		reportContentHolder.append(generateDecoratedTitle(null)).append(EOL)
				.append(EOL);

		return poolsDetailedReportsBlock;
	}

	/**
	 * Appends the systems details title, then the legend and blocks if any exist, and always a
	 * closing line.
	 */
	private void appendSystemDetailedBlock(StringBuilder reportContentHolder,
			StringBuilder systemsDetailedReportsBlock) {
		reportContentHolder.append(generateDecoratedTitle(
				getPropertyValue(REPORT_SYSTEMS_BEGIN)));

		// With no detailed block only a line break follows the title.
		if (systemsDetailedReportsBlock.length() == 0) {
			reportContentHolder.append(EOL);
		} else {
			reportContentHolder.append(EOL);
			String localLegend = generateReportBlock("REPORT_LEGEND_LINE_5",
					"REPORT_LEGEND_LINE_6", "REPORT_LEGEND_LINE_7");
			localLegend = localLegend.replace("%s", reportDatePattern);

			reportContentHolder.append(localLegend);
			reportContentHolder.append(systemsDetailedReportsBlock);
		}
		reportContentHolder.append(generateDecoratedTitle(null))
				.append(EOL).append(EOL);
	}

	/**
	 * Same layout as the domain details section: a bare closing line when empty, otherwise a
	 * legend, the blocks and a closing line.
	 */
	private void appendPoolsDetailsBlock(StringBuilder reportContentHolder,
			StringBuilder poolsDetailedReportsBlock) {
		reportContentHolder.append(generateDecoratedTitle(
				getPropertyValue(REPORT_POOLS_BEGIN)));

		if (poolsDetailedReportsBlock.length() == 0) {
			reportContentHolder.append(EOL)
					.append(generateDecoratedTitle(null)).append(EOL);
		} else {
			reportContentHolder.append(EOL);
			String localLegend = generateReportBlock("REPORT_LEGEND_LINE_5",
					"REPORT_LEGEND_LINE_6", "REPORT_LEGEND_LINE_7");
			localLegend = localLegend.replace("%s", reportDatePattern);
			reportContentHolder.append(localLegend);
			reportContentHolder.append(poolsDetailedReportsBlock);
			reportContentHolder.append(generateDecoratedTitle(null))
					.append(EOL).append(EOL);
		}
	}

	/**
	 * Appends the systems summary section and returns the detailed blocks of the systems whose
	 * full row the user may see. A system whose user is not a global domain user gets only its
	 * name and the not-authorized text, and it adds no detailed block. Systems named in
	 * notAuthorizedSystemsIds are listed after the table.
	 */
	private StringBuilder createDetailedReportsBlockAndAddSummaryRowsForSystems(
			Collection<String> authorizedSystemsIds,
			Collection<String> notAuthorizedSystemsIds,
			TreeSet<SystemReportData> systemReportDatas,
			Date reportGenerationDate, StringBuilder reportContentHolder) {
		if (authorizedSystemsIds == null || reportGenerationDate == null
				|| systemReportDatas == null || reportContentHolder == null) {
			return new StringBuilder();
		}

		// append the system report general titile
		reportContentHolder.append(generateDecoratedTitle(getPropertyValue(REPORT_SYSTEMS_SUMMARY))).append(EOL);
		// append the report status
		if (authorizedSystemsIds.size() == 1) {
			// The ONE variant is chosen by the number of requested systems, not by how many
			// systems produced data.
			reportContentHolder.append(String.format(
					getPropertyValue(REPORT_SYSTEMS_SUMMARY_STATUS_ONE),
					reportGenerationDateFormat
							.format(reportGenerationDate)
			));
		} else {
			reportContentHolder
					.append(String.format(
							getPropertyValue(REPORT_SYSTEMS_SUMMARY_STATUS_MANY),
							reportGenerationDateFormat
									.format(reportGenerationDate),
							authorizedSystemsIds.size()));
		}
		reportContentHolder.append(EOL);
		// append the legend
		String localLegend = generateReportBlock("REPORT_LEGEND_LINE_1_2",
				"REPORT_LEGEND_LINE_2", "REPORT_LEGEND_LINE_3",
				"REPORT_LEGEND_LINE_5", "REPORT_LEGEND_LINE_8");
		// The legend includes REPORT_LEGEND_LINE_1_2, which is removed again below when no system
		// has domains.
		localLegend = localLegend.replace("%s", reportDatePattern);
		// append the legend
		reportContentHolder.append(localLegend).append(EOL);

		reportContentHolder.append(getPropertyValue(SYSTEMS_SUMMARY_TABLE_TITLE));
		StringBuilder systemsDetailedReportsBlock = new StringBuilder();

		// Stays true only when no system has domain data. generateSystemDomainsReport returns null
		// for systems whose only domain key is NO_DOMAIN_ID.
		boolean hasNoDomains = true;

		for (SystemReportData systemReportData : systemReportDatas) {
			if (systemReportData.getSystemDomainReportData() != null) {
				hasNoDomains = false;
			}

			if (systemReportData.getSystemReportResult().getSummaryRow() != null) {
				// The context is rebuilt from the current user's name for every system.
				UserContext userName = UserContext.getContext(getCurrentUserAuthData()
						.getName());
				// Delegates to CapacityPlanningUtils with the monitor. The result decides whether
				// the full row and detailed block are shown.
				boolean globalUser = isGlobalDomainUser(systemReportData.getId(), userName);
				if (globalUser) {
					reportContentHolder
							.append(EOL)
							.append(systemReportData.getSystemReportResult()
									.getSummaryRow().getSummaryBlock());
					if (!Util.isEmpty(systemReportData
							.getDetailedReportBlock())) {
						systemsDetailedReportsBlock
								.append(EOL)
								.append(systemReportData.getDetailedReportBlock());
					}
				} else {
					// insert message: "User not authorized to see"
					reportContentHolder
							.append(EOL)
							.append(systemReportData.getSystemReportResult()
									.getSummaryRow().getName())
							.append(REPORT_COLUMN_DELIMITER)
							.append(getPropertyValue("USER_NOT_AUTHORIZED_TO_SEE_SYSTEMS_SUMMARY"));
				}
			}
		}

		// An empty string when the list is null or empty, in which case no blank lines are added.
		String systemSymmaryBlockForNotAuthorizedSystems = generateSystemSymmaryBlockForNotAuthorizedSystems(notAuthorizedSystemsIds);
		if (!Util.isEmpty(systemSymmaryBlockForNotAuthorizedSystems)) {
			reportContentHolder.append(EOL).append(EOL);
			reportContentHolder
					.append(systemSymmaryBlockForNotAuthorizedSystems);
		}

		reportContentHolder.append(EOL).append(generateDecoratedTitle(null))
				.append(EOL).append(EOL);

		// In case there is no domains at all we should remove using domains
		// legend line
		if (hasNoDomains) {
			String legendLineToBeRemoved = getPropertyValue("REPORT_LEGEND_LINE_1_2");
			// Searches the whole report text built so far and removes the first occurrence. The
			// legend line was appended with a trailing EOL, so removing the text length plus
			// EOL.length() drops the entire line: "abc" with "\n" removes 4 characters.
			int indexOf = reportContentHolder.indexOf(legendLineToBeRemoved);
			if (indexOf > -1) {
				// + EOL.length() we need to remove as well
				reportContentHolder.delete(indexOf, indexOf
						+ legendLineToBeRemoved.length() + EOL.length());
			}
		}

		return systemsDetailedReportsBlock;
	}

	/**
	 * Builds the not-authorized block: a header formatted with the number of ids, followed by the
	 * machine names on one line, each followed by a comma.
	 */
	private String generateSystemSymmaryBlockForNotAuthorizedSystems(
			Collection<String> notAuthorizedSystemsIds) {
		StringBuilder resultBlock = new StringBuilder();
		if (notAuthorizedSystemsIds != null && !notAuthorizedSystemsIds.isEmpty()) {
			resultBlock.append(String.format(getPropertyValue(SYSTEMS_SUMMARY_TABLE_TITLE_NOT_AUTHORIZED_SYSTEMS),
					notAuthorizedSystemsIds.size())).append(EOL);
			
			for (String systemId : notAuthorizedSystemsIds) {
				SystemState systemState = dataManager.getMonitor().getSystem(systemId);
				// Ids the monitor does not know are skipped, yet they are still counted in the
				// header.
				if (systemState == null) {
					continue;
				}
				resultBlock.append(systemState.getMachineName()).append(REPORT_COLUMN_DELIMITER);
			}
		}
		return resultBlock.toString();
	}

	/**
	 * Creates the report data of one system from its samples
	 * 
	 * @param systemSamplesData
	 * @return
	 */
	private SystemReportData generateSystemReport(
			SystemSamplesData systemSamplesData) {

		// Order matters here: the detailed block step creates the system's CapacityDataPDF inside
		// systemCapacityReportData, which is read only at the end. A null summary result
		// (DbException) drops the whole system, including its pools and domains.
		String systemDetailedReportBlock = null;
		ReportResult systemReportResult = null;
		if (systemSamplesData == null) {
			log.info("Generating SystemPoolsReport is empty because : SystemSamplesData is NULL");
			return null;
		}
		// The system forecast uses the system total hard capacity as its maximum and the system
		// samples as its data.
		CapacityReportData systemCapacityReportData = generateReportData(
				systemSamplesData.getSystemId(),
				systemSamplesData.getSystemName(),
				systemSamplesData.getSystemTotalHardCapacity(),
				systemSamplesData.getSystemSamples(),
				getSamplesInterval());
		// Besides the CSV text, this call stores the PDF graph data in systemCapacityReportData.
		systemDetailedReportBlock = generateSystemDetailedReportBlock(systemCapacityReportData);
		systemReportResult = generateSystemReportResult(systemSamplesData,
				systemCapacityReportData);
		if (systemReportResult == null) {
			return null;
		}

		// creation all system related data
		SystemPoolsReportData systemPoolsReportData = generateSystemPoolsReport(systemSamplesData);
		// Pools are processed before domains. Both reuse the shared forecast adapter, and the
		// system's results have already been copied out of it.
		SystemDomainsReportData systemDomainsReportData = generateSystemDomainsReport(systemSamplesData);

		// creation SystemReportData itself
		SystemReportData systemReportData = new SystemReportData(
				systemSamplesData.getSystemId());
		systemReportData.setSystemReportResult(systemReportResult);
		systemReportData.setDetailedReportBlock(systemDetailedReportBlock);
		systemReportData.setSystemDomainsReportData(systemDomainsReportData);
		systemReportData.setSystemPoolsReportData(systemPoolsReportData);
		systemReportData
				.setSystemCapacityDataPDF(systemCapacityReportData
						.getCapacityDataForPDF());
		
		return systemReportData;
	}

	/**
	 * Builds the domain entries of one system that the current user may see. Both counters start
	 * at the number of domain keys. Each hidden domain lowers both, and each listed domain with a
	 * successful used or allocated forecast lowers the without-trend counter. For 5 domains, 1
	 * hidden and 3 with a forecast, the result is domainCounter 4 and domainWithoutTrendCounter 1.
	 */
	private SystemDomainsReportData generateSystemDomainsReport(
			SystemSamplesData systemSamplesData) {
		if (systemSamplesData == null) {
			log.info("Generating SystemDomainsReportData is empty because : SystemSamplesData is NULL");
			return null;
		}

		String systemId = systemSamplesData.getSystemId();
		SystemDomainsReportData result = new SystemDomainsReportData(systemId);

		int numOfDomains = systemSamplesData.getDomainsSamples().size();
		result.setDomainCounter(numOfDomains);
		// Starts equal to the domain count, so every domain counts as without a trend until shown
		// otherwise.
		int domainsWithoutTrendCounter = result.getDomainCounter();

		/* Check: system with no domains */
		if (numOfDomains == 1 && systemSamplesData.getDomainsSamples().keySet().contains(NO_DOMAIN_ID)) {
			return null;
		}

		UserContext userContext = UserContext.getContext(getCurrentUserAuthData().getName());

		for (String domainId : systemSamplesData.getDomainsSamples().keySet()) {

			// Global domain users see every domain. Other users see only domains that the monitor
			// returns for their context. The guards keep both counters from going below 0.
			if (!isGlobalDomainUser(systemId, userContext) && !isUserDomain(systemId, domainId)) {
				if (numOfDomains > 0)
					numOfDomains--;
				if (domainsWithoutTrendCounter > 0)
					domainsWithoutTrendCounter--;
				continue;
			}
			String domainName = systemSamplesData.getDomainName(domainId);

			/* Generate report for Domain (allocated capacity curve) */
			List<IDBObject> poolList = getPoolListForDomain(systemId, domainId);

			// Two forecasts per domain, both from sums over the domain's pools. The allocated
			// curve uses the pools' hard capacity with the domain's total hard capacity as the
			// maximum. The used curve uses the pools' used hard capacity, with the last domain
			// sample's allocated hard capacity as the maximum.
			CapacityReportData domainAllocatedHardCapacityReportData = generateReportData(
					domainId,
					domainName + " ["
					+ systemSamplesData.getSystemName() + "]",
					systemSamplesData.getDomainTotalHardCapacity(domainId),
					getAggregatedPoolCapacitySamples(systemSamplesData, poolList,
							PoolCapacityType.HARD_CAPACITY), getSamplesInterval());

			/* Generate report for Domain (used capacity curve) */
			CapacityReportData domainUsedHardCapacityReportData = generateReportData(
					domainId,
					domainName + " ["
					+ systemSamplesData.getSystemName() + "]",
					systemSamplesData.getLastRecentDomainSample(domainId)
					.getAllocatedHardCapacity(),
					getAggregatedPoolCapacitySamples(systemSamplesData, poolList,
							PoolCapacityType.HARD_USED_CAPACITY), getSamplesInterval());

			/* Domains detailed report block generation */
			String domainDetailedReportBlock = generateDomainDetailedReportBlock(
					systemSamplesData,
					domainId,
					domainAllocatedHardCapacityReportData,
					domainUsedHardCapacityReportData);

			// Built after the detailed block, which has already stored the domain's PDF graph data
			// in the report data objects.
			DomainSummaryRow domainSummaryRow = generateDomainSummaryRow(
					systemSamplesData,
					domainId,
					domainAllocatedHardCapacityReportData,
					domainUsedHardCapacityReportData);

			// A domain counts as having a trend when its summary row exists, has text, and at
			// least one of its two forecasts succeeded.
			if (domainSummaryRow != null
					&& !Util.isEmpty(domainSummaryRow.getSummaryBlock())
					&& (domainSummaryRow.getFailureReason() == null || domainSummaryRow
							.getAllocatedCapacityFailureReason() == null)
					&& domainsWithoutTrendCounter > 0) {
				domainsWithoutTrendCounter--;
			}

			// The id "system:domain" keeps same-named domains of different systems apart in the
			// report-wide set.
			ReportData reportData = new ReportData(systemSamplesData.getSystemName() + ":" + domainName,
					domainSummaryRow, domainDetailedReportBlock);

			result.addDomainReportData(reportData);
			// The allocated report data is tried first. generateDomainDetailedReportBlock sets the
			// shared graph on both objects only in its allocated branch, so a domain with only a
			// used curve gets no graph from this class.
			CapacityDataPDF capacityDataForPDF = null;
			if (domainAllocatedHardCapacityReportData != null) {
				capacityDataForPDF = domainAllocatedHardCapacityReportData.getCapacityDataForPDF();
			} else if (domainUsedHardCapacityReportData != null) {
				capacityDataForPDF = domainUsedHardCapacityReportData.getCapacityDataForPDF();
			}
			if (capacityDataForPDF != null) {
				// The link lets createReportPDFFile sort domain graphs in the same order as the
				// summary rows.
				capacityDataForPDF.setReportDataForCompare(reportData);
				result.addCapacityDataForPDF(capacityDataForPDF);
			}
		}
		
		// Written after the loop, once hidden domains have been subtracted.
		result.setDomainCounter(numOfDomains);
		result.setDomainWithoutTrendCounter(domainsWithoutTrendCounter);
		return result;
	}

	/**
	 * Protected so that subclasses can replace the permission rule.
	 */
	protected boolean isGlobalDomainUser(String systemId, UserContext userContext) {
		return CapacityPlanningUtils.isGlobalDomainUser(systemId, userContext, dataManager.getMonitor());
	}

	/**
	 * Builds the pool entries of one system that the current user may see. The counters follow the
	 * rule used for domains, with "has a trend" meaning the summary block is non-empty. For 4
	 * pools, 1 hidden and 2 forecast, the result is poolsCounter 3 and poolsWithoutTrendCounter 1.
	 */
	private SystemPoolsReportData generateSystemPoolsReport(
			SystemSamplesData systemSamplesData) {
		if (systemSamplesData == null) {
			log.info("Generating SystemPoolsReport is empty because : SystemSamplesData is NULL");
			return null;
		}

		String systemId = systemSamplesData.getSystemId();
		SystemPoolsReportData result = new SystemPoolsReportData(systemId);

		int numOfPools = systemSamplesData.getPoolsSamples().size();
		result.setPoolsCounter(numOfPools);
		int poolsWithoutTrendCounter = result.getPoolsCounter();

		for (String poolId : systemSamplesData.getPoolsSamples().keySet()) {
			// Pools the user's context cannot read are left out of the report and of the counters.
			if (!isUserDomainPool(systemId, poolId)) {
				if (numOfPools > 0)
					numOfPools--;
				if (poolsWithoutTrendCounter > 0)
					poolsWithoutTrendCounter--;
				continue;
			}
			String poolName = systemSamplesData.getPoolName(poolId);
			// The forecast maximum is the pool's available hard capacity.
			CapacityReportData poolCapacityReportData = generateReportData(
					poolId,
					poolName + " ["
					+ systemSamplesData.getSystemName() + "]",
					systemSamplesData.getPoolAvailableHardCapacity(poolId),
					systemSamplesData.getPoolUsedHardCapacitySampleList(poolId, false), 
					getSamplesInterval());

			// Runs before the PDF data is read below, because this call creates the pool's
			// CapacityDataPDF.
			String poolDetailedReportBlock = generatePoolDetailedReportBlock(
					systemSamplesData.getSystemName(),
					systemSamplesData.getPoolName(poolId),
					poolCapacityReportData);

			SummaryRow poolSummaryRow = generatePoolSummaryRow(
					systemSamplesData,
					poolId, poolCapacityReportData);
			// A non-empty summary block exists only when the forecast succeeded.
			if (poolSummaryRow != null && !Util.isEmpty(poolSummaryRow.getSummaryBlock()))
				poolsWithoutTrendCounter--;
			ReportData reportData = new ReportData(systemSamplesData.getSystemName() + ":" + poolName,
					poolSummaryRow, poolDetailedReportBlock);

			result.addPoolReportData(reportData);

			// The graph is linked to its row so that createReportPDFFile can sort pool graphs like
			// the rows.
			CapacityDataPDF capacityDataForPDF = poolCapacityReportData.getCapacityDataForPDF();
			if (capacityDataForPDF != null) {
				capacityDataForPDF.setReportDataForCompare(reportData);
			}
			// Every visible pool's report data is kept, and the PDF later takes its graph data
			// from this list.
			result.addPoolUsedHardCapacityReportData(poolCapacityReportData);
		}
		result.setPoolsCounter(numOfPools);
		result.setPoolsWithoutTrendCounter(poolsWithoutTrendCounter);
		return result;
	}

	/**
	 * Is pool owned by user's domain
	 * 
	 * @param systemId
	 * @param poolId
	 * @return
	 */
	protected boolean isUserDomainPool(String systemId, String poolId) {
		// A pool counts as the user's if the monitor returns it for the user's context. A
		// DbException is logged and the pool is treated as not visible.
		boolean isDomainPool = false;
		try {
			MsmsMonitor msmsMonitor = dataManager.getMonitor();
			IDBObject poolsData = msmsMonitor.readRawObjects(
					UserContext.getContext(currentUserAuthData.getName()), systemId,
					DbObjectTypeEnum.POOL, poolId);
			if (poolsData != null) {
				isDomainPool = true;
			}
		} catch (DbException e) {
			log.error("DbException occured! ", e);
		}

		return isDomainPool;
	}

	/**
	 * Is domain visible to the current user
	 * 
	 * @param systemId
	 * @param domainId
	 * @return
	 */
	protected boolean isUserDomain(String systemId, String domainId) {
		// Same rule for domains: any object returned means visible, and a DbException means
		// hidden.
		boolean isUserDomain = false;
		try {
			MsmsMonitor msmsMonitor = dataManager.getMonitor();
			IDBObject domainData = msmsMonitor.readRawObjects(
					UserContext.getContext(currentUserAuthData.getName()), systemId,
					DbObjectTypeEnum.DOMAIN, domainId);
			if (domainData != null) {
				isUserDomain = true;
			}
		} catch (DbException e) {
			log.error("DbException occured! ", e);
		}
		return isUserDomain;
	}

	/**
	 * Generic routine for forecast/trend/report generation
	 * 
	 * @param id
	 * @param name
	 * @param maxCapacity
	 * @param sampleDataList
	 * @param samplesIntervalInMillis
	 * @return
	 */
	private CapacityReportData generateReportData(
			String id, 
			String name,
			int maxCapacity,
			List<Sample> sampleDataList, 
			long samplesIntervalInMillis /* granularity of trend points */) {

		// Fits a forecast to one object's samples, extends it point by point until it passes
		// maxCapacity, keeps full lists for the PDF and a column-limited selection for the CSV,
		// and derives the 80/90/100 percent threshold dates. All forecast values are read from the
		// shared adapter right after its init call.
		log.info("----------------- Regression for [name="
						+ name + ", id="
						+ id + "] ----------------");

		// Fit new regression into provided data
		forecastAdapter.init(
				id, 
				maxCapacity, 
				sampleDataList
				);

		// Diagnostics are copied from the adapter at once because the next generateReportData call
		// overwrites them.
		CapacityReportData reportData = new CapacityReportData(id,
				name, 
				maxCapacity);

		// take all regression diagnostics parameters..
		reportData.setForecastFailReason(forecastAdapter.getFailReason());
		reportData.setSlope(forecastAdapter.getSlope());
		reportData.setRSquare(forecastAdapter.getRSquare());
		reportData.setForecastDataSize(forecastAdapter.getForecastDataSize());
		reportData.setTrendStartSample(forecastAdapter.getTrendStartSample());

		// just populate data structures (reportData) with trend & forecast
		long timestamp_step = samplesIntervalInMillis;
		// Stays empty when the forecast failed.
		ArrayList<Sample> forecastTrend = new ArrayList<Sample>();
		if (forecastAdapter.getFailReason() == null) {
			// The walk starts from the last real sample, so sampleDataList must be non-empty
			// whenever the forecast succeeded.
			Sample expectedSample = sampleDataList
					.get(sampleDataList.size() - 1);
			// The first predicted point lies one sample interval after the last real sample.
			long currentWeekInMillis = expectedSample.getTimestamp()
					+ timestamp_step;

			// The loop checks the value of the point added last, so the trend ends with the first
			// prediction above maxCapacity. With max 100, last real 90 and predictions 95 then
			// 101, the trend is [95, 101]. If the last real sample already exceeds the maximum,
			// nothing is predicted.
			while (expectedSample.getValue() <= maxCapacity) {
				expectedSample = forecastAdapter
						.predictByTimestamp(currentWeekInMillis);
				// A null prediction ends the forecast early.
				if (expectedSample == null)
					break;
				currentWeekInMillis += timestamp_step;
				// Checked before adding, so at most MAXIMUM_NUMBER_OF_FORECAST_SAMPLES points are
				// kept.
				if (forecastTrend.size() == MAXIMUM_NUMBER_OF_FORECAST_SAMPLES)
					break;
				forecastTrend.add(expectedSample);
			}
		}

		// Calculate maximum data size to show on "human readable" report
		int maxPermittedColumns = REPORT_DATA_MAX_NUMBER;		
		// Real and forecast points together must fit in REPORT_DATA_MAX_NUMBER CSV columns.
		int totalSamplesNumber = forecastTrend.size()
				+ sampleDataList.size();
		
		// full trend data for the PDF graphs
		reportData.setTrendForPDF(sampleDataList,forecastTrend);

		// at most REPORT_DATA_MAX_NUMBER columns in the generated file
		if (totalSamplesNumber <= maxPermittedColumns) {
			// Everything fits, so the CSV shows every point.
			reportData.setTrend(sampleDataList, forecastTrend);
		} else // we should truncate some data
		{
			// split forecast and real data samples
			// first take "representative samples" set from forecast part
			double sampleStep = (double) totalSamplesNumber
					/ maxPermittedColumns;
			// Forecast points are picked at every sampleStep-th index. With 100 real and 20
			// forecast points, total 120 and step 2.4 give indexes 0,2,4,7,9,12,14,16; the last
			// pick is then replaced by index 19.
			ArrayList<Sample> forecastTrendSamples = new ArrayList<Sample>();
			int forecastTrendLastIndex = forecastTrend.size() - 1;
			for (double index = 0; (int) index < forecastTrendLastIndex; index += sampleStep) {
				forecastTrendSamples.add(forecastTrend.get((int) index));
			}

			// add last sample, correctly!
			if (forecastTrendLastIndex >= 0) {
				// Keeps the final forecast point, where the maximum is crossed. A one-point
				// forecast never enters the loop above and is added here.
				if (forecastTrendSamples.isEmpty()) {
					forecastTrendSamples.add(forecastTrend.get(forecastTrendLastIndex));
				} else {
					forecastTrendSamples.set(forecastTrendSamples.size() - 1, forecastTrend.get(forecastTrendLastIndex));
				}
			}

			// The remaining budget goes to real samples: in the example, 50 - 8 = 42.
			maxPermittedColumns = maxPermittedColumns - forecastTrendSamples.size();

			// next for real data before forecast
			ArrayList<Sample> realTrendSamples = new ArrayList<Sample>();
			// Real samples are picked from the newest backwards with the same step until the
			// budget is used. In the example, indexes 99, 96, ... down to 0 give 42 samples,
			// newest first.
			for (double index = sampleDataList.size() - 1; (int) index >= 0 && realTrendSamples.size() < maxPermittedColumns; index -= sampleStep) {
				Sample sample = sampleDataList
						.get((int) index);
				realTrendSamples.add(sample);
			}

			reportData.setTrend(realTrendSamples, forecastTrendSamples);
		}

		// fill report data
		if (forecastAdapter.getFailReason() == null) {
			// Threshold dates are the predicted times for the maximum and for 90% and 80% of it,
			// truncated to int: max 1000 gives 1000, 900 and 800.
			reportData.setThreshold100Timestamp(forecastAdapter.predictByValue(maxCapacity).getTimestamp());
			reportData.setThreshold90Timestamp(forecastAdapter.predictByValue((int) (maxCapacity * 0.9)).getTimestamp());
			reportData.setThreshold80Timestamp(forecastAdapter.predictByValue((int) (maxCapacity * 0.8)).getTimestamp());
		}

		return reportData;
	}

	/**
	 * Builds the system summary row, its threshold lists and its growth rate. Capacity figures
	 * come from the monitor's SYSTEMS_SUMMARY, DOMAIN and SYSTEM_STATUS tables, and the forecast
	 * comes from capacityReportData. A DbException returns null, which drops the system from the
	 * report.
	 */
	private ReportResult generateSystemReportResult(SystemSamplesData ssData, CapacityReportData capacityReportData) {
		if (ssData == null) {
			log.info("Generating SystemSummaryLine is empty because : SystemSamplesData is NULL");
			return null;
		}
		String systemId = ssData.getSystemId();
		String systemModel = null;
		String systemStatusString = null;
		int usedCapacity = 0;
		int volumesCount = 0;
		int snapshotsCount = 0;
		int nonAllocatedCapacity = 0;
		double totalDomainsNonAllocatedHardCapacity = 0;

		try {
			MsmsMonitor msmsMonitor = dataManager.getMonitor();
			SystemState systemState = msmsMonitor.getSystem(systemId);
			// The default UserContext is used here, not the current user's, so the figures cover
			// the whole system.
			Collection<IDBObject> dbTableRaw = msmsMonitor.readRawObjects(
					UserContext.getContext(), systemId, DbObjectTypeEnum.SYSTEMS_SUMMARY);

			// Each row overwrites the previous values, so with several rows the last non-null
			// value of each field wins.
			for (IDBObject systemData : dbTableRaw) {
				// Retrieval used capacity
				String systemHardCapacityString = systemData.getFieldValue("system_used_capacity");
				if (systemHardCapacityString != null) {
					// Parsed as float and truncated: "123.9" becomes 123.
					usedCapacity = Float.valueOf(systemHardCapacityString).intValue();
				}

				// Retrieval  non allocated capacity
				String systemFreeHardCapacityString = systemData.getFieldValue("system_free_hard_capacity");
				if (systemFreeHardCapacityString != null) {
					// value is rounded to GB; converted to the exact size below
					nonAllocatedCapacity = Float.valueOf(systemFreeHardCapacityString).intValue();
				}

				String systemVolCountString = systemData
						.getFieldValue("volumes_count");

				if (systemVolCountString != null) {
					// Counts must be integer text.
					volumesCount = Integer.parseInt(systemVolCountString);
				}

				String systemSnapshotsCountString = systemData
						.getFieldValue("snapshots_count");

				if (systemSnapshotsCountString != null) {
					snapshotsCount = Integer.parseInt(systemSnapshotsCountString);
				}
			}
				
			// nonAllocated for system is a sum of system's no domaine and domain's specific non allocated values
			for (String domainId : ssData.getDomainsSamples().keySet()) {
				// The NO_DOMAIN_ID entry is skipped; the system-level free capacity read above
				// stands for it.
				if (!domainId.equals(NO_DOMAIN_ID)) {
					IDBObject domainData = msmsMonitor.readRawObjects(
							UserContext.getContext(), systemId,
							DbObjectTypeEnum.DOMAIN, domainId);
					String domainFreeHardCapacityString = domainData.getFieldValue("free_hard_capacity");

					if (domainFreeHardCapacityString != null) {
						totalDomainsNonAllocatedHardCapacity += convertSizeFromRoundGBToExactSize(Float.valueOf(domainFreeHardCapacityString).intValue(), systemState);
					}
				}
			}
			// sum up
			nonAllocatedCapacity = (int) Math.round(convertSizeFromRoundGBToExactSize(nonAllocatedCapacity, systemState) + totalDomainsNonAllocatedHardCapacity);
			// The sum is rounded once. A system part of 120.3 and domains of 79.9 give 200.
			dbTableRaw = msmsMonitor.readRawObjects(UserContext.getContext(),
					systemId, DbObjectTypeEnum.SYSTEM_STATUS);

			// The first row with a non-null state is used.
			for (IDBObject systemData : dbTableRaw) {
				// Retrieval current system state
				systemStatusString = systemData.getFieldValue("system_state");
				if (systemStatusString != null) {
					break;
				}
			}

			// The model string comes from the monitor's system configuration.
			systemModel = extractSystemModel(ssData);
		} catch (DbException e) {
			log.error("DbException occured! ", e);
			return null;
		}

		// The report's usable capacity is the system total hard capacity from the sampled data.
		int usableCapacity = ssData.getSystemTotalHardCapacity();

		// With usable 1000, non-allocated 300 and used 420: allocated is 700 and unused 280.
		int allocatedCapacity = usableCapacity - nonAllocatedCapacity;
		int unusedCapacity = allocatedCapacity - usedCapacity;

		// Used percent is relative to allocated capacity and allocated percent to usable capacity.
		// The example gives 60.00 and 70.00, and a zero used or usable capacity gives 0.
		double usedPercent = usedCapacity == 0 || usableCapacity == 0 ? 0
				: (double) usedCapacity / allocatedCapacity * 100;
		double allocatedPercent = allocatedCapacity == 0 || usableCapacity == 0 ? 0
				: (double) allocatedCapacity / usableCapacity * 100;

		// Column order: name, model, status, volumes(snapshots), usable, allocated, used, unused,
		// non-allocated, used %, allocated %, weekly growth, 80%, 90% and 100% threshold, failure
		// text.
		StringBuilder ssLine = new StringBuilder();
		ssLine.append(ssData.getSystemName()).append(REPORT_COLUMN_DELIMITER);
		ssLine.append(systemModel).append(REPORT_COLUMN_DELIMITER);
		ssLine.append(systemStatusString).append(REPORT_COLUMN_DELIMITER);
		ssLine.append(
				String.format("%s(%s)", volumesCount, snapshotsCount)).append(
						REPORT_COLUMN_DELIMITER);

		ssLine.append(usableCapacity).append(REPORT_COLUMN_DELIMITER);
		ssLine.append(allocatedCapacity).append(REPORT_COLUMN_DELIMITER);
		ssLine.append(usedCapacity).append(REPORT_COLUMN_DELIMITER);
		ssLine.append(unusedCapacity).append(REPORT_COLUMN_DELIMITER);
		ssLine.append(nonAllocatedCapacity).append(REPORT_COLUMN_DELIMITER);

		// percents
		ssLine.append(String.format("%.2f", usedPercent));
		ssLine.append(REPORT_COLUMN_DELIMITER);
		ssLine.append(String.format("%.2f", allocatedPercent));
		ssLine.append(REPORT_COLUMN_DELIMITER);

		// Filled only through updateThresholdInfoForPDF or updateCurrentStateWithNoForecast. In
		// the no-data branch it stays empty.
		ThresholdContainer thresholdContainer = new ThresholdContainer();

		// Weekly growth of the system forecast; -1 when the slope is NaN.
		double growthRateDouble = calculateWeeklyGrowthRate(capacityReportData);
		String growthRate = convertGrowthRateDoubleToString(growthRateDouble);

		String failureReason = "";

		String systemName = ssData.getSystemName();
		ThresholdState forecast80;
		ThresholdState forecast90;
		ThresholdState forecast100;
		if (capacityReportData != null) {
			Sample mostRecentSample = capacityReportData.getMostRecentRealSample();
			// 0 when there is no real sample, so "reached" then applies only to threshold
			// timestamps at or before 0.
			long mostRecentValueTimestamp = mostRecentSample == null ? 0 : mostRecentSample.getTimestamp();
			// After a successful forecast, each threshold becomes reached, a date, or "more than".
			// The PDF lists for now, 3, 6 and 12 months are then filled with the allocated
			// capacity as the object's size.
			if (capacityReportData.getForecastFailReason() == null) {
				
				forecast80 = generateSummaryThresholdValueWithForecast(capacityReportData.getThreshold80Timestamp(), mostRecentValueTimestamp);
				forecast90 = generateSummaryThresholdValueWithForecast(capacityReportData.getThreshold90Timestamp(), mostRecentValueTimestamp);
				forecast100 = generateSummaryThresholdValueWithForecast(capacityReportData.getThreshold100Timestamp(), mostRecentValueTimestamp);
				updateThresholdInfoForPDF(systemName, systemName, capacityReportData, allocatedCapacity, thresholdContainer,
						forecast80, forecast90, forecast100);
			} else {
				// After a failed forecast, only reached thresholds keep text and the others become
				// N_A. The current state is then copied into every future window.
				forecast80 = generateSummaryThresholdValueWithoutForecast(capacityReportData.getThreshold80Timestamp(), mostRecentValueTimestamp);
				forecast90 = generateSummaryThresholdValueWithoutForecast(capacityReportData.getThreshold90Timestamp(), mostRecentValueTimestamp);
				forecast100 = generateSummaryThresholdValueWithoutForecast(capacityReportData.getThreshold100Timestamp(), mostRecentValueTimestamp);
		
				// The failure reason's resource tag selects the text shown in the last column.
				failureReason = getPropertyValue(capacityReportData.getForecastFailReason().getResourceTag());
				updateCurrentStateWithNoForecast(systemName, systemName, allocatedCapacity, capacityReportData, thresholdContainer,
						forecast80, forecast90, forecast100);
			}
		} else {
			// A single shared state with unknown priority, so a system without report data sorts
			// after dated ones.
			ThresholdState state = new ThresholdState(N_A, THRESHOLD_DATE_UNKNOWN_VALUE);
			forecast80 = state;
			forecast90 = state;
			forecast100 = state;
			failureReason = getPropertyValue(RegressionFailureReason.NO_REGRESSION_FOUND.getResourceTag());
		}

		ssLine.append(growthRate).append(REPORT_COLUMN_DELIMITER);
		ssLine.append(forecast80).append(REPORT_COLUMN_DELIMITER);
		ssLine.append(forecast90).append(REPORT_COLUMN_DELIMITER);
		ssLine.append(forecast100).append(REPORT_COLUMN_DELIMITER);
		ssLine.append(failureReason);

		// The summary row receives the CSV text and the three states; the threshold container goes
		// to ReportResult instead.
		SummaryRow summaryData = new SummaryRow(systemId, ssData.getSystemName());
		summaryData.setSummaryBlock(ssLine.toString());
		summaryData.setThreshhold80(forecast80);
		summaryData.setThreshhold90(forecast90);
		summaryData.setThreshhold100(forecast100);
		if (capacityReportData != null)
			summaryData.setFailureReason(capacityReportData
					.getForecastFailReason());
		// percentage of the usable capacity that is not allocated
		int unallocatedPercetange = (int) (100 - allocatedPercent);
		// Non-allocated capacity in TB: 300 / 1024 is about 0.29.
		float unallocatedCapacityTB = nonAllocatedCapacity / DECIMAL_KILO_BYTE;
		// The unallocated percentage is truncated: an allocated 70.6% gives (int) 29.4 = 29.
		GrowthRate systemGrowthRate = new GrowthRate(ssData.getSystemName(), summaryData.getName(), (float)growthRateDouble,
				unallocatedCapacityTB, unallocatedPercetange);
		ReportResult reportResult = new ReportResult();
		reportResult.setSummaryRow(summaryData);
		reportResult.setThresholdContainer(thresholdContainer);
		reportResult.setGrowthRate(systemGrowthRate);
		return reportResult;
	}

	/**
	 * Fills the PDF threshold lists of one forecast object. The current state comes from the
	 * reached flags. Each future window gets the highest threshold predicted within 90, 180 or 365
	 * days.
	 */
	private void updateThresholdInfoForPDF(String systemName, String objectName, CapacityReportData capacityReportData, float objectSize, ThresholdContainer thresholdContainer, ThresholdState forecast80, ThresholdState forecast90, ThresholdState forecast100) {
		// current state
		updateCurrentState(systemName, objectName, objectSize, capacityReportData, thresholdContainer, forecast80, forecast90, forecast100);
		
		ThresholdLists next3Months = thresholdContainer.getNext3Months();
		ThresholdLists next6Months = thresholdContainer.getNext6Months();
		ThresholdLists next12Months = thresholdContainer.getNext12Months();
		
		long threshold80Timestamp = capacityReportData.getThreshold80Timestamp();
		long threshold90Timestamp = capacityReportData.getThreshold90Timestamp();
		long threshold100Timestamp = capacityReportData.getThreshold100Timestamp();
		// Recorded on every ThresholdInfo so that the PDF can tell forecast-based entries apart.
		boolean objectHasForecast = capacityReportData.getForecastFailReason() == null;
		
		updateThresholdInfo(systemName, objectName, objectSize, next3Months, threshold80Timestamp, threshold90Timestamp, threshold100Timestamp, DAYS_IN_THREE_MONTHS, objectHasForecast);
		updateThresholdInfo(systemName, objectName, objectSize, next6Months, threshold80Timestamp, threshold90Timestamp, threshold100Timestamp, DAYS_IN_SIX_MONTHS, objectHasForecast);
		updateThresholdInfo(systemName, objectName, objectSize, next12Months, threshold80Timestamp, threshold90Timestamp, threshold100Timestamp, DAYS_IN_YEAR, objectHasForecast);
	}

	private void updateThresholdInfo(String systemName, String objectName, float objectSize, ThresholdLists nextXMonths, long threshold80Timestamp, long threshold90Timestamp, long threshold100Timestamp, int toDays, boolean hasForecast) {
		// Window checks count days from now, not from the last sample.
		long currentTimeMillis = System.currentTimeMillis();
		// toDays truncates toward zero, and a threshold already in the past gives a negative
		// count, which fits every window.
		long forecastDaysForLowThreshold = TimeUnit.MILLISECONDS.toDays(threshold80Timestamp - currentTimeMillis);
		long forecastDaysForMediumThreshold = TimeUnit.MILLISECONDS.toDays(threshold90Timestamp - currentTimeMillis);
		long forecastDaysForHighThreshold = TimeUnit.MILLISECONDS.toDays(threshold100Timestamp - currentTimeMillis);
		
		// Unknown dates (Long.MAX_VALUE) never enter a threshold list.
		boolean threshold100Defined = threshold100Timestamp != THRESHOLD_DATE_UNKNOWN_VALUE;
		boolean threshold90Defined = threshold90Timestamp != THRESHOLD_DATE_UNKNOWN_VALUE;
		boolean threshold80Defined = threshold80Timestamp != THRESHOLD_DATE_UNKNOWN_VALUE;
		
		//add to list
		if(threshold100Defined && forecastDaysForHighThreshold <= toDays ) {
			// The highest threshold inside the window wins. With the 100% threshold in 200 days,
			// 90% in 120 and 80% in 60, the 3-month window files the object as low, 6 months as
			// medium and 12 months as high.
			ThresholdInfo thresholdInfo = new ThresholdInfo(systemName, objectName, threshold100Timestamp, objectSize, hasForecast);
			nextXMonths.getHighThresholdList().add(thresholdInfo);
		} else if(threshold90Defined && forecastDaysForMediumThreshold <= toDays) {
			ThresholdInfo thresholdInfo = new ThresholdInfo(systemName, objectName, threshold90Timestamp, objectSize, hasForecast);
			nextXMonths.getMediumThresholdList().add(thresholdInfo);
		} else if(threshold80Defined && forecastDaysForLowThreshold <= toDays){
			ThresholdInfo thresholdInfo = new ThresholdInfo(systemName, objectName, threshold80Timestamp, objectSize, hasForecast);
			nextXMonths.getLowThresholdList().add(thresholdInfo);
		} else {
			/* 
			 * add at the end, this data should ne sorted by object name
			 * Date is set logically to future date
			 */
			ThresholdInfo thresholdInfo = new ThresholdInfo(systemName, objectName, FUTURE_DUMMY_DATE, objectSize, hasForecast);
			// Objects under every threshold in the window are filed with FUTURE_DUMMY_DATE.
			nextXMonths.getUnderThresholdList().add(thresholdInfo);
		}
	}

	/**
	 * Without a forecast no future date is known, so each future window simply repeats the current
	 * state.
	 */
	private void updateCurrentStateWithNoForecast(String systemName, String objectName, float objectSize, CapacityReportData capacityReportData, ThresholdContainer thresholdContainer, ThresholdState forecast80, ThresholdState forecast90, ThresholdState forecast100) {
		updateCurrentState(systemName, objectName, objectSize, capacityReportData, thresholdContainer, forecast80, forecast90, forecast100);
		
		// The lists are appended after updateCurrentState has filled the current state.
		ThresholdLists currentState = thresholdContainer.getCurrentState();
		thresholdContainer.getNext3Months().appendThresholds(currentState);
		thresholdContainer.getNext6Months().appendThresholds(currentState);
		thresholdContainer.getNext12Months().appendThresholds(currentState);
	}

	/**
	 * Files the object into the current-state list of the highest threshold already reached
	 * (priority REACHED_VALUE), with that threshold's date. Any other object goes into the
	 * under-threshold list.
	 */
	private void updateCurrentState(String systemName, String objectName, float objectSize, CapacityReportData capacityReportData, ThresholdContainer thresholdContainer, ThresholdState forecast80, ThresholdState forecast90, ThresholdState forecast100) {
		boolean objectHasForecast = capacityReportData.getForecastFailReason() == null;
		// Starts with THRESHOLD_UNDEFINED_VALUE as its date, which changes only in the branches
		// below.
		ThresholdInfo thresholdInfo = new ThresholdInfo(systemName, objectName, THRESHOLD_UNDEFINED_VALUE, objectSize, objectHasForecast);
		ThresholdLists currentState = thresholdContainer.getCurrentState();
		
		// The states are checked from 100% down, so an object that reached several thresholds is
		// filed only under the highest.
		if(forecast100.getPriority() == REACHED_VALUE ) {
			thresholdInfo.setThresholdDate(capacityReportData.getThreshold100Timestamp());
			currentState.getHighThresholdList().add(thresholdInfo);
		} else if(forecast90.getPriority() == REACHED_VALUE) {
			thresholdInfo.setThresholdDate(capacityReportData.getThreshold90Timestamp());
			currentState.getMediumThresholdList().add(thresholdInfo);
		} else if(forecast80.getPriority() == REACHED_VALUE){
			thresholdInfo.setThresholdDate(capacityReportData.getThreshold80Timestamp());
			currentState.getLowThresholdList().add(thresholdInfo);
		} else { 
			// all other cases should be sorted by object name !!!
			if(forecast80.getPriority() > 0 && forecast80.getPriority() < THRESHOLD_DATE_UNKNOWN_VALUE) {
				// An 80% state with a real future timestamp as priority gets the dummy future
				// date. An N_A state (priority Long.MAX_VALUE) keeps the undefined date.
				thresholdInfo.setThresholdDate(FUTURE_DUMMY_DATE);
			}
			// Every object that has reached no threshold ends up in this list.
			currentState.getUnderThresholdList().add(thresholdInfo);
		}
	}

	/**
	 * Builds one pool's summary row, counting volumes and snapshots from the monitor's VOLUME
	 * table. A null capacityReportData or a DbException returns null. A failed forecast still
	 * yields a row with thresholds, failure reason and container, but with no summary block, so
	 * the pool is left out of the summary table.
	 */
	private SummaryRow generatePoolSummaryRow(SystemSamplesData ssData,
			String poolId,
			CapacityReportData capacityReportData) {

		if (ssData == null) {
			log.info("Generating PoolSummaryLine is empty because : SystemSamplesData is NULL");
			return null;
		}
		// A failed forecast is only logged here. The row is still built below.
		if (capacityReportData == null
				|| capacityReportData.getForecastFailReason() != null) {
			String emptyReason = "Generating PoolSummaryLine is empty because :";
			if (capacityReportData == null) {
				emptyReason = emptyReason + "[capacityReportData==null]";
				log.info(emptyReason);
				return null;
			} else {
				emptyReason = emptyReason
						+ "[capacityReportData.getUsedCapacityForecastFailReason()="
						+ capacityReportData.getForecastFailReason() + "]";
				log.info(emptyReason);
			}
		}

		String systemId = ssData.getSystemId();
		int volumesCount = 0;
		int snapshotsCount = 0;

		try {
			MsmsMonitor msmsMonitor = dataManager.getMonitor();
			Collection<IDBObject> poolVolumesData = msmsMonitor.readRawObjects(
					UserContext.getContext(), systemId,
					DbObjectTypeEnum.VOLUME);

			// Every volume of the system is scanned. Those whose "pool" field equals poolId count
			// as volumes when "snapshot_of" is empty and as snapshots otherwise.
			for (IDBObject idbObject : poolVolumesData) {
				String volumePoolId = idbObject
						.getFieldValue("pool");
				String snapshotSource = idbObject
						.getFieldValue("snapshot_of");

				if (poolId.equals(volumePoolId)) {
					if (Util.isEmpty(snapshotSource)) {
						volumesCount++;
					} else {
						snapshotsCount++;
					}
				}
			}
		} catch (DbException e) {
			log.error("DbException occured! ", e);
			return null;
		}

		// The last pool sample's used hard capacity is the current used value, and 0 when that
		// sample has none.
		Sample poolSampleData = ssData.getLastRecentPoolSample(poolId)
				.getUsedHardCapacityAsSample();

		int usedCapacity = poolSampleData == null ? 0 : poolSampleData
				.getValue();

		// The same available hard capacity serves as the forecast maximum in
		// generateSystemPoolsReport.
		int usableCapacity = ssData.getPoolAvailableHardCapacity(poolId);

		StringBuilder ssLine = new StringBuilder();

		ssLine.append(ssData.getPoolName(poolId))
		.append(REPORT_COLUMN_DELIMITER);

		ssLine.append(ssData.getSystemName()).append(REPORT_COLUMN_DELIMITER);
		// The column shows the total and the snapshots: 5 volumes and 2 snapshots give "7(2)".
		ssLine.append(
				String.format("%s(%s)", volumesCount + snapshotsCount,
						snapshotsCount)).append(REPORT_COLUMN_DELIMITER);

		ssLine.append(usableCapacity).append(REPORT_COLUMN_DELIMITER);
		ssLine.append(usedCapacity).append(REPORT_COLUMN_DELIMITER);

		// For pools, used percent is relative to usable capacity: 400 of 1000 gives 40.00.
		double usedPercent = usedCapacity == 0 || usableCapacity == 0 ? 0
				: (double) usedCapacity / usableCapacity * 100;

		// percents
		ssLine.append(String.format("%.2f", usedPercent));
		ssLine.append(REPORT_COLUMN_DELIMITER);

		ThresholdContainer thresholdContainer = new ThresholdContainer();

		// The weekly growth rate decides below whether a GrowthRate object is created at all.
		double weeklyGrowthRate = calculateWeeklyGrowthRate(capacityReportData);
		String growthRate = convertGrowthRateDoubleToString(weeklyGrowthRate);

		String failureReason = "";

		String systemName = ssData.getSystemName();
		String poolName = ssData.getPoolName(poolId);
		ThresholdState forecast80;
		ThresholdState forecast90;
		ThresholdState forecast100;
		// Pools pass their used capacity as the object size in the PDF threshold lists.
		if (capacityReportData.getForecastFailReason() == null) {
			Sample mostRecentSample = capacityReportData.getMostRecentRealSample();
			long mostRecentValueTimestamp = mostRecentSample == null ? 0 : mostRecentSample.getTimestamp();
			
			forecast80 = generateSummaryThresholdValueWithForecast(capacityReportData.getThreshold80Timestamp(), mostRecentValueTimestamp);
			forecast90 = generateSummaryThresholdValueWithForecast(capacityReportData.getThreshold90Timestamp(), mostRecentValueTimestamp);
			forecast100 = generateSummaryThresholdValueWithForecast(capacityReportData.getThreshold100Timestamp(), mostRecentValueTimestamp);
			updateThresholdInfoForPDF(systemName, poolName, capacityReportData, usedCapacity, thresholdContainer,
					forecast80, forecast90, forecast100);
		} else {
			// Unlike systems, a failed pool forecast makes all three cells N_A even when a
			// threshold was reached.
			ThresholdState state = new ThresholdState(N_A, THRESHOLD_DATE_UNKNOWN_VALUE);
			forecast80 = state;
			forecast90 = state;
			forecast100 = state;
			failureReason = getPropertyValue(capacityReportData.getForecastFailReason().getResourceTag());
			updateCurrentStateWithNoForecast(systemName, poolName, usedCapacity, capacityReportData, thresholdContainer,
					forecast80, forecast90, forecast100);
		}

		GrowthRate poolGrowthRate = null;
		// Only growing pools get a GrowthRate, with the free part in TB and the free percentage
		// truncated: 40.0% used gives 60.
		if (weeklyGrowthRate > 0) {
			int unusedPercetange = (int) (100 - usedPercent);
			float unusedCapacityTB = (usableCapacity - usedCapacity)/ DECIMAL_KILO_BYTE;
			poolGrowthRate = new GrowthRate(systemName, poolName, (float)weeklyGrowthRate, unusedCapacityTB, unusedPercetange);
		}

		ssLine.append(growthRate).append(REPORT_COLUMN_DELIMITER);
		ssLine.append(forecast80).append(REPORT_COLUMN_DELIMITER);
		ssLine.append(forecast90).append(REPORT_COLUMN_DELIMITER);
		ssLine.append(forecast100).append(REPORT_COLUMN_DELIMITER);
		ssLine.append(failureReason);

		SummaryRow summaryData = new SummaryRow(poolId, ssData.getPoolName(poolId));
		// The summary text is kept only for successful forecasts. The system's pool counters and
		// the summary table both rely on this.
		if (capacityReportData.getForecastFailReason() == null) {
			summaryData.setSummaryBlock(ssLine.toString());
		}
		summaryData.setThreshhold80(forecast80);
		summaryData.setThreshhold90(forecast90);
		summaryData.setThreshhold100(forecast100);
		// The container is stored on the row, where createReportPDFFile reads pool thresholds.
		summaryData.setFailureReason(capacityReportData.getForecastFailReason());
		summaryData.setThresholdContainer(thresholdContainer);
		summaryData.setGrowthRate(poolGrowthRate);
		
		return summaryData;
	}

	/**
	 * Builds one domain's summary row from two forecasts. The used-capacity forecast fills the
	 * main thresholds and the PDF lists, while the allocated-capacity forecast fills the alloc
	 * thresholds. Free capacity and pool count come from the GLOBAL_DOMAIN table for NO_DOMAIN_ID
	 * and from the domain's DOMAIN row otherwise. A DbException returns null.
	 */
	private DomainSummaryRow generateDomainSummaryRow(
			SystemSamplesData ssData, String domainId,
			CapacityReportData domainAllocatedHardCapacityReportData,
			CapacityReportData domainUsedHardCapacityReportData) {

		if (ssData == null) {
			log.info("Generating DomainSummaryLine is empty because : SystemSamplesData is NULL");
			return null;
		}

		IDBObject domainData = null;
		String systemId = ssData.getSystemId();
		MsmsMonitor msmsMonitor = dataManager.getMonitor();

		int actualUsedCapacity = 0;
		int poolsCount = 0;
		int nonAllocatedCapacity = 0;

		// The current used capacity is 0 when the domain has no last sample.
		DomainSample lastRecentDomainSample = ssData.getLastRecentDomainSample(domainId);
		if (lastRecentDomainSample != null) {
			actualUsedCapacity = lastRecentDomainSample.getUsedHardCapacity();
		}

		if (domainId.equals(NO_DOMAIN_ID)) {
			try {
				Collection<IDBObject> domainTableRaw = msmsMonitor
						.readRawObjects(UserContext.getContext(), systemId,
								DbObjectTypeEnum.GLOBAL_DOMAIN);

				// Values must be integer text here. With several rows, the last non-null value
				// wins.
				for (IDBObject noDomainData : domainTableRaw) {
					String noDomainPoolCounterString = noDomainData
							.getFieldValue("used_pools");
					if (noDomainPoolCounterString != null) {
						poolsCount = Integer.parseInt(noDomainPoolCounterString);
					}

					String noDomainFreeHardCapacityString = noDomainData
							.getFieldValue("free_hard_capacity");
					if (noDomainFreeHardCapacityString != null) {
						nonAllocatedCapacity = Integer
								.parseInt(noDomainFreeHardCapacityString);
					}
				}
			} catch (DbException e) {
				log.error("DbException occured! ", e);
				return null;
			}
		} else {
			try {
				// Read with the default context, like the system figures.
				domainData = msmsMonitor.readRawObjects(
						UserContext.getContext(), systemId,
						DbObjectTypeEnum.DOMAIN, domainId);

				String domainFreeHardCapacityString = domainData
						.getFieldValue("free_hard_capacity");

				if (domainFreeHardCapacityString != null) {
					nonAllocatedCapacity = Integer
							.valueOf(domainFreeHardCapacityString);
				}

				String poolsCountString = domainData
						.getFieldValue("used_pools");

				if (poolsCountString != null) {
					poolsCount = Integer.parseInt(poolsCountString);
				}
			} catch (DbException e) {
				log.error("DbException occured! ", e);
				return null;
			}
		}

		int usableCapacity = ssData.getDomainTotalHardCapacity(domainId);

		// Same derivation as for systems: usable 500 with 100 free and 250 used gives allocated
		// 400, unused 150, used 62.50% and allocated 80.00%.
		int allocatedCapacity = usableCapacity - nonAllocatedCapacity;
		int unusedCapacity = allocatedCapacity - actualUsedCapacity;

		double usedPercent = actualUsedCapacity == 0 || usableCapacity == 0 ? 0
				: (double) actualUsedCapacity / allocatedCapacity * 100;
		double allocatedPercent = allocatedCapacity == 0 || usableCapacity == 0 ? 0
				: (double) allocatedCapacity / usableCapacity * 100;

		StringBuilder ssLine = new StringBuilder();
		
		String domainName = ssData.getDomainName(domainId);
		
		// Column order: name, system, pools, usable, allocated, used, unused, non-allocated,
		// allocated %, used %, allocated growth, used growth, used 80/90/100 and failure,
		// allocated 80/90/100 and failure.
		ssLine.append(domainName).append(REPORT_COLUMN_DELIMITER);
		ssLine.append(ssData.getSystemName()).append(REPORT_COLUMN_DELIMITER);
		// poolsCount
		ssLine.append(poolsCount).append(REPORT_COLUMN_DELIMITER);
		ssLine.append(usableCapacity).append(REPORT_COLUMN_DELIMITER);
		ssLine.append(allocatedCapacity).append(REPORT_COLUMN_DELIMITER);
		ssLine.append(actualUsedCapacity).append(REPORT_COLUMN_DELIMITER);
		ssLine.append(unusedCapacity).append(REPORT_COLUMN_DELIMITER);
		ssLine.append(nonAllocatedCapacity).append(REPORT_COLUMN_DELIMITER);

		// percents
		ssLine.append(String.format("%.2f", allocatedPercent)).append(
				REPORT_COLUMN_DELIMITER);
		ssLine.append(String.format("%.2f", usedPercent)).append(
				REPORT_COLUMN_DELIMITER);

		double growthRateOfUsedHardCapacityDouble = calculateWeeklyGrowthRate(domainUsedHardCapacityReportData);
		String growthRateOfUsedHardCapacity = convertGrowthRateDoubleToString(growthRateOfUsedHardCapacityDouble);
		double growthRateOfAllocatedHardCapacityDouble = calculateWeeklyGrowthRate(domainAllocatedHardCapacityReportData);
		String growthRateOfAllocatedHardCapacity = convertGrowthRateDoubleToString(growthRateOfAllocatedHardCapacityDouble);
		String domainUsedHardCapacityFailureReason = "";
		String domainAllocatedHardCapacityFailureReason = "";

		// Only the used-capacity forecast fills this container.
		ThresholdContainer thresholdContainer = new ThresholdContainer();
		
		String systemName = ssData.getSystemName();
		ThresholdState used_forecast80;
		ThresholdState used_forecast90;
		ThresholdState used_forecast100;
		if (domainUsedHardCapacityReportData != null) {
			Sample mostRecentSample = domainUsedHardCapacityReportData.getMostRecentRealSample();
			long mostRecentValueTimestamp = mostRecentSample == null ? 0 : mostRecentSample.getTimestamp();
			if (domainUsedHardCapacityReportData.getForecastFailReason() == null) {
				used_forecast80 = generateSummaryThresholdValueWithForecast(domainUsedHardCapacityReportData.getThreshold80Timestamp(), mostRecentValueTimestamp);
				used_forecast90 = generateSummaryThresholdValueWithForecast(domainUsedHardCapacityReportData.getThreshold90Timestamp(), mostRecentValueTimestamp);
				used_forecast100 = generateSummaryThresholdValueWithForecast(domainUsedHardCapacityReportData.getThreshold100Timestamp(), mostRecentValueTimestamp);
				// The used capacity is the domain's size in the PDF threshold lists.
				updateThresholdInfoForPDF(systemName, domainName, domainUsedHardCapacityReportData, actualUsedCapacity, thresholdContainer,
						used_forecast80, used_forecast90, used_forecast100);
			} else {
				used_forecast80 = generateSummaryThresholdValueWithoutForecast(domainUsedHardCapacityReportData.getThreshold80Timestamp(), mostRecentValueTimestamp);
				used_forecast90 = generateSummaryThresholdValueWithoutForecast(domainUsedHardCapacityReportData.getThreshold90Timestamp(), mostRecentValueTimestamp);
				used_forecast100 = generateSummaryThresholdValueWithoutForecast(domainUsedHardCapacityReportData.getThreshold100Timestamp(), mostRecentValueTimestamp);
				domainUsedHardCapacityFailureReason = getPropertyValue(domainUsedHardCapacityReportData.getForecastFailReason().getResourceTag());
				updateCurrentStateWithNoForecast(systemName, domainName, actualUsedCapacity, domainUsedHardCapacityReportData, thresholdContainer,
						used_forecast80, used_forecast90, used_forecast100);
			}
		} else {
			ThresholdState state = new ThresholdState(N_A, THRESHOLD_DATE_UNKNOWN_VALUE);
			used_forecast80 = state;
			used_forecast90 = state;
			used_forecast100 = state;
			domainUsedHardCapacityFailureReason = getPropertyValue(RegressionFailureReason.NO_REGRESSION_FOUND.getResourceTag());
		}

		ThresholdState alloc_forecast80;
		ThresholdState alloc_forecast90;
		ThresholdState alloc_forecast100;
		// Allocated thresholds produce cell texts and sort keys only, never PDF list entries.
		if (domainAllocatedHardCapacityReportData != null) {
			Sample mostRecentSample = domainAllocatedHardCapacityReportData.getMostRecentRealSample();
			long mostRecentValueTimestamp = mostRecentSample == null ? 0 : mostRecentSample.getTimestamp();
			if (domainAllocatedHardCapacityReportData.getForecastFailReason() == null) {
				alloc_forecast80 = generateSummaryThresholdValueWithForecast(domainAllocatedHardCapacityReportData.getThreshold80Timestamp(), mostRecentValueTimestamp);
				alloc_forecast90 = generateSummaryThresholdValueWithForecast(domainAllocatedHardCapacityReportData.getThreshold90Timestamp(), mostRecentValueTimestamp);
				alloc_forecast100 = generateSummaryThresholdValueWithForecast(domainAllocatedHardCapacityReportData.getThreshold100Timestamp(), mostRecentValueTimestamp);
			} else {
				alloc_forecast80 = generateSummaryThresholdValueWithoutForecast(domainAllocatedHardCapacityReportData.getThreshold80Timestamp(), mostRecentValueTimestamp);
				alloc_forecast90 = generateSummaryThresholdValueWithoutForecast(domainAllocatedHardCapacityReportData.getThreshold90Timestamp(), mostRecentValueTimestamp);
				alloc_forecast100 = generateSummaryThresholdValueWithoutForecast(domainAllocatedHardCapacityReportData.getThreshold100Timestamp(), mostRecentValueTimestamp);
				domainAllocatedHardCapacityFailureReason = getPropertyValue(domainAllocatedHardCapacityReportData.getForecastFailReason().getResourceTag());
			}
		} else {
			ThresholdState state = new ThresholdState(N_A, THRESHOLD_DATE_UNKNOWN_VALUE);
			alloc_forecast80 = state;
			alloc_forecast90 = state;
			alloc_forecast100 = state;
			domainAllocatedHardCapacityFailureReason = getPropertyValue(RegressionFailureReason.NO_REGRESSION_FOUND.getResourceTag());
		}
		
		DomainsGrowthRate domainsGrowthRate = null;
		// Created when either capacity is growing. Free percentages are 100 minus the truncated
		// percent, so 80.0% allocated and 62.5% used give 20 and 38.
		if (growthRateOfAllocatedHardCapacityDouble > 0 || growthRateOfUsedHardCapacityDouble > 0) {
			domainsGrowthRate = new DomainsGrowthRate(systemName, domainName,
					(float) growthRateOfAllocatedHardCapacityDouble,
					(float) growthRateOfUsedHardCapacityDouble,
					nonAllocatedCapacity / DECIMAL_KILO_BYTE,
					100 - (int) allocatedPercent,
					unusedCapacity / DECIMAL_KILO_BYTE,
					100 - (int) usedPercent);
			}
		
		ssLine.append(growthRateOfAllocatedHardCapacity).append(
				REPORT_COLUMN_DELIMITER);
		ssLine.append(growthRateOfUsedHardCapacity).append(
				REPORT_COLUMN_DELIMITER);
		ssLine.append(used_forecast80).append(REPORT_COLUMN_DELIMITER);
		ssLine.append(used_forecast90).append(REPORT_COLUMN_DELIMITER);
		ssLine.append(used_forecast100).append(REPORT_COLUMN_DELIMITER);
		ssLine.append(domainUsedHardCapacityFailureReason).append(REPORT_COLUMN_DELIMITER);

		ssLine.append(alloc_forecast80).append(REPORT_COLUMN_DELIMITER);
		ssLine.append(alloc_forecast90).append(REPORT_COLUMN_DELIMITER);
		ssLine.append(alloc_forecast100).append(REPORT_COLUMN_DELIMITER);
		ssLine.append(domainAllocatedHardCapacityFailureReason).append(REPORT_COLUMN_DELIMITER);

		// The main thresholds hold the used forecast and the alloc ones the allocated forecast;
		// DomainSummaryRow.compareTo compares them in that order.
		DomainSummaryRow summaryData = new DomainSummaryRow(domainId, domainName);
		summaryData.setSummaryBlock(ssLine.toString());
		summaryData.setThreshhold80(used_forecast80);
		summaryData.setThreshhold90(used_forecast90);
		summaryData.setThreshhold100(used_forecast100);
		if (domainUsedHardCapacityReportData != null) {
			summaryData.setFailureReason(domainUsedHardCapacityReportData.getForecastFailReason());
		}

		summaryData.setAllocThreshhold80(alloc_forecast80);
		summaryData.setAllocThreshhold90(alloc_forecast90);
		summaryData.setAllocThreshhold100(alloc_forecast100);
		if (domainAllocatedHardCapacityReportData != null) {
			summaryData.setAllocationCapacityFailureReason(domainAllocatedHardCapacityReportData.getForecastFailReason());
		}
		summaryData.setGrowthRate(domainsGrowthRate);
		summaryData.setThresholdContainer(thresholdContainer);
		return summaryData;
	}

	private double calculateWeeklyGrowthRate(CapacityReportData reportData) {
		// A NaN slope means no trend could be measured.
		if (Double.isNaN((reportData.getSlope())))
			return GROWTH_RATE_UNDEFINED_VALUE;
		// The slope is per millisecond. A slope of 1e-8 gives 0.864 per day and 6.048 per week.
		double dailyGrowth = (reportData.getSlope() * DAY_IN_MILLISECONDS);
		return dailyGrowth * 7;
	}

	/**
	 * The undefined marker prints as N_A; any other value gets two decimals.
	 */
	private String convertGrowthRateDoubleToString(double weeklyGrowthRate) {
		return (weeklyGrowthRate == GROWTH_RATE_UNDEFINED_VALUE) ? N_A : String.format("%.2f", weeklyGrowthRate);
	}

	/**
	 * Builds the detailed CSV block of a system and stores its PDF graph data in
	 * capacityReportData. The block has six rows: dates, real values, forecast values and the
	 * constant 80%, 90% and 100% lines. Real columns come first and forecast columns follow, then
	 * either the failure message or the trend start date and threshold texts.
	 */
	private String generateSystemDetailedReportBlock(CapacityReportData capacityReportData) {
		StringBuilder sbSystemReport = new StringBuilder();

		// Too few samples gives an empty block and no graph data. Other failures still produce a
		// block ending in the failure message.
		if (capacityReportData == null
				|| capacityReportData.getForecastFailReason() == RegressionFailureReason.SAMLES_NUMBER_TOO_LOW) {
			return sbSystemReport.toString();
		}

		List<Sample> allocatedHardSamples = new LinkedList<Sample>();
		List<Sample> forecastAllocatedHardSamples = new LinkedList<Sample>();

		sbSystemReport.append(getPropertyValue(REPORT_SYSTEM_TAG))
		.append(" ").append(capacityReportData.getName())
		.append(EOL);

		StringBuilder sbReportDates = new StringBuilder();
		// The maximum is the system total hard capacity passed to generateReportData.
		long threshhold100 = capacityReportData.getMaxCapacity();
		
		// Truncated products: a maximum of 1000 gives lines at 800 and 900.
		long threshhold80 = (long) (threshhold100 * 0.8);
		long threshhold90 = (long) (threshhold100 * 0.9);

		StringBuilder scReal = new StringBuilder(String.format(
				getPropertyValue(REPORT_SYSTEMS_TITLE_1),
				getPropertyValue(REPORT_SYSTEM_TITLE_NAME)));
		StringBuilder scForecast = new StringBuilder(String.format(
				getPropertyValue(REPORT_SYSTEMS_TITLE_2),
				getPropertyValue(REPORT_SYSTEM_TITLE_NAME)));
		StringBuilder scThreshhold80 = new StringBuilder(getPropertyValue(REPORT_SYSTEMS_TITLE_3));
		StringBuilder scThreshhold90 = new StringBuilder(getPropertyValue(REPORT_SYSTEMS_TITLE_4));
		StringBuilder scThreshhold100 = new StringBuilder(getPropertyValue(REPORT_SYSTEMS_TITLE_5));

		// The PDF uses the full real trend, while the CSV uses the column-limited one below.
		Collection<Sample> realTrendPDF = capacityReportData.getRealTrendPDF();
		for (Sample sample : realTrendPDF) {
			// skip negative (not updated) samples
			if (sample.getValue() >= 0) {
				allocatedHardSamples.add(sample);
			}
		}
		
		Collection<Sample> realTrend = capacityReportData.getRealTrend();
		int currentSampleIndex = 0;
		for (Sample sample : realTrend) {
			sbReportDates.append(REPORT_COLUMN_DELIMITER).append(
					summaryTableValueDateFormatt.format(new Date(sample
							.getTimestamp())));
			scReal.append(REPORT_COLUMN_DELIMITER);
			// Negative values mark samples that were not updated. Their cell stays empty, but the
			// column keeps its date.
			if (sample.getValue() >= 0) {
				scReal.append(sample.getValue());
			}

			scForecast.append(REPORT_COLUMN_DELIMITER);

			// The last real column also carries the real value in the forecast row, which joins
			// the two lines. This happens only when the forecast succeeded and the value is not
			// negative.
			if (currentSampleIndex == realTrend.size() - 1) {
				addLastRealSampleToForecastSamples(sample, capacityReportData.getForecastFailReason(), scForecast,
						forecastAllocatedHardSamples);
			}
			currentSampleIndex++;

			scThreshhold80.append(REPORT_COLUMN_DELIMITER).append(threshhold80);
			scThreshhold90.append(REPORT_COLUMN_DELIMITER).append(threshhold90);
			scThreshhold100.append(REPORT_COLUMN_DELIMITER).append(threshhold100);
		}

		// Forecast points above the maximum are drawn at the maximum in the PDF.
		Collection<Sample> forecastTrendPDF = capacityReportData.getForecastTrendPDF();
		for (Sample sample : forecastTrendPDF) {
			if (sample.getValue() >= 0) {
				// forecast values are capped at the maximal capacity
				if (sample.getValue() > threshhold100) {
					forecastAllocatedHardSamples.add(new Sample(sample.getTimestamp(), (int) threshhold100));
				} else {
					forecastAllocatedHardSamples.add(sample);
				}
			}
		}

		for (Sample sample : capacityReportData.getForecastTrend()) {
			sbReportDates.append(REPORT_COLUMN_DELIMITER).append(summaryTableValueDateFormatt.format(new Date(sample.getTimestamp())));
			scReal.append(REPORT_COLUMN_DELIMITER);
			scForecast.append(REPORT_COLUMN_DELIMITER);
			if (sample.getValue() >= 0) {
				// The CSV caps forecast cells the same way, so the final point, which is the first
				// one beyond the maximum, shows as the maximum.
				scForecast.append(Math.min(sample.getValue(), threshhold100));
			}
			scThreshhold80.append(REPORT_COLUMN_DELIMITER).append(threshhold80);
			scThreshhold90.append(REPORT_COLUMN_DELIMITER).append(threshhold90);
			scThreshhold100.append(REPORT_COLUMN_DELIMITER).append(threshhold100);
		}

		// generateSystemReport reads this graph data back after the call.
		capacityReportData.setCapacityDataForPDF(new CapacityDataPDF(
				capacityReportData.getName(),
				CapacityDataType.SYSTEM,
				allocatedHardSamples,
				forecastAllocatedHardSamples,
				threshhold100));

		sbSystemReport.append(sbReportDates).append(EOL);
		sbSystemReport.append(scReal).append(EOL);
		sbSystemReport.append(scForecast).append(EOL);
		sbSystemReport.append(scThreshhold80).append(EOL);
		sbSystemReport.append(scThreshhold90).append(EOL);
		sbSystemReport.append(scThreshhold100).append(EOL);

		if (capacityReportData.getForecastFailReason() != null) {
			sbSystemReport.append(getPropertyValue(FORECAST_FAILURE_MESSAGE)).append(
					getPropertyValue(capacityReportData.getForecastFailReason().getResourceTag()));
		} else {
			sbSystemReport.append(
					String.format(
							getPropertyValue(REPORT_SYSTEMS_SUMMARY_LINE_1),
							summaryTableValueDateFormatt.format(new Date(
									capacityReportData.getTrendStartSample()
									.getTimestamp())))).append(EOL);

			Sample mostRecentSample = capacityReportData.getMostRecentRealSample();
			// The threshold cells read "reached" only for thresholds that are both in the past and
			// no later than this sample.
			long lastRecentValueTimestamp = mostRecentSample == null ? 0 : mostRecentSample.getTimestamp();
			sbSystemReport.append(String.format(
					getPropertyValue(REPORT_SYSTEMS_SUMMARY_LINE_2),
					generateSystemThresholdValue(
							capacityReportData.getThreshold80Timestamp(),
							lastRecentValueTimestamp),
							generateSystemThresholdValue(
									capacityReportData.getThreshold90Timestamp(),
									lastRecentValueTimestamp),
									generateSystemThresholdValue(
											capacityReportData.getThreshold100Timestamp(),
											lastRecentValueTimestamp)));
		}

		sbSystemReport.append(EOL);

		return sbSystemReport.toString();
	}

	/*
	 * Generates the domain details rows block: the used hard capacity rows
	 * followed by the allocated hard capacity rows.
	 */
	private String generateDomainDetailedReportBlock(
			SystemSamplesData systemSamplesData,
			String domainId,
			CapacityReportData domainAllocatedHardCapacityReportData,
			CapacityReportData domainUsedHardCapacityReportData) {

		// The block exists when either curve has a forecast or at least MIN_OF_SAMPLES real
		// samples. Used-capacity rows come first, then allocated-capacity rows, each with its own
		// dates. Real samples come from the sampled data, not from the column-limited trend, and
		// are trimmed to leave room for the forecast columns.
		StringBuilder sbDomainReport = new StringBuilder();

		if ((domainUsedHardCapacityReportData != null && (domainUsedHardCapacityReportData.getForecastFailReason() == null
				|| domainUsedHardCapacityReportData.getRealTrend().size() >= PiecewiseRegressionEngine.MIN_OF_SAMPLES))
				|| (domainAllocatedHardCapacityReportData != null 
				&& (domainAllocatedHardCapacityReportData.getForecastFailReason() == null
				|| domainAllocatedHardCapacityReportData.getRealTrend().size() >= PiecewiseRegressionEngine.MIN_OF_SAMPLES))) {
		
			List<Sample> usedHardSamples = new LinkedList<Sample>();
			List<Sample> forecastUsedHardSamples = new LinkedList<Sample>();			
			List<Sample> allocatedHardSamples = new LinkedList<Sample>();
			List<Sample> forecastAllocatedHardSamples = new LinkedList<Sample>();	
			
			// These stay 0, and the sample lists stay empty, for a curve whose section is skipped.
			int maxUsageCapacityForPDF = 0;
			int maxAllocationCapacityForPDF = 0;
			String systemName = systemSamplesData.getSystemName();
			String domainName = systemSamplesData.getDomainName(domainId);
			
			StringBuilder sbReportUsedDates = new StringBuilder();
			StringBuilder sbReportAllocDates = new StringBuilder();

			StringBuilder domainUsedHardCapacityReal = null;
			StringBuilder domainUsedHardCapacityForecast = null;
			StringBuilder domainAllocatedCapacityReal = null;
			StringBuilder domainAllocatedCapacityForecast = null;
		
			StringBuilder domainAllocatedCapacitySummary = new StringBuilder();
			StringBuilder domainUsedHardCapacitySummary = new StringBuilder();

			// Threshold cells are strings so that they stay empty when the maximum is not
			// positive.
			String used_threshhold100 = "";
			String used_threshhold80 = "";
			String used_threshhold90 = "";

			String alloc_threshhold100 = "";
			String alloc_threshhold80 = "";
			String alloc_threshhold90 = "";

			StringBuilder used_domainCapacityThreshhold80 = new StringBuilder(getPropertyValue("REPORT_DOMAIN_USED_TH_80"));
			StringBuilder used_domainCapacityThreshhold90 = new StringBuilder(getPropertyValue("REPORT_DOMAIN_USED_TH_90"));
			StringBuilder used_domainCapacityThreshhold100 = new StringBuilder(getPropertyValue("REPORT_DOMAIN_USED_TH_100"));

			StringBuilder alloc_domainCapacityThreshhold80 = new StringBuilder(getPropertyValue("REPORT_DOMAIN_ALLOC_TH_80"));
			StringBuilder alloc_domainCapacityThreshhold90 = new StringBuilder(getPropertyValue("REPORT_DOMAIN_ALLOC_TH_90"));
			StringBuilder alloc_domainCapacityThreshhold100 = new StringBuilder(getPropertyValue("REPORT_DOMAIN_ALLOC_TH_100"));
			sbDomainReport.append(getPropertyValue(REPORT_DOMAIN_TAG)).append(" ")
			.append(domainName).append(" [").append(systemName).append("]")
			.append(EOL);

			// First - Used hard capacity
			if (domainUsedHardCapacityReportData != null && (domainUsedHardCapacityReportData.getForecastFailReason() == null
					|| domainUsedHardCapacityReportData.getRealTrend().size() >= PiecewiseRegressionEngine.MIN_OF_SAMPLES)) {
				
				// The used curve's maximum is the allocated hard capacity from the last domain
				// sample.
				int usedHardMaxCapacity = domainUsedHardCapacityReportData
						.getMaxCapacity();
				maxUsageCapacityForPDF = usedHardMaxCapacity;
				if (usedHardMaxCapacity > 0) {
					used_threshhold100 += usedHardMaxCapacity;
					used_threshhold90 += (long) (usedHardMaxCapacity * 0.9);
					used_threshhold80 += (long) (usedHardMaxCapacity * 0.8);
				}

				// The used rows take their labels from the pool title name, the allocated rows
				// from the system title name.
				domainUsedHardCapacityReal = new StringBuilder(
						String.format(
								getPropertyValue(REPORT_SYSTEMS_TITLE_1),
								getPropertyValue(REPORT_POOL_TITLE_NAME)));			
				
				domainUsedHardCapacityForecast = new StringBuilder(
						String.format(
								getPropertyValue(REPORT_SYSTEMS_TITLE_2),
								getPropertyValue(REPORT_POOL_TITLE_NAME)));

				// The PDF receives every non-negative used sample.
				List<Sample> domainUsedHardCapacitySampleList = systemSamplesData.getDomainUsedHardCapacitySampleList(domainId);
				for (Sample sample : domainUsedHardCapacitySampleList) {
					// skip negative (not updated) samples
					if (sample.getValue() >= 0) {
						usedHardSamples.add(sample);
					}
				}
				
				// leave room for the forecast columns
				int maxSamplesCount = REPORT_DATA_MAX_NUMBER - domainUsedHardCapacityReportData.getForecastTrend().size();
				// With 12 forecast columns, at most 50 - 12 = 38 real columns remain. A limit of 0
				// or less yields no real columns.
				domainUsedHardCapacitySampleList = limitRealTrendLength(maxSamplesCount, domainUsedHardCapacitySampleList);

				int currentSampleIndex = 0;
				for (Sample sample : domainUsedHardCapacitySampleList) {
					sbReportUsedDates.append(REPORT_COLUMN_DELIMITER).append(
							summaryTableValueDateFormatt
							.format(new Date(sample
									.getTimestamp())));
					domainUsedHardCapacityReal
					.append(REPORT_COLUMN_DELIMITER);
					if (sample.getValue() >= 0) {
						domainUsedHardCapacityReal.append(sample.getValue());
					}

					domainUsedHardCapacityForecast.append(REPORT_COLUMN_DELIMITER);

					// The last real value is repeated in the forecast row only when that forecast
					// succeeded.
					if (currentSampleIndex == domainUsedHardCapacitySampleList.size() - 1) {
						addLastRealSampleToForecastSamples(sample, domainUsedHardCapacityReportData.getForecastFailReason(), 
								domainUsedHardCapacityForecast, forecastUsedHardSamples);
					}
					currentSampleIndex++;

					used_domainCapacityThreshhold80.append(REPORT_COLUMN_DELIMITER)
					.append(used_threshhold80);
					used_domainCapacityThreshhold90.append(REPORT_COLUMN_DELIMITER)
					.append(used_threshhold90);
					used_domainCapacityThreshhold100.append(REPORT_COLUMN_DELIMITER)
					.append(used_threshhold100);
				}

				Collection<Sample> forecastTrendSampleListPDF = domainUsedHardCapacityReportData.getForecastTrendPDF();
				for (Sample sample : forecastTrendSampleListPDF) {
					if (sample.getValue() >= 0) {
						// forecast values are capped at the maximal capacity
						if (sample.getValue() > usedHardMaxCapacity) {
							forecastUsedHardSamples.add(new Sample(sample.getTimestamp(), usedHardMaxCapacity));
						} else {
							forecastUsedHardSamples.add(sample);
						}
					}
				}

				Collection<Sample> forecastTrendSampleList = domainUsedHardCapacityReportData.getForecastTrend();
				for (Sample sample : forecastTrendSampleList) {
					sbReportUsedDates.append(REPORT_COLUMN_DELIMITER).append(
							summaryTableValueDateFormatt.format(new Date(sample
									.getTimestamp())));
					domainUsedHardCapacityReal.append(REPORT_COLUMN_DELIMITER);
					domainUsedHardCapacityForecast
					.append(REPORT_COLUMN_DELIMITER);
					if (sample.getValue() >= 0) {
						domainUsedHardCapacityForecast.append(Math.min(sample.getValue(), usedHardMaxCapacity));
					}
					used_domainCapacityThreshhold80.append(REPORT_COLUMN_DELIMITER)
					.append(used_threshhold80);
					used_domainCapacityThreshhold90.append(REPORT_COLUMN_DELIMITER)
					.append(used_threshhold90);
					used_domainCapacityThreshhold100.append(REPORT_COLUMN_DELIMITER)
					.append(used_threshhold100);
				}

				if (domainUsedHardCapacityReportData.getForecastFailReason() != null) {
					String displayedForecastFailureMsgTag;
					// A zero maximum maps to the SNAP_RESERVED_EQUAL_HARD_SIZE text. Too few
					// samples maps to NO_REGRESSION_FOUND. Any other failure shows its own text.
					if (usedHardMaxCapacity == 0) {
						displayedForecastFailureMsgTag = RegressionFailureReason.SNAP_RESERVED_EQUAL_HARD_SIZE
								.getResourceTag();
					} else if (domainUsedHardCapacityReportData
							.getForecastFailReason()
							.equals(RegressionFailureReason.SAMLES_NUMBER_TOO_LOW)) {
						displayedForecastFailureMsgTag = RegressionFailureReason.NO_REGRESSION_FOUND
								.getResourceTag();
					} else {
						displayedForecastFailureMsgTag = domainUsedHardCapacityReportData
								.getForecastFailReason().getResourceTag();
					}
					// forecast failure message
					domainUsedHardCapacitySummary
							.append(
									getPropertyValue(FORECAST_USED_CAPACITY_FAILURE_MESSAGE))
							.append(
									getPropertyValue(displayedForecastFailureMsgTag));
				} else {
					domainUsedHardCapacitySummary
							.append(
									String
											.format(
													getPropertyValue("REPORT_SYSTEMS_USED_SUMMARY_LINE_1"),
													summaryTableValueDateFormatt
															.format(new Date(
																	domainUsedHardCapacityReportData
																			.getTrendStartSample()
																			.getTimestamp()))))
							.append(EOL);
					Sample mostRecentSample = domainUsedHardCapacityReportData.getMostRecentRealSample();
					long lastRecentValueTimestamp = mostRecentSample == null ? 0 : mostRecentSample.getTimestamp();
					domainUsedHardCapacitySummary
							.append(
									String
											.format(
													getPropertyValue(REPORT_SYSTEMS_USED_SUMMARY_LINE_2),
													generateSystemThresholdValue(
															domainUsedHardCapacityReportData
																	.getThreshold80Timestamp(),
															lastRecentValueTimestamp),
													generateSystemThresholdValue(
															domainUsedHardCapacityReportData
																	.getThreshold90Timestamp(),
															lastRecentValueTimestamp),
													generateSystemThresholdValue(
															domainUsedHardCapacityReportData
																	.getThreshold100Timestamp(),
															lastRecentValueTimestamp)));
				}
			}

			// Second: Allocated hard capacity
			if (domainAllocatedHardCapacityReportData != null 
					&& (domainAllocatedHardCapacityReportData.getForecastFailReason() == null
					|| domainAllocatedHardCapacityReportData.getRealTrend().size() >= PiecewiseRegressionEngine.MIN_OF_SAMPLES)) {
			
				domainAllocatedCapacityReal = new StringBuilder(
						String.format(
								getPropertyValue(REPORT_SYSTEMS_TITLE_1),
								getPropertyValue(REPORT_SYSTEM_TITLE_NAME)));
	
				domainAllocatedCapacityForecast = new StringBuilder(String.format(
								getPropertyValue(REPORT_SYSTEMS_TITLE_2),
								getPropertyValue(REPORT_SYSTEM_TITLE_NAME)));
	
				// The allocated curve's maximum is the domain's total hard capacity.
				int allocatedHardMaxCapacity = domainAllocatedHardCapacityReportData.getMaxCapacity();
				maxAllocationCapacityForPDF = allocatedHardMaxCapacity;
				if (allocatedHardMaxCapacity > 0) {
					alloc_threshhold100 += allocatedHardMaxCapacity;
					alloc_threshhold90 += (long) (allocatedHardMaxCapacity * 0.9);
					alloc_threshhold80 += (long) (allocatedHardMaxCapacity * 0.8);
				}		
	
				List<Sample> domainAllocatedHardCapacitySampleList = systemSamplesData.getDomainAllocatedHardCapacitySampleList(domainId);
				for (Sample sample : domainAllocatedHardCapacitySampleList) {
					// skip negative (not updated) samples
					if (sample.getValue() >= 0) {
						allocatedHardSamples.add(sample);
					}
				}				

				// Trimmed with the same column budget as the used curve.
				int maxSamplesCount = REPORT_DATA_MAX_NUMBER - domainAllocatedHardCapacityReportData.getForecastTrend().size();
				domainAllocatedHardCapacitySampleList = limitRealTrendLength(maxSamplesCount, domainAllocatedHardCapacitySampleList);				
				
				int currentSampleIndex = 0;
				for (Sample sample : domainAllocatedHardCapacitySampleList) {

					sbReportAllocDates.append(REPORT_COLUMN_DELIMITER).append(
							summaryTableValueDateFormatt.format(new Date(sample.getTimestamp())));
					domainAllocatedCapacityReal.append(REPORT_COLUMN_DELIMITER);
					if (sample.getValue() >= 0) {
						domainAllocatedCapacityReal.append(sample.getValue());
					}
	
					domainAllocatedCapacityForecast
							.append(REPORT_COLUMN_DELIMITER);
	
					if (currentSampleIndex == domainAllocatedHardCapacitySampleList.size() - 1) {
						addLastRealSampleToForecastSamples(sample, domainAllocatedHardCapacityReportData.getForecastFailReason(), 
								domainAllocatedCapacityForecast, forecastAllocatedHardSamples);
					}
					currentSampleIndex++;
	
					alloc_domainCapacityThreshhold80.append(
							REPORT_COLUMN_DELIMITER).append(alloc_threshhold80);
					alloc_domainCapacityThreshhold90.append(
							REPORT_COLUMN_DELIMITER).append(alloc_threshhold90);
					alloc_domainCapacityThreshhold100.append(REPORT_COLUMN_DELIMITER).append(alloc_threshhold100);
				}
	
				Collection<Sample> forecastTrendSampleListPDF = domainAllocatedHardCapacityReportData.getForecastTrendPDF();
				for (Sample sample : forecastTrendSampleListPDF) {
					if (sample.getValue() >= 0) {
						// forecast values are capped at the maximal capacity
						if (sample.getValue() > allocatedHardMaxCapacity) {
							forecastAllocatedHardSamples.add(new Sample(sample.getTimestamp(), allocatedHardMaxCapacity));
						} else {
							forecastAllocatedHardSamples.add(sample);
						}
					}
				}	

				for (Sample sample : domainAllocatedHardCapacityReportData.getForecastTrend()) {
					sbReportAllocDates.append(REPORT_COLUMN_DELIMITER).append(
							summaryTableValueDateFormatt.format(new Date(sample.getTimestamp())));
					domainAllocatedCapacityReal.append(REPORT_COLUMN_DELIMITER);
					domainAllocatedCapacityForecast.append(REPORT_COLUMN_DELIMITER);
					
					if (sample.getValue() >= 0) {
						domainAllocatedCapacityForecast.append(Math.min(sample.getValue(), allocatedHardMaxCapacity));
					}
					alloc_domainCapacityThreshhold80.append(REPORT_COLUMN_DELIMITER).append(alloc_threshhold80);
					alloc_domainCapacityThreshhold90.append(REPORT_COLUMN_DELIMITER).append(alloc_threshhold90);
					alloc_domainCapacityThreshhold100.append(REPORT_COLUMN_DELIMITER).append(alloc_threshhold100);
				}
				// One graph carries both curves and both maxima. It is built only here, so it
				// exists only when the allocated section runs.
				CapacityDataPDF capacityDataForPDF = new CapacityDataPDF(
						systemName,
						domainName,
						CapacityDataType.DOMAIN,
						usedHardSamples,
						forecastUsedHardSamples,
						allocatedHardSamples,
						forecastAllocatedHardSamples,
						maxUsageCapacityForPDF,
						maxAllocationCapacityForPDF);
	
				// Both report data objects share the graph, which generateSystemDomainsReport
				// attaches to the domain entry.
				if (domainAllocatedHardCapacityReportData != null) {
					domainAllocatedHardCapacityReportData.setCapacityDataForPDF(capacityDataForPDF);
				}
				if (domainUsedHardCapacityReportData != null) {
					domainUsedHardCapacityReportData.setCapacityDataForPDF(capacityDataForPDF);
				}
				if (domainAllocatedHardCapacityReportData.getForecastFailReason() != null) {
					String displayedForecastFailureMsgTag;
					if (allocatedHardMaxCapacity == 0) {
						displayedForecastFailureMsgTag = RegressionFailureReason.SNAP_RESERVED_EQUAL_HARD_SIZE
								.getResourceTag();
					} else if (domainAllocatedHardCapacityReportData
							.getForecastFailReason().equals(
									RegressionFailureReason.SAMLES_NUMBER_TOO_LOW)) {
						displayedForecastFailureMsgTag = RegressionFailureReason.NO_REGRESSION_FOUND
								.getResourceTag();
					} else {
						displayedForecastFailureMsgTag = domainAllocatedHardCapacityReportData
								.getForecastFailReason().getResourceTag();
					}
	
					domainAllocatedCapacitySummary.append(
									getPropertyValue(FORECAST_ALLOCATED_CAPACITY_FAILURE_MESSAGE))
							.append(getPropertyValue(displayedForecastFailureMsgTag));
				} else {
					domainAllocatedCapacitySummary
							.append(
									String.format(
													getPropertyValue("REPORT_SYSTEMS_ALLOCATED_SUMMARY_LINE_1"),
													summaryTableValueDateFormatt.format(new Date(
															domainAllocatedHardCapacityReportData
																	.getTrendStartSample()
																	.getTimestamp()))))
							.append(EOL);
					Sample mostRecentSample = domainAllocatedHardCapacityReportData.getMostRecentRealSample();
					long lastRecentValueTimestamp = mostRecentSample == null ? 0 : mostRecentSample.getTimestamp();
					domainAllocatedCapacitySummary.append(
									String.format(
													getPropertyValue(REPORT_SYSTEMS_ALLOCATED_SUMMARY_LINE_2),
													generateSystemThresholdValue(
															domainAllocatedHardCapacityReportData
																	.getThreshold80Timestamp(),
															lastRecentValueTimestamp),
													generateSystemThresholdValue(
															domainAllocatedHardCapacityReportData
																	.getThreshold90Timestamp(),
															lastRecentValueTimestamp),
													generateSystemThresholdValue(
															domainAllocatedHardCapacityReportData
																	.getThreshold100Timestamp(),
															lastRecentValueTimestamp)));
				}
			}
					
			// The used rows print even when the used section was skipped.
			sbDomainReport.append(sbReportUsedDates).append(EOL);
			sbDomainReport.append(domainUsedHardCapacityReal).append(EOL);
			sbDomainReport.append(domainUsedHardCapacityForecast).append(EOL);
			sbDomainReport.append(used_domainCapacityThreshhold80).append(EOL);
			sbDomainReport.append(used_domainCapacityThreshhold90).append(EOL);
			sbDomainReport.append(used_domainCapacityThreshhold100).append(EOL);
			sbDomainReport.append(domainUsedHardCapacitySummary.toString())
					.append(EOL);
			// An empty line separates the used rows from the allocated rows.
			sbDomainReport.append(EOL);
			sbDomainReport.append(sbReportAllocDates).append(EOL);
			sbDomainReport.append(domainAllocatedCapacityReal).append(EOL);
			sbDomainReport.append(domainAllocatedCapacityForecast).append(EOL);
			sbDomainReport.append(alloc_domainCapacityThreshhold80).append(EOL);
			sbDomainReport.append(alloc_domainCapacityThreshhold90).append(EOL);
			sbDomainReport.append(alloc_domainCapacityThreshhold100).append(EOL);
			sbDomainReport.append(domainAllocatedCapacitySummary.toString());
			sbDomainReport.append(EOL);
		}
		return sbDomainReport.toString();
	}

	/**
	 * Shortens a sample list to maxSamplesCount entries picked at even steps from the newest
	 * backwards. Each pick is inserted at the front, so the result keeps ascending order. For 120
	 * samples and a limit of 40, the step is 3 and indexes 119, 116, ..., 2 are kept.
	 */
	private List<Sample> limitRealTrendLength(int maxSamplesCount, List<Sample> sampleListToLimit) {
		int currentSize = sampleListToLimit.size();
		// Lists that already fit are returned as they are, not copied.
		if(currentSize <= maxSamplesCount) {
			return sampleListToLimit;
		}
		List<Sample> limitedRealTrend = new LinkedList<Sample>();
		double sampleStep = (double) currentSize / maxSamplesCount;

		// The size check stops the loop at exactly maxSamplesCount entries. A limit of 0 or less
		// yields an empty list.
		for (double index = currentSize - 1; (int) index >= 0 && limitedRealTrend.size() < maxSamplesCount; index -= sampleStep) {
			Sample sample = sampleListToLimit.get((int) index);
			limitedRealTrend.add(0,sample);
		}
		return limitedRealTrend;
	}

	private void addLastRealSampleToForecastSamples(Sample lastRealSample, RegressionFailureReason failReason,
			StringBuilder csvCapacityForecast, List<Sample> pdfCapacityForecast) {
		// Links the real curve to the forecast curve in both the CSV row and the PDF list. This is
		// skipped for negative samples and for failed forecasts.
		if (lastRealSample.getValue() >= 0 && failReason == null) {
			csvCapacityForecast.append(lastRealSample.getValue());
			pdfCapacityForecast.add(lastRealSample);
		}

	}

	/**
	 * Generates the pool details rows block from the used hard capacity
	 * trend and forecast of the pool.
	 * @param systemName 
	 * @param poolName 
	 */
	private String generatePoolDetailedReportBlock(
			String systemName,
			String poolName,
			CapacityReportData capacityReportData) {
		// Builds a pool's detailed CSV block and graph data in the same six-row layout as the
		// system block, with the pool's available hard capacity as the maximum.
		StringBuilder sbPoolReport = new StringBuilder();

		// Too few samples leaves the block empty and stores no graph data, so the pool gets no
		// graph in the PDF.
		if (capacityReportData == null
				|| capacityReportData.getForecastFailReason() == RegressionFailureReason.SAMLES_NUMBER_TOO_LOW) {
			return sbPoolReport.toString();
		}

		List<Sample> usedHardSamples = new LinkedList<Sample>();
		List<Sample> forecastUsedHardSamples = new LinkedList<Sample>();
		
		sbPoolReport.append(getPropertyValue(REPORT_POOL_TAG))
		.append(" ").append(poolName)
		.append(" [").append(systemName)
		.append("]")
		.append(EOL);

		StringBuilder sbReportDates = new StringBuilder();

		String threshhold100 = "";
		String threshhold80 = "";
		String threshhold90 = "";

		// When the maximum is not positive, the threshold strings stay empty and the threshold
		// cells print empty.
		int maxCapacity = capacityReportData.getMaxCapacity();
		if (maxCapacity > 0) {
			threshhold100 += maxCapacity;
			threshhold90 += (long) (maxCapacity * 0.9);
			threshhold80 += (long) (maxCapacity * 0.8);
		}

		StringBuilder pcReal = new StringBuilder(String.format(
				getPropertyValue(REPORT_SYSTEMS_TITLE_1),
				getPropertyValue(REPORT_POOL_TITLE_NAME)));

		StringBuilder pcForecast = new StringBuilder(String.format(
				getPropertyValue(REPORT_SYSTEMS_TITLE_2),
				getPropertyValue(REPORT_POOL_TITLE_NAME)));

		StringBuilder pcThreshhold80 = new StringBuilder(getPropertyValue(REPORT_SYSTEMS_TITLE_3));

		StringBuilder pcThreshhold90 = new StringBuilder(getPropertyValue(REPORT_SYSTEMS_TITLE_4));

		StringBuilder pcThreshhold100 = new StringBuilder(getPropertyValue(REPORT_SYSTEMS_TITLE_5));
		
		// Non-negative real samples go to the PDF.
		Collection<Sample> realTrendPDF = capacityReportData.getRealTrendPDF();
		for (Sample sample : realTrendPDF) {
			// skip negative (not updated) samples
			if (sample.getValue() >= 0) {
				usedHardSamples.add(sample);
			}
		}
		
		Collection<Sample> realTrend = capacityReportData.getRealTrend();
		int currentSampleIndex = 0;
		for (Sample sample : realTrend) {
			sbReportDates.append(REPORT_COLUMN_DELIMITER).append(
					summaryTableValueDateFormatt.format(new Date(sample
							.getTimestamp())));

			pcReal.append(REPORT_COLUMN_DELIMITER);
			if (sample.getValue() >= 0) {
				pcReal.append(sample.getValue());
			}

			pcForecast.append(REPORT_COLUMN_DELIMITER);
			// Joins the real and forecast curves at the last real column when the forecast
			// succeeded.
			if (currentSampleIndex == realTrend.size() - 1) {
				addLastRealSampleToForecastSamples(sample, capacityReportData.getForecastFailReason(), pcForecast,
						forecastUsedHardSamples);
			}
			currentSampleIndex++;

			pcThreshhold80.append(REPORT_COLUMN_DELIMITER).append(threshhold80);
			pcThreshhold90.append(REPORT_COLUMN_DELIMITER).append(threshhold90);
			pcThreshhold100.append(REPORT_COLUMN_DELIMITER).append(threshhold100);
		}

		Collection<Sample> forecastTrendPDF = capacityReportData.getForecastTrendPDF();
		for (Sample sample : forecastTrendPDF) {
			if (sample.getValue() >= 0) {
				// forecast values are capped at the maximal capacity
				if (sample.getValue() > maxCapacity) {
					forecastUsedHardSamples.add(new Sample(sample.getTimestamp(), maxCapacity));
				} else {
					forecastUsedHardSamples.add(sample);
				}
			}
		}

		// Forecast cells are capped at the maximum, as in the system block.
		for (Sample sample : capacityReportData.getForecastTrend()) {
			sbReportDates.append(REPORT_COLUMN_DELIMITER).append(
					summaryTableValueDateFormatt.format(new Date(sample
							.getTimestamp())));
			pcReal.append(REPORT_COLUMN_DELIMITER);
			pcForecast.append(REPORT_COLUMN_DELIMITER);
			if (sample.getValue() >= 0) {
				pcForecast.append(Math.min(sample.getValue(), maxCapacity));
			}

			pcThreshhold80.append(REPORT_COLUMN_DELIMITER).append(threshhold80);
			pcThreshhold90.append(REPORT_COLUMN_DELIMITER).append(threshhold90);
			pcThreshhold100.append(REPORT_COLUMN_DELIMITER).append(
					threshhold100);
		}

		// Pool graphs leave the first pair of sample lists null and pass the used samples in the
		// second pair, with the pool maximum for both maxima.
		capacityReportData.setCapacityDataForPDF(new CapacityDataPDF(
				systemName,
				poolName,
				CapacityDataType.POOL,
				null,
				null,
				usedHardSamples,
				forecastUsedHardSamples,
				maxCapacity,
				maxCapacity));

		sbPoolReport.append(sbReportDates).append(EOL);
		sbPoolReport.append(pcReal).append(EOL);
		sbPoolReport.append(pcForecast).append(EOL);
		sbPoolReport.append(pcThreshhold80).append(EOL);
		sbPoolReport.append(pcThreshhold90).append(EOL);
		sbPoolReport.append(pcThreshhold100).append(EOL);

		if (capacityReportData.getForecastFailReason() != null) {
			String displayedForecastFailureMsgTag;
			// A zero maximum maps to the SNAP_RESERVED_EQUAL_HARD_SIZE text. Any other failure
			// shows its own text, since too few samples already returned above.
			if (maxCapacity == 0) {
				displayedForecastFailureMsgTag = RegressionFailureReason.SNAP_RESERVED_EQUAL_HARD_SIZE
						.getResourceTag();
			} else {
				displayedForecastFailureMsgTag = capacityReportData
						.getForecastFailReason().getResourceTag();
			}
			// forecast failure message
			sbPoolReport.append(getPropertyValue(FORECAST_FAILURE_MESSAGE)).append(
					getPropertyValue(displayedForecastFailureMsgTag));
		} else {
			sbPoolReport.append(
					String.format(
							getPropertyValue(REPORT_SYSTEMS_SUMMARY_LINE_1),
							summaryTableValueDateFormatt.format(new Date(
									capacityReportData.getTrendStartSample()
											.getTimestamp()))))
					.append(EOL);
			Sample mostRecentSample = capacityReportData.getMostRecentRealSample();
			long lastRecentValueTimestamp = mostRecentSample == null ? 0 : mostRecentSample.getTimestamp();
			sbPoolReport.append(String.format(
					getPropertyValue(REPORT_SYSTEMS_SUMMARY_LINE_2),
					generateSystemThresholdValue(
							capacityReportData.getThreshold80Timestamp(),
							lastRecentValueTimestamp),
					generateSystemThresholdValue(
							capacityReportData.getThreshold90Timestamp(),
							lastRecentValueTimestamp),
					generateSystemThresholdValue(
							capacityReportData.getThreshold100Timestamp(),
							lastRecentValueTimestamp)));
		}
		sbPoolReport.append(EOL);

		return sbPoolReport.toString();
	}

	/**
	 * Looks up each key and ends every resulting line with EOL.
	 */
	private String generateReportBlock(String... blockLines) {
		StringBuilder reportBlock = new StringBuilder();
		for (int i = 0; i < blockLines.length; i++) {
			reportBlock.append(getPropertyValue(blockLines[i])).append(EOL);
		}
		return reportBlock.toString();
	}

	/**
	 * Generates one block of report. It is consisted of decorated title and the
	 * content containing all of the required lines. Both the title and the
	 * content are taken from a property file as static String no matter their
	 * content.
	 * 
	 * @param title
	 *            String
	 * @param blockLines
	 *            String[]
	 * @return String
	 */
	private String generateDecoratedReportBlock(String title,
			String[] blockLines) {
		// Layout: decorated title, EOL, the lines, then a full separator line without a trailing
		// EOL; callers add the line breaks that follow.
		StringBuilder reportBlock = new StringBuilder();

		reportBlock.append(
				generateDecoratedTitle(getPropertyValue(title))).append(EOL);

		reportBlock.append(generateReportBlock(blockLines));
		reportBlock.append(generateDecoratedTitle(null));

		return reportBlock.toString();
	}

	/**
	 * Turns a threshold timestamp into a summary cell plus a sort priority. A threshold in the
	 * past and no later than the last real sample is reached (priority -1). One more than 456 days
	 * ahead gets the "more than" text. Anything else shows its date; in those two cases the
	 * priority is the timestamp itself.
	 */
	private ThresholdState generateSummaryThresholdValueWithForecast(long thresholdTimestamp, long mostRecentValueTimestamp) {
		long currentTimeMillis = System.currentTimeMillis();
		// A past threshold later than the last real sample is not "reached". Its day count is
		// negative, so it falls through to the date branch.
		if(thresholdTimestamp < currentTimeMillis && thresholdTimestamp <= mostRecentValueTimestamp) {
			return new ThresholdState(getPropertyValue(SUMMARY_TABLE_VALUE_REACHED), REACHED_VALUE);
		}
		if(TimeUnit.MILLISECONDS.toDays(thresholdTimestamp - currentTimeMillis) > DAYS_IN_FORECAST_PREDICTION_LIMIT) {
			return new ThresholdState(getPropertyValue(SUMMARY_TABLE_VALUE_MOREX), thresholdTimestamp);
		}
		return new ThresholdState(summaryTableValueDateFormatt.format(new Date(thresholdTimestamp)), thresholdTimestamp);
	}

	/**
	 * Without a forecast, only reached thresholds are known. Everything else becomes N_A with the
	 * unknown priority, which sorts last.
	 */
	private ThresholdState generateSummaryThresholdValueWithoutForecast(long thresholdTimestamp, long mostRecentValueTimestamp) {
		long currentTimeMillis = System.currentTimeMillis();
		if(thresholdTimestamp < currentTimeMillis && thresholdTimestamp <= mostRecentValueTimestamp) {
			return new ThresholdState(getPropertyValue(SUMMARY_TABLE_VALUE_REACHED), REACHED_VALUE);
		}
		return new ThresholdState(N_A, THRESHOLD_DATE_UNKNOWN_VALUE);
	}

	/**
	 * Text form used in detailed blocks: the reached text, the "more than" text, or the date
	 * prefixed with "- ".
	 */
	private String generateSystemThresholdValue(long thresholdTimestamp, long mostRecentValueTimestamp) {
		long currentTimeMillis = System.currentTimeMillis();
		if(thresholdTimestamp < currentTimeMillis && thresholdTimestamp <= mostRecentValueTimestamp) {
			return getPropertyValue(REPORT_SYSTEMS_SUMMARY_VALUE_REACHED);
		}
		
		if(TimeUnit.MILLISECONDS.toDays(thresholdTimestamp - currentTimeMillis) > DAYS_IN_FORECAST_PREDICTION_LIMIT) {
			return getPropertyValue(REPORT_SYSTEMS_SUMMARY_VALUE_MORE_THAN_X);
		}
		return "- " + summaryTableValueDateFormatt.format(new Date(thresholdTimestamp));
	}

	/**
	 * Returns null when the properties failed to load or the key is empty.
	 */
	private String getPropertyValue(String propertyName) {
		return properties != null && !Util.isEmpty(propertyName) ? properties
				.getProperty(propertyName) : null;
	}

	/**
	 * Cuts the report text at line breaks into parts of at most MAX_CSV_ROW_IN_FILE rows and
	 * writes each part to a temporary CSV file. When a part is full, it is cut back to the last
	 * pool tag, or the last system tag if it has no pool tag. The object block starting there then
	 * moves whole into the next part.
	 */
	private List<File> createReportCSVFiles(
			String content) {
		String poolNameTag = getPropertyValue(REPORT_POOL_TAG);
		String systemNameTag = getPropertyValue(REPORT_SYSTEM_TAG);

		ArrayList<File> reportFilesList = new ArrayList<File>();
		// Each chunk after the first begins with the line break that ended the previous chunk.
		int start = 0;
		int eolLength = EOL.length();
		int totalLenght = content.length();
		FileWriter csvOutput = null;
		File reportFile = null;
		StringBuilder csvOutputBuffer = null;

			// A trailing line break is never written. For "a\nb\nc\n" the only chunk is "a\nb\nc".
			while (start + eolLength < totalLenght) {
				//send lines to file
				csvOutputBuffer = new StringBuilder();
				int rowCount = 0;
				int end = content.indexOf(EOL, start);
				// end moves from line break to line break, and each move counts one row. The last
				// line extends to the end of the text when it has no break.
				while(rowCount < MAX_CSV_ROW_IN_FILE && end != -1 && end + eolLength < totalLenght) {
					int indexEOL = content.indexOf(EOL, end + eolLength);
					end = indexEOL == -1 ? totalLenght : indexEOL;
					rowCount ++;
				}
				csvOutputBuffer.append(content.subSequence(start, end));
				start = end;
				
				if (rowCount >= MAX_CSV_ROW_IN_FILE) {
					String currentNameTag = poolNameTag;
					// The pool tag is tried first. Without one, the system tag is searched, so
					// whole system blocks stay together.
					int newEnd = csvOutputBuffer.lastIndexOf(currentNameTag);
					if(newEnd < 0) {
						currentNameTag = systemNameTag;
						newEnd = csvOutputBuffer.lastIndexOf(currentNameTag);
					}
					if(newEnd > 0) {
						// the last object block is moved whole to the next file
						start = content.substring(0, end).lastIndexOf(currentNameTag);
						csvOutputBuffer.delete(newEnd, csvOutputBuffer.length());
					}
				}
				// A chunk emptied by the cut is not written.
				if(csvOutputBuffer.length() == 0) continue;
				try {
					// Each part gets its own temporary file, deleted at JVM exit.
					reportFile = File.createTempFile(
							DEFAULT_REPORT_FILE_NAME,
							CSV_POSTFIX);
					reportFile.deleteOnExit();
					csvOutput = new FileWriter(reportFile);
					csvOutput.write(csvOutputBuffer.toString());
				} catch (IOException e) {
					log.error("Can't save capacity report file", e);
				} finally {
					if (csvOutput != null) {
						try {
							csvOutput.flush();
							csvOutput.close();
						} catch (IOException e) {
							log.error("Can't save capacity report file", e);
						}
					}
				}
				if(reportFile != null)
					reportFilesList.add(reportFile);
			}
		
		return reportFilesList;
	}

	/**
	 * 
	 * @param files
	 * @param suggestedFileName
	 * @return
	 * @throws IOException
	 */
	private File zipFiles(List<File> files, String suggestedFileName) throws IOException {
		// Copy buffer used to stream each file into the zip.
		byte[] buffer = new byte[4096];
		String suggestedFileNameZip = null;
		String suggestedFileNameCSVPRefix = null;

		// "report.zip" keeps its name and uses "report" for the entries; "report" becomes
		// "report.zip".
		if (suggestedFileName.endsWith(ZIP_POSTFIX)) {
			suggestedFileNameZip = suggestedFileName;
			suggestedFileNameCSVPRefix = suggestedFileName.replace(ZIP_POSTFIX,
					"");
		} else {
			suggestedFileNameZip = suggestedFileName + ZIP_POSTFIX;
			suggestedFileNameCSVPRefix = suggestedFileName;
		}
		// createZipFile keeps only the plain name and places it in the exported files directory.
		File zippedReportFile = createZipFile(suggestedFileNameZip);
		zippedReportFile.deleteOnExit();
		
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(
				zippedReportFile));		
		
		zos.setLevel(Deflater.DEFAULT_COMPRESSION);

		int length = files.size();
		for (int count = 0; count < length; count++) {
			File file = files.get(count);
			try {
				FileInputStream in = new FileInputStream(file);
				// With a single file, the entry has no number.
				String entryFileName = suggestedFileNameCSVPRefix;
				
					// With several files, entries are numbered from 1 in list order: report.1.csv,
					// report.2.csv, report.3.pdf.
					if (files.size() > 1) {
					entryFileName += DEFAULT_REPORT_FILE_NAME_SPLIT_POSTFIX + (count + 1);
				}
				// The extension is taken from the temporary file's path, so ".csv" or ".pdf".
				entryFileName += getFileExtension(file);
				zos.putNextEntry(new ZipEntry(entryFileName));
				int len;
				while ((len = in.read(buffer)) > 0) {
					zos.write(buffer, 0, len);
				}
				zos.closeEntry();
				in.close();
			} catch (FileNotFoundException notFoundEx) {
				// A missing input file is logged and skipped, yet its number is still consumed.
				log.error("File for zipping not found.", notFoundEx);
			}
		}

		// flush & close
		zos.flush();
		// Closing the stream finishes the zip. The file is deleted at JVM exit.
		zos.close();

		return zippedReportFile;
	}

	private String getFileExtension(File file) {
		String extension = "";
		if (file != null) {
			String absolutePath = file.getAbsolutePath();
			// Takes everything from the last "." of the absolute path: ".../report123.csv" gives
			// ".csv". Without a dot after position 0 the extension is empty.
			int i = absolutePath.lastIndexOf(DEFAULT_REPORT_FILE_NAME_SPLIT_POSTFIX);
			if (i > 0) {
				extension = absolutePath.substring(i);
			}
		}
		return extension;
	}

	private String getTitleDecoration() {
		// Cached after the first non-null lookup. A missing property is looked up again on each
		// call.
		if (titleDecoration == null) {
			titleDecoration = getPropertyValue(REPORT_TITLE_DECORATION_CHAR);
		}
		return titleDecoration;
	}

	private String generateDecoratedTitle(String title) {
		return generateDecoratedTitle(title, getTitleDecoration(),
				REPORT_DECORATED_TITLES_LENGTH);
	}

	/**
	 * Centres the title in a line of decorator copies. A char array starts filled with '\0', which
	 * replace turns into the decorator. An empty title gives a full separator, and a title at
	 * least as long as length is returned unchanged.
	 */
	private String generateDecoratedTitle(String title, String decorator,
			int length) {
		if (Util.isEmpty(title)) {
			return new String(new char[length]).replace("\0", decorator);
		} else if (length <= title.length()) {
			return title;
		} else {
			// An 11-character title gives (200 - 11) / 2 = 94 decorators after it and 95 before.
			// With the two spaces, the line is 202 characters when the decorator is one character.
			int decorationLength = (length - title.length()) / 2;
			String prefix = new String(new char[length
			                                    - (decorationLength + title.length())]).replace("\0",
			                                    		decorator);
			String postfix = new String(new char[decorationLength]).replace(
					"\0", decorator);
			String result = prefix + " " + title + " " + postfix;
			return result;
		}

	}

	/**
	 * Protected so that subclasses can change the forecast step.
	 */
	protected long getSamplesInterval() {
		return DEFAULT_SAMPLE_INTERVAL_MS;
	}

	/**
	 * Reads the machine model from the monitor's system configuration. The system must be known to
	 * the monitor.
	 */
	protected String extractSystemModel(SystemSamplesData ssData) {
		MsmsMonitor msmsMonitor = dataManager.getMonitor();
		SystemState system = msmsMonitor.getSystem(ssData.getSystemId());
		return (String) system.getSysConfig().getMachineModel();
	}

	/**
	 * "../x/report.zip" is reduced to "report.zip" inside the exported files directory.
	 */
	protected File createZipFile(String suggestedFileNameZip) {
		// only the plain file name is used, so the file stays in the exports directory
		return new File(MSMSConf.getExportedFilesDir() + File.separator
				+ new File(suggestedFileNameZip).getName());
	}

	/**
	 * Base for the row classes, offering a comparison in which null sorts first and text compares
	 * without case.
	 */
	private static abstract class NullSafeComparable<T extends NullSafeComparable<?>>
	implements Serializable, Comparable<T> {
		private static final long serialVersionUID = 7256350497611314080L;

		/**
		 * Compare two Comparable objects such that null values sort first
		 * 
		 * @param object1
		 * @param object2
		 * @return
		 */
		protected <E extends Comparable<E>> int nullSafeCompareTo(
				E object1, E object2) {
			// Same reference, including two nulls, compares equal.
			if (object1 == object2) {
				return 0;
			} else if (object1 == null && object2 != null) {
				return -1;
			} else if (object1 != null && object2 == null) {
				return 1;
			} else {
				// CharSequences compare case-insensitively, so "pool1" and "POOL1" are equal here.
				if (object1 instanceof CharSequence
						&& object2 instanceof CharSequence) {
					return object1.toString().compareToIgnoreCase(
							object2.toString());
				} else {
					return object1.compareTo(object2);
				}
			}
		}
	}

	/**
	 * Pairs the text printed in a threshold cell with the priority used for sorting: -1 when
	 * reached, the threshold timestamp when known, Long.MAX_VALUE when unknown.
	 */
	private static class ThresholdState extends NullSafeComparable<ThresholdState> {
		private static final long serialVersionUID = 3754250581753916445L;
		private String thresholdState = null;
		private long priority = 0;
		public ThresholdState(String thresholdState, long priority) {
			super();
			this.thresholdState = thresholdState;
			this.priority = priority;
		}
		@Override
		public int compareTo(ThresholdState o) {
			// Only the priority matters, so a reached threshold sorts before any date and an
			// unknown one after all.
			return Long.valueOf(priority).compareTo(Long.valueOf(o.priority));
		}

		/**
		 * The cell text, which may be null when the properties failed to load.
		 */
		public String toString() {
			return thresholdState;
		}
		public long getPriority() {
			return priority;
		}
	}

	/**
	 * Adds the allocated-capacity threshold states and failure reason to a summary row. The
	 * inherited thresholds hold the used-capacity forecast.
	 */
	private static class DomainSummaryRow extends SummaryRow {

		private static final long serialVersionUID = 1382141870660722941L;
		// thresholds of the allocated capacity forecast
		private ThresholdState alloc_threshhold100;
		private ThresholdState alloc_threshhold80;
		private ThresholdState alloc_threshhold90;
		private RegressionFailureReason allocRegressionFailureReason = null;

		public DomainSummaryRow(String id, String name) {
			super(id, name);
		}
		/**
		 * Only DomainsGrowthRate objects are stored in domain rows.
		 */
		@Override
		public DomainsGrowthRate getGrowthRate() {
			return (DomainsGrowthRate) super.getGrowthRate();
		}
		public ThresholdState getAllocThreshhold100() {
			return alloc_threshhold100;
		}
		public void setAllocThreshhold100(ThresholdState threshhold100) {
			this.alloc_threshhold100 = threshhold100;
		}
		public ThresholdState getAllocThreshhold80() {
			return alloc_threshhold80;
		}
		public void setAllocThreshhold80(ThresholdState threshhold80) {
			this.alloc_threshhold80 = threshhold80;
		}
		public ThresholdState getAllocThreshhold90() {
			return alloc_threshhold90;
		}
		public void setAllocThreshhold90(ThresholdState threshhold90) {
			this.alloc_threshhold90 = threshhold90;
		}
		public RegressionFailureReason getAllocatedCapacityFailureReason() {
			return allocRegressionFailureReason;
		}
		public void setAllocationCapacityFailureReason(RegressionFailureReason failureReson) {
			this.allocRegressionFailureReason = failureReson;
		}

		@Override
		public int compareTo(SummaryRow data) {

			// Rows with equal ids compare as 0. Otherwise rows are ordered by the used 80%, 90%
			// and 100% states, then the allocated ones, then by name. A plain SummaryRow argument
			// throws ClassCastException.
			if (data == null)
				return 1;
			if (this == data)
				return 0;

			if (data.getClass() == DomainSummaryRow.class) {

				DomainSummaryRow domainData = (DomainSummaryRow) data;

				int result = nullSafeCompareTo(getId(), data.getId());
				if (result == 0) {
					return result;
				}

				result = nullSafeCompareTo(getThreshhold80(),
						domainData.getThreshhold80());
				if (result != 0) {
					return result;
				}
				result = nullSafeCompareTo(getThreshhold90(),
						domainData.getThreshhold90());
				if (result != 0) {
					return result;
				}
				result = nullSafeCompareTo(getThreshhold100(),
						domainData.getThreshhold100());
				if (result != 0) {
					return result;
				}
				result = nullSafeCompareTo(getAllocThreshhold80(),
						domainData.getAllocThreshhold80());
				if (result != 0) {
					return result;
				}
				result = nullSafeCompareTo(getAllocThreshhold90(),
						domainData.getAllocThreshhold90());
				if (result != 0) {
					return result;
				}
				result = nullSafeCompareTo(getAllocThreshhold100(),
						domainData.getAllocThreshhold100());
				if (result != 0) {
					return result;
				}
				// compare by name
				return nullSafeCompareTo(getName(), data.getName());

			} else
				throw new ClassCastException("Compared class is not of type: "
						+ DomainSummaryRow.class);
		}

	}

	/**
	 * One object's summary result: the CSV row text, the three threshold states, the failure
	 * reason and, for pools and domains, the growth rate and threshold container.
	 */
	private static class SummaryRow extends NullSafeComparable<SummaryRow> {

		private static final long serialVersionUID = -2605223582440232173L;
		private String id = null;
		private String name = null;
		/**
		 * Null when the row must stay out of the summary table, as for pools whose forecast
		 * failed.
		 */
		private String summaryBlock = null;
		private ThresholdState threshhold100;
		private ThresholdState threshhold80;
		private ThresholdState threshhold90;
		private RegressionFailureReason failureReason = null;
		private GrowthRate growthRate;
		/**
		 * Set for pools and domains only; system containers are kept on ReportResult.
		 */
		private ThresholdContainer thresholdContainer; 

		public SummaryRow(String id, String name) {
			super();
			this.id = id;
			this.name = name;
		}

		public String getSummaryBlock() {
			return summaryBlock;
		}

		public void setSummaryBlock(String summaryBlock) {
			this.summaryBlock = summaryBlock;
		}

		public ThresholdState getThreshhold100() {
			return threshhold100;
		}

		public void setThreshhold100(ThresholdState threshhold100) {
			this.threshhold100 = threshhold100;
		}

		public ThresholdState getThreshhold80() {
			return threshhold80;
		}

		public void setThreshhold80(ThresholdState threshhold80) {
			this.threshhold80 = threshhold80;
		}

		public ThresholdState getThreshhold90() {
			return threshhold90;
		}

		public void setThreshhold90(ThresholdState threshhold90) {
			this.threshhold90 = threshhold90;
		}

		public String getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public RegressionFailureReason getFailureReason() {
			return failureReason;
		}
		public void setFailureReason(RegressionFailureReason failureReson) {
			this.failureReason = failureReson;
		}
		public ThresholdContainer getThresholdContainer() {
			return thresholdContainer;
		}
		public void setThresholdContainer(ThresholdContainer thresholdContainer) {
			this.thresholdContainer = thresholdContainer;
		}
		public void setGrowthRate(GrowthRate growthRate) {
			this.growthRate = growthRate;
		}
		public GrowthRate getGrowthRate() {
			return growthRate;
		}
		/**
		 * Rows with equal ids compare as 0. Otherwise the earliest 80% threshold comes first, so
		 * reached rows (priority -1) lead, then 90%, then 100%, then the name ignoring case.
		 */
		public int compareTo(SummaryRow data) {

			int result = nullSafeCompareTo(getId(), data.getId());
			if (result == 0) {
				return result;
			}

			result = nullSafeCompareTo(getThreshhold80(), data.getThreshhold80());
			if (result != 0) {
				return result;
			}
			result = nullSafeCompareTo(getThreshhold90(), data.getThreshhold90());
			if (result != 0) {
				return result;
			}
			result = nullSafeCompareTo(getThreshhold100(), data.getThreshhold100());
			if (result != 0) {
				return result;
			}

			return nullSafeCompareTo(getName(), data.getName());
		}

		public String toString() {
			return "SummaryRow [id=" + id + ", name=" + name
			+ ", summaryBlock=" + summaryBlock + "]";
		}

	}

	/**
	 * One report entry: a result holding the summary row, plus the detailed CSV block. Its
	 * compareTo sets the order of every report-wide TreeSet.
	 */
	public static class ReportData extends
	NullSafeComparable<ReportData> {
		private static final long serialVersionUID = -4136318400279732559L;
		private String id = null;
		private ReportResult reportResult = null;
		private String detailedReportBlock = null;

		/**
		 * Leaves the result null. SystemReportData sets it afterwards.
		 */
		public ReportData(String id) {
			super();
			this.id = id;
		}

		/**
		 * Wraps the given summary row in a fresh ReportResult with no container or growth rate.
		 */
		public ReportData(String id, SummaryRow summaryRow,
				String detailedReportBlock) {
			this(id);
			this.reportResult = new ReportResult();
			this.reportResult.setSummaryRow(summaryRow);
			this.detailedReportBlock = detailedReportBlock;

		}

		/**
		 * Entries without a summary row sort after those with one. When the rows compare as 0, the
		 * entry ids decide, so only an exact id match makes a TreeSet keep just one of two
		 * entries.
		 */
		public int compareTo(ReportData reportData) {

			if (reportData == null)
				return -1;

			SummaryRow o1 = this.getSystemReportResult().getSummaryRow();
			SummaryRow o2 = reportData.getSystemReportResult().getSummaryRow();
			// Covers both rows being null, which falls back to the ids.
			if (o1 == o2) {
				return nullSafeCompareTo(getId(), reportData.getId());
			}
			if (o1 == null && o2 != null)
				return 1;
			else if (o1 != null && o2 == null)
				return -1;

			int summaryRowComparationResult = o1.compareTo(o2);
			if (summaryRowComparationResult != 0)
				return summaryRowComparationResult;
			else
				return nullSafeCompareTo(getId(), reportData.getId());
		}

		public ReportResult getSystemReportResult() {
			return reportResult;
		}

		public void setSystemReportResult(ReportResult reportResult) {
			this.reportResult = reportResult;
		}

		public String getDetailedReportBlock() {
			return this.detailedReportBlock;
		}

		public void setDetailedReportBlock(String detailedReportBlock) {
			this.detailedReportBlock = detailedReportBlock;
		}

		protected String getId() {
			return id;
		}

		public String toString() {
			return "ReportData [id=" + id + ", summaryRow="
			+ reportResult.getSummaryRow() + "]";
		}
	}

	/**
	 * A system entry that also carries its pool entries, its domain entries and its own graph
	 * data.
	 */
	static class SystemReportData extends ReportData {

		private static final long serialVersionUID = 8737686734259840868L;
		private SystemPoolsReportData systemPoolsReportData = null;
		private SystemDomainsReportData systemDomainsReportData = null;
		private CapacityDataPDF systemCapacityDataPDF;

		public SystemReportData(String systemId) {
			super(systemId);
		}

		public SystemPoolsReportData getSystemPoolsReportData() {
			return systemPoolsReportData;
		}

		public void setSystemPoolsReportData(
				SystemPoolsReportData systemPoolsReportData) {
			this.systemPoolsReportData = systemPoolsReportData;
		}

		protected SystemDomainsReportData getSystemDomainReportData() {
			return systemDomainsReportData;
		}

		protected void setSystemDomainsReportData(
				SystemDomainsReportData systemDomainReportData) {
			this.systemDomainsReportData = systemDomainReportData;
		}

		public void setSystemCapacityDataPDF(CapacityDataPDF capacityDataPDF) {
			this.systemCapacityDataPDF = capacityDataPDF;
		}
		
		public CapacityDataPDF getCapacityDataPDF() {
			return systemCapacityDataPDF;
		}
	}

	/**
	 * Holds one system's visible domain entries sorted by ReportData order, the counters set by
	 * generateSystemDomainsReport, and the domain graphs in insertion order.
	 */
	private static class SystemDomainsReportData {
		private String systemId = null;
		private TreeSet<ReportData> domainReportDataSet = null;
		private int domainWithoutTrendCounter = 0;
		private int domainCounter = 0;
		private List<CapacityDataPDF> capacityDataForPDF = new LinkedList<CapacityDataPDF>();

		public SystemDomainsReportData(String systemId) {
			this.systemId = systemId;
			this.domainReportDataSet = new TreeSet<ReportData>();
		}

		public String getSystemId() {
			return systemId;
		}

		public Collection<ReportData> getDomainReportDataSet() {
			return domainReportDataSet;
		}

		public void addDomainReportData(ReportData reportData) {
			domainReportDataSet.add(reportData);
		}

		public int getDomainWithoutTrendCounter() {
			return domainWithoutTrendCounter;
		}

		public void setDomainWithoutTrendCounter(int domainWithoutTrendCounter) {
			this.domainWithoutTrendCounter = domainWithoutTrendCounter;
		}

		public int getDomainCounter() {
			return domainCounter;
		}

		public void setDomainCounter(int domainCounter) {
			this.domainCounter = domainCounter;
		}
		public List<CapacityDataPDF> getCapacityDataForPDF() {
			return capacityDataForPDF;
		}

		public void addCapacityDataForPDF(CapacityDataPDF data) {
			capacityDataForPDF.add(data);
		}
	}

	/**
	 * Holds one system's visible pool entries sorted by ReportData order, the counters set by
	 * generateSystemPoolsReport, and each pool's CapacityReportData, from which the PDF takes the
	 * pool graphs.
	 */
	private static class SystemPoolsReportData implements Serializable {

		private static final long serialVersionUID = -2361930944738781677L;
		private String systemId = null;
		private TreeSet<ReportData> poolsReportDataSet = null;
		private int poolsWithoutTrendCounter = 0;
		private int poolsCounter = 0;
		private List<CapacityReportData> poolUsedHardCapacityReportData = new LinkedList<CapacityReportData>();

		public SystemPoolsReportData(String systemId) {
			this.systemId = systemId;
			this.poolsReportDataSet = new TreeSet<ReportData>();
		}

		public String getSystemId() {
			return systemId;
		}

		public Collection<ReportData> getPoolsReportDataSet() {
			return poolsReportDataSet;
		}

		public void addPoolReportData(ReportData reportData) {
			poolsReportDataSet.add(reportData);

		}

		public int getPoolsWithoutTrendCounter() {
			return poolsWithoutTrendCounter;
		}

		public void setPoolsWithoutTrendCounter(int poolsWithoutTrendCounter) {
			this.poolsWithoutTrendCounter = poolsWithoutTrendCounter;
		}

		public int getPoolsCounter() {
			return poolsCounter;
		}

		public void setPoolsCounter(int poolsCounter) {
			this.poolsCounter = poolsCounter;
		}

		public List<CapacityReportData> getPoolUsedHardCapacityReportData() {
			return poolUsedHardCapacityReportData;
		}
		
		public void addPoolUsedHardCapacityReportData(CapacityReportData poolCapacityReportData) {
			poolUsedHardCapacityReportData.add(poolCapacityReportData);
		}
	}

	public IUserAuthData getCurrentUserAuthData() {
		return currentUserAuthData;
	}

	public void setCurrentUserAuthData(IUserAuthData currentUserAuthData) {
		this.currentUserAuthData = currentUserAuthData;
	}
	
	/**
	 * Returns the domains readable in the current user's context, or an empty list when the read
	 * throws DbException.
	 */
	public Collection<IDBObject> getUserDomains(String systemId){
		Collection<IDBObject> domainsData = new ArrayList<IDBObject>();
		try {
			MsmsMonitor msmsMonitor = dataManager.getMonitor(); 
			domainsData = msmsMonitor.readRawObjects(
					UserContext.getContext(currentUserAuthData.getName()), systemId,
					DbObjectTypeEnum.DOMAIN);
			} catch (DbException e) {
				log.error("DbException occured! ", e);
			}
		return domainsData;
	}

	/**
	 * Pools of one domain as resolved by CapacityPlanningUtils for the current user. The domain
	 * curves sum their samples.
	 */
	protected List<IDBObject> getPoolListForDomain(String systemId, String domainId) {
		return CapacityPlanningUtils.getPoolListForDomain(
				systemId,  
				domainId,
				dataManager.getMonitor(),
				currentUserAuthData);
	}
	
	/**
	 * Sums the chosen capacity of the given pools per timestamp, skipping negative values that
	 * mark samples that were not updated. Pool A {t1: 100, t2: -1} and pool B {t1: 50, t2: 70}
	 * give {t1: 150, t2: 70}, returned sorted by timestamp.
	 */
	private List<Sample> getAggregatedPoolCapacitySamples(SystemSamplesData systemSamplesData, List<IDBObject> poolList, PoolCapacityType poolCapacityType) {
		log.debug("getAggregatedPoolCapacitySamples << Enter");
		log.debug("Capacity type: " + poolCapacityType);

		Map<Long, Double> aggregatedCapacityMap = new HashMap<Long, Double>();

		/*
		 * Get mapping between summing up the capacity values per timestamp for
		 * all specified pools.
		 */

		for (IDBObject poolObject : poolList) {

			// Each pool object is matched to its samples through its "id" field.
			String poolId = poolObject
					.getFieldValue("id");

			List<Sample> poolCapacitySampleList = null;

			if (poolCapacityType == PoolCapacityType.HARD_CAPACITY) {
				poolCapacitySampleList = systemSamplesData
						.getPoolHardCapacitySampleList(poolId);
			} else if (poolCapacityType == PoolCapacityType.HARD_USED_CAPACITY) {
				// The used-capacity list is requested with true here, while the pool forecasts in
				// generateSystemPoolsReport pass false.
				poolCapacitySampleList = systemSamplesData
						.getPoolUsedHardCapacitySampleList(poolId, true);
			} else {
				log.error("Unknown capacity type: " + poolCapacityType);
				continue;
			}

			for (Sample sample : poolCapacitySampleList) {
				long timestamp = sample.getTimestamp();
				int value = sample.getValue();
				log.debug("Capacity value = " + value);

				// Exclude not_updated samples from the calculation
				if (value > -1) {

					// Summed as double and rounded only once, in convertToSortedSampleList.
					double restoredValue = value;

					if (aggregatedCapacityMap.containsKey(timestamp)) {

						double capacity= aggregatedCapacityMap.get(timestamp);

						restoredValue += capacity;
					}
					aggregatedCapacityMap.put(timestamp, restoredValue);
					log.debug("Aggregated capacity: [" + timestamp + " : "
							+ restoredValue + "]");
				}
			}
		}

		// HashMap order is arbitrary, so the samples are sorted afterwards.
		List<Sample> aggregatedSortedCapacityList = convertToSortedSampleList(aggregatedCapacityMap);

		log.debug("getAggregatedPoolCapacitySamples >> exit\n");
		return aggregatedSortedCapacityList;
	}

	/**
	 * Converts a mapping between timestamp and capacity values to a sorted list
	 * of capacity samples. The samples are listed according to the timestamp
	 * ascending order.
	 * 
	 * @param map
	 * @return
	 */
	private static List<Sample> convertToSortedSampleList(
			Map<Long, Double> map) {
		// Values are rounded to int: 150.5 becomes 151.
		List<Sample> aggregatedCapacitySet = new ArrayList<Sample>();

		Set<Long> keys = map.keySet();

		for (Long timestamp : keys) {

			Double value = map.get(timestamp);

			if (value != null) {
				aggregatedCapacitySet.add(new Sample(timestamp, (int)Math.round(value)));
			} else {
				log.error("Could not find capacity for timestamp: " + timestamp);
			}
		}
		// The forecast engine receives these samples oldest first.
		Collections.sort(aggregatedCapacitySet, Sample.BY_TIMESTAMP_COMPARATOR);

		return aggregatedCapacitySet;
	}

	/**
	 * Converts a size rounded to GB to the exact size for the given system.
	 * 
	 * @param roundSize
	 * @param systemState
	 * @return
	 */
	protected double convertSizeFromRoundGBToExactSize(double roundSize, SystemState systemState) {
		// Delegates the conversion to CapacityPlanningUtils with the system's state.
		return CapacityPlanningUtils.convertSizeFromRoundGBToExactSize(roundSize, systemState);
	}
	
	/**
	 * Groups what one entry contributes to the report. System entries set all three parts. Pool
	 * and domain entries set only the summary row, whose container and growth rate are set on the
	 * row itself.
	 */
	private static class ReportResult {
		private SummaryRow summaryRow;
		private ThresholdContainer thresholdContainer;
		private GrowthRate growthRate;
		public ReportResult() {
			super();
		}
		public void setSummaryRow(SummaryRow summaryData) {
			this.summaryRow = summaryData;
		}
		public void setGrowthRate(GrowthRate systemGrowthRate) {
			this.growthRate = systemGrowthRate;
		}
		public void setThresholdContainer(ThresholdContainer thresholdContainer) {
			this.thresholdContainer = thresholdContainer;
		}
		public SummaryRow getSummaryRow() {
			return summaryRow;
		}
		public ThresholdContainer getThresholdContainer() {
			return thresholdContainer;
		}
		public GrowthRate getGrowthRate() {
			return growthRate;
		}
		
	}
}
