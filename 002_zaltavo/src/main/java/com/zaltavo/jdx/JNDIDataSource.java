package com.zaltavo.jdx;

import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * Opens database connections from a DataSource looked up by name in JNDI.
 */
public class JNDIDataSource {

	public static Connection getConnection(String dataSourceName) throws SQLException {
		try {
			DataSource ds = (DataSource) new InitialContext().lookup(dataSourceName);
			return ds.getConnection();
		} catch (NamingException ex) {
			throw new SQLException("JNDI lookup of the data source " + dataSourceName + " failed: " + ex.getMessage());
		}
	}
}
