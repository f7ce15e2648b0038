/*
 * Callers borrow with getConnection and hand each connection back through releaseConnection.
 */
package com.obtaren.msms.persistent_database.infra;

import java.sql.SQLException;

public interface IPersistentDBConnectionsPool {
	
	public PersistentDBConnection getConnection() throws SQLException;
	
	
	public void releaseConnection(PersistentDBConnection con);

}
