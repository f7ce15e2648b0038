/*
 * Wraps a JDBC connection with auto-commit turned off, so changes need an explicit commit or
 * rollback, and both are echoed through PersistentDBHelper.logSQL. Each wrapper gets an integer id
 * from a static counter, and equality and hashing use only that id, which lets the pool keep
 * connections in a HashSet. The active flag marks a connection to be closed rather than pooled on
 * release.
 */
package com.obtaren.msms.persistent_database.infra;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

public class PersistentDBConnection {

	private static final Logger log = Logger.getLogger(PersistentDBConnection.class);
	
	private static Object key = new Object();
	private static int currentID = 0;
	
	private Integer id = null;
	private boolean isActive = true;
	private Connection jdbcConnection = null;
	
	public PersistentDBConnection(Connection jdbcConnection) {
		this.jdbcConnection = jdbcConnection;
		// The id is the counter's value before the increment, so the first connection gets 0 and
		// the next gets 1.
		id = currentID;
		synchronized (key) {
			currentID++;
		}
		try {
			this.jdbcConnection.setAutoCommit(false);
		}
		catch (SQLException e) {
			log.error("Failed to set auto commit to false.", e);
		}
	}
	
	
	public Statement createStatement() throws SQLException {
		return jdbcConnection.createStatement();
	}
	
	public PreparedStatement prepareStatement(String sql) throws SQLException {
		if (log.isDebugEnabled()) {
			log.debug("SQL: " + sql);
		}
		return jdbcConnection.prepareStatement(sql);
	}
	
	public void commit() throws SQLException {
		if (log.isDebugEnabled()) {
			log.debug("commit");
		}
		PersistentDBHelper.instance().logSQL("commit");
		jdbcConnection.commit();
	}
	
	public void rollback() throws SQLException {
		if (log.isDebugEnabled()) {
			log.debug("rollback");
		}
		PersistentDBHelper.instance().logSQL("rollback");
		jdbcConnection.rollback();
	}
	
	public void close() {
		try {
			jdbcConnection.close();
		} catch (SQLException e) {
			log.warn("Failed to close a disabled connection.", e);
		}
	}
	
	public Integer getID() {
		return id;
	}
	
	public boolean isActive() {
		return isActive;
	}
	
	/**
	 * Once inactive, APersistentDatabase.releaseConnection closes the connection instead of
	 * pooling it.
	 */
	public void setNonActive() {
		this.isActive = false;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Depends only on id; for example, id 5 gives 31 + 5 = 36.
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}


	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		PersistentDBConnection other = (PersistentDBConnection) obj;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}
	
	
	
}
