/*
 * Wraps a Reader for the SAX parser and counts the characters read. If trace logging was on at
 * construction, it also keeps a copy of all text read. The first read that returns data reports a
 * succeeded network transaction for the current thread to StatisticsManager and logs a debug line.
 * getResultAsString returns the count followed by any copied text.
 */
package com.obtaren.msms.common;

import com.obtaren.statistics.StatisticsManager;

import java.io.IOException;
import java.io.Reader;

import org.apache.log4j.Logger;

public class SAXReader extends Reader {
	
	private Reader reader = null;
	private int totalRead = 0;
	private StringBuilder sb = null;
	
	private static Logger logger = Logger.getLogger(SAXReader.class);
	
	public SAXReader(Reader reader) {
		this.reader = reader;
		
		if (Logger.getLogger(SAXReader.class).isTraceEnabled()) {
			sb = new StringBuilder();
		}
	}

	@Override
	public void close() throws IOException {}

	@Override
	public int read(char[] cbuf, int off, int len) throws IOException {
		int n = reader.read(cbuf, off, len);
		
		// End of stream is returned unchanged and is not counted.
		if (n == -1) return n;
		
		if (totalRead == 0) {
			StatisticsManager.getInstance().succeededNetworkTransaction(Thread.currentThread().getId());
		}
		
		if (sb != null) {
			sb.append(cbuf, off, n);
		}
		
		if (logger.isDebugEnabled() && totalRead == 0) {
			logger.debug("Start recv data.");
		}
		
		totalRead += n;
		
		return n;
	}
	
	public String getResultAsString() {
		return "Parser processed " + totalRead + ".\r\n" + (sb != null ? sb.toString() : "");
	}
}
