package br.com.meldaria.jape.dao;

import br.com.meldaria.jape.PersistenceException;

import com.meldaria.util.XMLUtils;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Element;

/**
 * Stand-in for the platform's entity DAO (not part of the module): an entity's table, its columns
 * and key as the database's metadata gives them, and the compiling of entity expressions into SQL.
 */
public class EntityDAO {

	private static final Map<String, String> TABLES = new HashMap<String, String>();
	private static final Map<String, EntityDAO> CACHE = new ConcurrentHashMap<String, EntityDAO>();
	private static final Pattern REFERENCE = Pattern.compile("\\b(this|[A-Z][A-Za-z]*[a-z][A-Za-z]*)\\.");

	static {
		TABLES.put("ContagemEstoque", "TGFCTE");
		TABLES.put("ContagemEstoqueSerie", "TGFCTS");
		TABLES.put("ContagemPagina", "TGFCTP");
		TABLES.put("Estoque", "TGFEST");
		TABLES.put("VolumeAlternativo", "TGFVOA");
		TABLES.put("Produto", "TGFPRO");
		TABLES.put("CodigoBarras", "TGFBAR");
		TABLES.put("Empresa", "TSIEMP");
		TABLES.put("LocalFinanceiro", "TGFLOC");
		TABLES.put("GrupoProduto", "TGFGRU");
		TABLES.put("CabecalhoNota", "TGFCAB");
		TABLES.put("ItemNota", "TGFITE");
		TABLES.put("TipoOperacao", "TGFTOP");
		TABLES.put("EntradaSaidaEstoque", "TGFESE");
		TABLES.put("Serie", "TGFSER");
		TABLES.put("ViewSerie", "VGFSER");
	}

	private final String entityName;
	private final String tableName;
	private final Map<String, Integer> columnTypes = new HashMap<String, Integer>();
	private final List<String> keyColumns = new ArrayList<String>();

	private EntityDAO(String entityName, Connection connection) throws SQLException {
		this.entityName = entityName;
		this.tableName = TABLES.get(entityName);
		if (tableName == null) {
			throw new IllegalArgumentException("Entidade desconhecida: " + entityName);
		}
		DatabaseMetaData meta = connection.getMetaData();
		try (ResultSet rs = meta.getColumns(connection.getCatalog(), null, tableName, "%")) {
			while (rs.next()) {
				columnTypes.put(rs.getString("COLUMN_NAME").toUpperCase(), rs.getInt("DATA_TYPE"));
			}
		}
		Map<Integer, String> keys = new TreeMap<Integer, String>();
		try (ResultSet rs = meta.getPrimaryKeys(connection.getCatalog(), null, tableName)) {
			while (rs.next()) {
				keys.put(rs.getInt("KEY_SEQ"), rs.getString("COLUMN_NAME").toUpperCase());
			}
		}
		keyColumns.addAll(keys.values());
	}

	/** The DAO of an entity, its metadata read once from the connection's database. */
	public static EntityDAO getInstance(String entityName, Connection connection) throws PersistenceException {
		EntityDAO dao = CACHE.get(entityName);
		if (dao == null) {
			try {
				dao = new EntityDAO(entityName, connection);
			} catch (SQLException e) {
				throw new PersistenceException(e.getMessage(), e);
			}
			CACHE.put(entityName, dao);
		}
		return dao;
	}

	public String getEntityName() {
		return entityName;
	}

	public String getTableName() {
		return tableName;
	}

	public List<String> getKeyColumns() {
		return keyColumns;
	}

	public boolean hasColumn(String column) {
		return columnTypes.containsKey(column);
	}

	/** The attribute of a record element for a column, typed as the column is. */
	public Object getAttributeValue(Element record, String column) {
		switch (columnTypes.get(column)) {
		case Types.DECIMAL:
		case Types.NUMERIC:
		case Types.INTEGER:
		case Types.BIGINT:
		case Types.DOUBLE:
			return XMLUtils.getAttributeAsBigDecimal(record, column);
		case Types.DATE:
		case Types.TIMESTAMP:
			return XMLUtils.getAttributeAsTimestamp(record, column);
		default:
			return XMLUtils.getAttributeAsString(record, column);
		}
	}

	/** The key of a record element, one attribute per key column. */
	public EntityPrimaryKey getPrimaryKeyFromXMLElement(Element record) {
		Object[] values = new Object[keyColumns.size()];
		for (int i = 0; i < values.length; i++) {
			values[i] = getAttributeValue(record, keyColumns.get(i));
		}
		return new EntityPrimaryKey(values);
	}

	/**
	 * Compiles an entity expression: this. becomes the table name, Entity. the alias the map gives
	 * it, else that entity's table name, which then joins getFrom(); the params keep their order.
	 */
	public CompiledCriteria buildCompiledCriteria(String expression, Map<String, String> aliases, Object[] params) {
		StringBuffer where = new StringBuffer();
		StringBuilder from = new StringBuilder();
		Matcher matcher = REFERENCE.matcher(expression == null ? "" : expression);
		while (matcher.find()) {
			String name = matcher.group(1);
			String replacement = matcher.group();
			if ("this".equals(name)) {
				replacement = tableName + ".";
			} else if (aliases != null && aliases.containsKey(name)) {
				replacement = aliases.get(name) + ".";
			} else if (name.equals(entityName)) {
				replacement = tableName + ".";
			} else if (TABLES.containsKey(name)) {
				String table = TABLES.get(name);
				if (from.indexOf(", " + table + " ") < 0) {
					from.append(", ").append(table).append(' ');
				}
				replacement = table + ".";
			}
			matcher.appendReplacement(where, Matcher.quoteReplacement(replacement));
		}
		matcher.appendTail(where);
		Collection<Object> values = params == null ? new ArrayList<Object>() : new ArrayList<Object>(Arrays.asList(params));
		return new CompiledCriteria(from.toString(), where.toString(), values);
	}

	/** A compiled expression: extra FROM tables, the WHERE text and its parameters. */
	public static class CompiledCriteria {
		private final String from;
		private String where;
		private final Collection<Object> params;

		CompiledCriteria(String from, String where, Collection<Object> params) {
			this.from = from;
			this.where = where;
			this.params = params;
		}

		public String getFrom() {
			return from;
		}

		public String getWhere() {
			return where;
		}

		public void setWhere(String where) {
			this.where = where;
		}

		public Collection<Object> getParams() {
			return params;
		}
	}
}
