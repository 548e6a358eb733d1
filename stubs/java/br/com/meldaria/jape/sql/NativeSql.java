package br.com.meldaria.jape.sql;

import br.com.meldaria.jape.dao.JdbcWrapper;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the platform's native SQL (not part of the module). :NAME and ? markers are bound
 * in the order they stand in the text, string literals and comments skipped: a ? takes the next
 * value given to addParameter, a :NAME the value set under that name. nullValue( becomes NVL(.
 */
public class NativeSql {

	private static final Pattern NULL_VALUE = Pattern.compile("(?i)\\bnullvalue\\s*\\(");

	private final JdbcWrapper jdbc;
	private final StringBuffer sqlBuf = new StringBuffer();
	private final Map<String, Object> namedParameters = new HashMap<String, Object>();
	private final List<Object> parameters = new ArrayList<Object>();
	private boolean reuseStatements;
	private PreparedStatement statement;
	private String statementSql;

	public NativeSql(JdbcWrapper jdbc) {
		this.jdbc = jdbc;
	}

	public NativeSql(JdbcWrapper jdbc, Class<?> base, String resource) throws Exception {
		this(jdbc);
		loadSql(base, resource);
	}

	/** Replaces the text with the resource that lives beside the class. */
	public void loadSql(Class<?> base, String resource) throws Exception {
		try (InputStream in = base.getResourceAsStream(resource)) {
			if (in == null) {
				throw new IllegalStateException("SQL não encontrado: " + resource + " (" + base.getName() + ")");
			}
			sqlBuf.setLength(0);
			sqlBuf.append(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	public NativeSql appendSql(String text) {
		sqlBuf.append(text);
		return this;
	}

	public StringBuffer getSqlBuf() {
		return sqlBuf;
	}

	public void setNamedParameter(String name, Object value) {
		namedParameters.put(name, value);
	}

	/** Appends a positional value; a Collection appends each of its elements. */
	public void addParameter(Object value) {
		if (value instanceof Collection) {
			parameters.addAll((Collection<?>) value);
		} else {
			parameters.add(value);
		}
	}

	/** Keeps the prepared statement for the next execution of the same text. */
	public void setReuseStatements(boolean reuseStatements) {
		this.reuseStatements = reuseStatements;
	}

	/** Turns every block /*tag ... *&#47; into its content. */
	public void removeSQLComment(String tag) {
		int start;
		while ((start = sqlBuf.indexOf("/*" + tag)) >= 0) {
			int end = sqlBuf.indexOf("*/", start);
			sqlBuf.replace(start, end + 2, sqlBuf.substring(start + 2 + tag.length(), end));
		}
	}

	/** Replaces every /*tag*&#47; with text. */
	public void replaceSQLComment(String tag, String text) {
		String comment = "/*" + tag + "*/";
		int start;
		while ((start = sqlBuf.indexOf(comment)) >= 0) {
			sqlBuf.replace(start, start + comment.length(), text);
		}
	}

	public ResultSet executeQuery() throws SQLException {
		return prepare().executeQuery();
	}

	public int executeUpdate() throws SQLException {
		return prepare().executeUpdate();
	}

	public static void releaseResources(NativeSql sql) {
		if (sql != null && sql.statement != null) {
			try {
				sql.statement.close();
			} catch (SQLException ignored) {
			}
			sql.statement = null;
		}
	}

	private PreparedStatement prepare() throws SQLException {
		List<Object> values = new ArrayList<Object>();
		String sql = translate(values);
		if (!reuseStatements || !sql.equals(statementSql)) {
			releaseResources(this);
			statement = jdbc.getConnection().prepareStatement(sql);
			statementSql = sql;
		}
		for (int i = 0; i < values.size(); i++) {
			Object value = values.get(i);
			if (value == null) {
				statement.setNull(i + 1, Types.VARCHAR);
			} else if (value instanceof java.util.Date && !(value instanceof Timestamp)) {
				statement.setTimestamp(i + 1, new Timestamp(((java.util.Date) value).getTime()));
			} else {
				statement.setObject(i + 1, value);
			}
		}
		return statement;
	}

	/** The JDBC text: markers made ?, comments dropped, nullValue( made NVL(; values in order. */
	private String translate(List<Object> values) throws SQLException {
		String text = sqlBuf.toString();
		StringBuilder out = new StringBuilder();
		StringBuilder code = new StringBuilder();
		int next = 0;
		int i = 0;
		while (i < text.length()) {
			char c = text.charAt(i);
			if (c == '\'') {
				int end = i + 1;
				while (end < text.length() && (text.charAt(end) != '\'' || (end + 1 < text.length() && text.charAt(end + 1) == '\''))) {
					end += text.charAt(end) == '\'' ? 2 : 1;
				}
				flush(out, code);
				out.append(text, i, Math.min(end + 1, text.length()));
				i = end + 1;
			} else if (text.startsWith("/*", i)) {
				int end = text.indexOf("*/", i + 2);
				i = end < 0 ? text.length() : end + 2;
				code.append(' ');
			} else if (text.startsWith("--", i)) {
				int end = text.indexOf('\n', i);
				i = end < 0 ? text.length() : end;
			} else if (c == '?') {
				if (next >= parameters.size()) {
					throw new SQLException("Faltam valores para os marcadores ? de: " + text);
				}
				values.add(parameters.get(next++));
				code.append('?');
				i++;
			} else if (c == ':' && i + 1 < text.length() && Character.isJavaIdentifierStart(text.charAt(i + 1))
					&& (i == 0 || text.charAt(i - 1) != ':')) {
				int end = i + 1;
				while (end < text.length() && Character.isJavaIdentifierPart(text.charAt(end))) {
					end++;
				}
				String name = text.substring(i + 1, end);
				if (!namedParameters.containsKey(name)) {
					throw new SQLException("Parâmetro não informado: " + name);
				}
				values.add(namedParameters.get(name));
				code.append('?');
				i = end;
			} else {
				code.append(c);
				i++;
			}
		}
		flush(out, code);
		return out.toString();
	}

	private static void flush(StringBuilder out, StringBuilder code) {
		out.append(NULL_VALUE.matcher(code).replaceAll(Matcher.quoteReplacement("NVL(")));
		code.setLength(0);
	}
}
