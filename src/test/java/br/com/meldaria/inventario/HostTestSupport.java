package br.com.meldaria.inventario;

import br.com.meldaria.inventario.example.Host;

import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.BeforeEach;

/**
 * Drives the services through the example's entry point against the test database
 * (inventario.db.url): before each test the schema script has built the tables once, every row
 * is removed, the system parameters are back at their defaults and the class's rows are loaded.
 */
public abstract class HostTestSupport {

	/**
	 * Static, so the drop and rebuild run once per test JVM for all subclasses; later tests only
	 * empty the tables and reload.
	 */
	private static boolean schemaCreated;

	/** The rows the test class works on, as INSERT statements. */
	protected abstract String[] rows();

	@BeforeEach
	void loadRows() throws Exception {
		List<String> script = script();
		try (Connection connection = connect(); Statement statement = connection.createStatement()) {
			if (!schemaCreated) {
				// Names are collected first and dropped after the ResultSet closes, since
				// executing on the same Statement would close the open ResultSet.
				List<String> objects = new ArrayList<String>();
				// Every table and view left by an earlier run is dropped, so the script's CREATE
				// statements do not meet objects that already exist.
				try (ResultSet rs = statement.executeQuery("SELECT TABLE_NAME, TABLE_TYPE FROM information_schema.TABLES WHERE TABLE_SCHEMA = DATABASE()")) {
					while (rs.next()) {
						objects.add(("VIEW".equals(rs.getString(2)) ? "DROP VIEW " : "DROP TABLE ") + rs.getString(1));
					}
				}
				for (String sql : objects) {
					statement.execute(sql);
				}
				for (String sql : script) {
					statement.execute(sql);
				}
				schemaCreated = true;
			}
			// Only base tables, since DELETE cannot run against a view.
			try (ResultSet rs = statement.executeQuery("SELECT TABLE_NAME FROM information_schema.TABLES WHERE TABLE_SCHEMA = DATABASE() AND TABLE_TYPE = 'BASE TABLE'")) {
				List<String> tables = new ArrayList<String>();
				while (rs.next()) {
					tables.add(rs.getString(1));
				}
				for (String table : tables) {
					statement.execute("DELETE FROM " + table);
				}
			}
			// Rerunning the script's INSERTs after the delete puts back the default rows, so a
			// test that changed a system parameter does not affect the next one.
			for (String sql : script) {
				if (sql.startsWith("INSERT")) {
					statement.execute(sql);
				}
			}
			// The class's rows go in last, on top of the defaults.
			for (String sql : rows()) {
				statement.execute(sql);
			}
		}
	}

	private static List<String> script() throws Exception {
		try (InputStream in = HostTestSupport.class.getResourceAsStream("/db/inventario.sql")) {
			List<String> statements = new ArrayList<String>();
			StringBuilder text = new StringBuilder();
			for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
				// Only whole comment lines are dropped; a "--" after code on the same line stays
				// in the statement.
				if (!line.trim().startsWith("--")) {
					text.append(line).append('\n');
				}
			}
			// A statement ends only at a ';' that ends its line, so a ';' inside a line does not
			// split it. The \s* also absorbs a '\r' from CRLF files.
			for (String sql : text.toString().split(";\\s*\n")) {
				if (!sql.isBlank()) {
					statements.add(sql.trim());
				}
			}
			return statements;
		}
	}

	protected static Connection connect() throws Exception {
		return DriverManager.getConnection(System.getProperty("inventario.db.url"), "inventario", "inventario");
	}

	/** Runs SQL on its own connection (committed). */
	protected static void sql(String... statements) throws Exception {
		try (Connection connection = connect(); Statement statement = connection.createStatement()) {
			for (String sql : statements) {
				statement.execute(sql);
			}
		}
	}

	/** Every row the query gives as text, its columns '|'-joined, numbers without trailing zeros. */
	protected static List<String> query(String sql) throws Exception {
		List<String> values = new ArrayList<String>();
		try (Connection connection = connect(); Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(sql)) {
			int columns = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				StringBuilder row = new StringBuilder();
				for (int i = 1; i <= columns; i++) {
					Object value = rs.getObject(i);
					// Decimals lose trailing zeros, so 24.00 gives "24". A NULL column reads as
					// the text "null", as in the expected DTVAL values.
					row.append(i > 1 ? "|" : "").append(value instanceof BigDecimal ? ((BigDecimal) value).stripTrailingZeros().toPlainString() : rs.getString(i));
				}
				values.add(row.toString());
			}
		}
		return values;
	}

	/** Calls Service.method with the request body given as XML, and an uploaded file's text when given. */
	protected static Element call(String serviceMethod, String requestXml, String... upload) throws Exception {
		// Temporary files are removed only when the JVM exits.
		File request = File.createTempFile("requisicao", ".xml");
		request.deleteOnExit();
		Files.write(request.toPath(), requestXml.getBytes(StandardCharsets.UTF_8));
		String[] args = { serviceMethod, request.getPath() };
		// Only the first upload text is used; any further ones are ignored.
		if (upload.length > 0) {
			File file = File.createTempFile("coletor", ".txt");
			file.deleteOnExit();
			Files.write(file.toPath(), upload[0].getBytes(StandardCharsets.UTF_8));
			args = new String[] { serviceMethod, request.getPath(), file.getPath() };
		}
		return new SAXBuilder().build(new StringReader(Host.run(args))).getRootElement();
	}
}
