/*
 * Hands out DBUtils instances through a replaceable static creator that builds NDBUtils by
 * default; setDBCreator swaps in another creator within the package, and switchToNewDB restores
 * the default.
 */
package com.obtaren.msms.db;

import com.obtaren.msms.ndb.NDBUtils;

import java.io.IOException;

public class DBUtilsFactory {
	public static DBUtils createDBUtils() throws IOException{
		return dbCreator.createDB();
	}
	
	public abstract static class DBCreator {
		abstract DBUtils createDB() throws IOException;
	}
	
	private static DBCreator ndbCreator = new DBCreator() {
		DBUtils createDB() throws IOException {return new NDBUtils();}
	};
	private static DBCreator dbCreator = ndbCreator;

	static void setDBCreator(DBCreator dbCreator) {
		DBUtilsFactory.dbCreator = dbCreator;
	}

	static void switchToNewDB() {
		dbCreator = ndbCreator;
	}
	
}
