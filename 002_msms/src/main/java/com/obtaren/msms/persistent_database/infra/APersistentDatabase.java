/*
 * Keeps idle connections in a set and hands them out. When the set is empty, it opens a new JDBC
 * connection through the subclass's createJdbcConnection. Both pool methods synchronize on this
 * object, so borrowing and returning from different threads do not interleave.
 */
package com.obtaren.msms.persistent_database.infra;

import com.obtaren.msms.persistent_database.queries.AQueriesGenerator;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

public abstract class APersistentDatabase implements IPersistentDBConnectionsPool {

	private Set<PersistentDBConnection> connectionsPool = new HashSet<PersistentDBConnection>();
	
	
	/**
	 * A HashSet has no order, so any idle connection may come back. There is no cap on how many
	 * new connections get created.
	 */
	public synchronized PersistentDBConnection getConnection() throws SQLException {
		PersistentDBConnection con = null;
		if (!connectionsPool.isEmpty()) {
			con = connectionsPool.iterator().next();
			connectionsPool.remove(con);
		}
		else {
			Connection jdbcConnection = createJdbcConnection();
			con = new PersistentDBConnection(jdbcConnection);
		}
		return con;
	}

	/**
	 * Null and inactive connections are dropped instead of pooled; an inactive one is closed. Since
	 * equality is by id, a connection released twice is stored once.
	 */
	public synchronized void releaseConnection(PersistentDBConnection con) {
		if (con == null || !con.isActive()) {
			if (con != null) {
				con.close();
			}
			return;
		}
		connectionsPool.add(con);
	}
	
	
	public IPersistentDBConnectionsPool getConnectionsPool() {
		return this;
	}
	
	public abstract AQueriesGenerator getQueriesGenerator();
	
	public abstract APersistentDBUtils getDBUtils();
	
	protected abstract void initDriver();
	
	protected abstract Connection createJdbcConnection() throws SQLException;
	
}
