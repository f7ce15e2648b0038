/*
 * JMX attributes of one system: manager address, loading start and end times.
 */
package com.obtaren.core.state;

/**
 * JMX view of one monitored system.
 */
public interface SystemStateMXBean {

	String getManagerAddress();

	long getLoadingStartTime();

	long getLoadingEndTime();
}
