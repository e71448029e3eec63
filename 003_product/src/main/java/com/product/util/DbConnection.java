/*
 * Opens JDBC connections through DriverManager after loading the named driver class. It also
 * closes result sets, statements and connections, and absorbs any failure while closing.
 */
package com.product.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbConnection {

	private static final Logger logger = LoggerFactory.getLogger(DbConnection.class);

	public static Connection getConn(String url, String user, String password, String driverClassName) throws Exception {
		// Loading the class lets older drivers register with DriverManager; an unknown name throws
		// ClassNotFoundException.
		Class.forName(driverClassName);
		return DriverManager.getConnection(url, user, password);
	}

	public static void closeRs(ResultSet rs) {
		close(rs);
	}

	public static void closeStat(Statement stat) {
		close(stat);
	}

	public static void closeConn(Connection conn) {
		close(conn);
	}

	/**
	 * A null argument is ignored and a failing close is only logged as a warning, so a caller can
	 * close several resources in a row without one failure skipping the rest.
	 */
	private static void close(AutoCloseable closeable) {
		if (closeable == null) {
			return;
		}
		try {
			closeable.close();
		} catch (Exception e) {
			logger.warn("close error:{}", e.getMessage());
		}
	}
}
