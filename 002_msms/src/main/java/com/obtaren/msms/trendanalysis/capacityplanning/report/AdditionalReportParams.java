/*
 * Serializable holder of per-report options (locale, user name, user guide link, properties file
 * name) that are set through constructors or setters and read back through getters.
 */
package com.obtaren.msms.trendanalysis.capacityplanning.report;

import java.io.Serializable;
import java.util.Locale;

public class AdditionalReportParams implements Serializable {
	
	private static final long serialVersionUID = -7484154109941714076L;
	private Locale locale;
	private String userGuideLink;
	private String userName;
	private String propertiesFileName;
	
	/**
	 * Uses the JVM default locale and leaves the user name and link null.
	 */
	public AdditionalReportParams() {
		this(Locale.getDefault(), null);
	}

	public AdditionalReportParams(Locale locale, String userName) {
		this(locale, userName, null);
	}
	
	public AdditionalReportParams(Locale locale, String userName, String userGuideLink) {
		this.locale = locale;
		this.userName = userName;
		this.userGuideLink = userGuideLink;
	}
	
	/**
	 * A null locale, for example after setLocale(null), is replaced by the JVM default and stored,
	 * so later calls return that same value.
	 */
	public Locale getLocale() {
		if (null == locale) {
			locale = Locale.getDefault();
		}
		return locale;
	}
	
	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	public String getUserGuideLink() {
		return userGuideLink;
	}
	
	public void setUserGuideLink(String userGuideLink) {
		this.userGuideLink = userGuideLink;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPropertiesFileName() {
		return propertiesFileName;
	}

	/**
	 * No constructor sets this; it stays null until the setter is called.
	 */
	public void setPropertiesFileName(String propertiesFileName) {
		this.propertiesFileName = propertiesFileName;
	}
}
