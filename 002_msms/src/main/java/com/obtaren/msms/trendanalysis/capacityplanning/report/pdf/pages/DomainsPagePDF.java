/*
 * Adapts the pools page for domains by returning domain property keys and resolved texts for
 * titles, the chapter name, object names and no-forecast messages, while PoolsPagePDF does the
 * layout. The threshold methods pick a key from the band that PagePDF.Threshold reports, testing
 * under, low and medium in turn and otherwise using the reached-100 key.
 */
package com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.pages;

import com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.infra.PagePDF;
import com.obtaren.msms.trendanalysis.capacityplanning.report.pdf.infra.XIVPDDocument;

public class DomainsPagePDF extends PoolsPagePDF{
	/**
	 * The singular and plural names are resolved here with getPropertyValue; the forecast keys are
	 * returned unresolved.
	 */
	private static final String DOMAIN_SINGLE = "DOMAIN_SINGLE";
	private static final String DOMAIN_PLURAL = "DOMAIN_PLURAL";
	private static final String DOMAIN_PAGE_FORECAST_TITLE = "DOMAIN_PAGE_FORECAST_TITLE";
	private static final String DOMAIN_PAGE_FORECAST_SUB_TITLE = "DOMAIN_PAGE_FORECAST_SUB_TITLE";
	private static final String NO_FORECAST_FOR_ALL_DOMAINS = "NO_FORECAST_FOR_ALL_DOMAINS";
	private static final String NO_FORECAST_CURRENT_STATE_DOMAINS = "NO_FORECAST_CURRENT_STATE_DOMAINS";
	
	public DomainsPagePDF(XIVPDDocument xivDocument) {
		super(xivDocument);
	}
	
	@Override
	protected String getChapterNameForTOC() {
		return getPropertyValue("PAGE_HEADER_DOMAIN");
	}

	@Override
	protected String getForecastTitleKey() {
		return DOMAIN_PAGE_FORECAST_TITLE;
	}

	@Override
	protected String getForecastSubTitleKey() {
		return DOMAIN_PAGE_FORECAST_SUB_TITLE;
	}
	
	@Override
	protected String getNoForecastForAllLabelKey() {
		return NO_FORECAST_FOR_ALL_DOMAINS;
	}

	@Override
	protected String getNoForecastCurrentStateLabelKey() {
		return NO_FORECAST_CURRENT_STATE_DOMAINS;
	}

	@Override
	protected String getAdditionalInfoText(){
		return getPropertyValue("USAGE_CALCULATION_LABEL");
	}

	@Override
	protected String getObjectWithCapacityName() {
		return getPropertyValue("DOMAIN_USAGE");
	}
	
	/**
	 * The checks run in order, so the first band that matches wins; a value matching none of them
	 * gets the reached-100 key.
	 */
	@Override
	protected String getNoForecastSameValueForAllKey(int thresholdValue) {
		if (PagePDF.Threshold.isUnderThreshold(thresholdValue)){ // no forecast - under 80%
			return "NO_FORECAST_UNDER_80_DOMAINS";
		}
		else if (PagePDF.Threshold.isLowThreshold(thresholdValue)){ // no forecast over 80%
			return "NO_FORECAST_OVER_80_DOMAINS";
		}
		else if (PagePDF.Threshold.isMediumThreshold(thresholdValue)){ // no forecast over 90%
			return "NO_FORECAST_OVER_90_DOMAINS";
		}
		else {
			return "NO_FORECAST_REACHED_100_DOMAINS";
		}
	}
	
	@Override
	protected String getWithForecastSameValueForAllLabelKey(int thresholdValue, int numberOfObjects) {
		// This default holds for values that fall in none of the three bands checked below.
		String key = "SAME_FORECAST_REACHED_100_DOMAINS";
		if (PagePDF.Threshold.isUnderThreshold(thresholdValue)){ // same forecast - under 80%
			key = "SAME_FORECAST_UNDER_80_DOMAINS";
		}
		else if (PagePDF.Threshold.isLowThreshold(thresholdValue)){ // same forecast over 80%
			key = "SAME_FORECAST_OVER_80_DOMAINS";
		}
		else if (PagePDF.Threshold.isMediumThreshold(thresholdValue)){ // same forecast over 90%
			key = "SAME_FORECAST_OVER_90_DOMAINS";
		}
		
		// Only a count of exactly one adds _SINGLE; for example, an under-threshold value with one
		// domain gives SAME_FORECAST_UNDER_80_DOMAINS_SINGLE, while zero or many keep the plural
		// key.
		if (numberOfObjects == 1){
			key += "_SINGLE";
		}
		return key;
	}

	@Override
	protected String getObjectNamePlural() {
		return getPropertyValue(DOMAIN_PLURAL);
	}
	
	@Override
	protected String getObjectNameSingle() {
		return getPropertyValue(DOMAIN_SINGLE);
	}
}
