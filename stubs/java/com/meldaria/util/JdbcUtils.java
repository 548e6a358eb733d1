package com.meldaria.util;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Map;

/**
 * Stand-in for the platform's JDBC utilities (not part of the module): only the members the
 * module calls. Column values are typed as the platform types them: numbers as BigDecimal, dates
 * as Timestamp, the rest as String.
 */
public final class JdbcUtils {

	private JdbcUtils() {
	}

	public static void closeResultSet(ResultSet rs) {
		if (rs != null) {
			try {
				rs.close();
			} catch (SQLException ignored) {
			}
		}
	}

	/** The value of column i, typed by its SQL type. */
	private static Object getTypedValue(ResultSet rs, int i) throws SQLException {
		switch (rs.getMetaData().getColumnType(i)) {
		case Types.DECIMAL:
		case Types.NUMERIC:
		case Types.INTEGER:
		case Types.BIGINT:
		case Types.SMALLINT:
		case Types.TINYINT:
		case Types.DOUBLE:
		case Types.FLOAT:
		case Types.REAL:
			return rs.getBigDecimal(i);
		case Types.DATE:
		case Types.TIMESTAMP:
			return rs.getTimestamp(i);
		default:
			return rs.getString(i);
		}
	}

	/** Puts every column of the current row into row, keyed by its label (upper case). */
	public static void fillMapFromResultSet(Map<String, Object> row, ResultSet rs) throws SQLException {
		ResultSetMetaData meta = rs.getMetaData();
		for (int i = 1; i <= meta.getColumnCount(); i++) {
			row.put(meta.getColumnLabel(i).toUpperCase(), getTypedValue(rs, i));
		}
	}

	/** The named column of the current row, which must be of the class a report field declares. */
	public static Object getTypedFieldFromResultSet(String column, Class<?> valueClass, ResultSet rs) throws SQLException {
		Object value = getTypedValue(rs, rs.findColumn(column));
		if (value == null || valueClass.isInstance(value)) {
			return value;
		}
		throw new SQLException("Coluna " + column + " não é " + valueClass.getName());
	}
}
