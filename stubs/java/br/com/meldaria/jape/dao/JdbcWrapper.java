package br.com.meldaria.jape.dao;

import java.sql.Connection;

/**
 * Stand-in for the platform's JDBC session (not part of the module): it wraps the call's
 * connection, which the host opens, commits or rolls back and closes; opening and closing a
 * session therefore leave that connection alone.
 */
public class JdbcWrapper {

	private final Connection connection;

	public JdbcWrapper(Connection connection) {
		this.connection = connection;
	}

	public Connection getConnection() {
		return connection;
	}

	public void openSession() {
	}

	public static void closeSession(JdbcWrapper jdbc) {
	}

	/** 0: the Oracle dialect, which MariaDB in sql_mode=ORACLE answers to. */
	public int getDialect() {
		return 0;
	}
}
