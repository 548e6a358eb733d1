/*
 * Reads and writes entity rows through SQL built from each entity's EntityDAO, run as NativeSql on
 * the wrapper's connection with the values bound as parameters. A key may be an EntityPrimaryKey,
 * an array in key-column order or a single value; a count that differs from the number of key
 * columns throws IllegalArgumentException. A key lookup or key delete that finds no row throws
 * ObjectNotFoundException. createEntity inserts only the non-null properties that are columns, and
 * finder clauses have "this." replaced by the table name. Each Entity keeps the key it was built
 * with, so setValueObject updates that row. Failures while running a statement come back as
 * PersistenceException.
 */
package br.com.meldaria.jape;

import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;

import com.meldaria.util.JdbcUtils;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.ejb.FinderException;
import javax.ejb.ObjectNotFoundException;

/**
 * Stand-in for the platform's entity facade (not part of the module): entities read and written
 * as rows of their tables over the call's connection.
 */
public class EntityFacade {

	private final JdbcWrapper jdbc;

	public EntityFacade(JdbcWrapper jdbc) {
		this.jdbc = jdbc;
	}

	public JdbcWrapper getJdbcWrapper() {
		return jdbc;
	}

	public EntityDAO getDAOInstance(String entityName) throws PersistenceException {
		return EntityDAO.getInstance(entityName, jdbc.getConnection());
	}

	/** An empty value object of the entity: createEntity leaves what is not set to the database. */
	public EntityVO getDefaultValueObjectInstance(String entityName) throws PersistenceException {
		return new DynamicVO(getDAOInstance(entityName), this);
	}

	/** Inserts the properties that are set (not null). */
	public PersistentLocalEntity createEntity(String entityName, EntityVO valueObject) throws PersistenceException {
		EntityDAO dao = getDAOInstance(entityName);
		DynamicVO vo = (DynamicVO) valueObject;
		StringBuilder columns = new StringBuilder();
		StringBuilder markers = new StringBuilder();
		List<Object> values = new ArrayList<Object>();
		for (Map.Entry<String, Object> property : vo.getProperties().entrySet()) {
			if (property.getValue() != null && dao.hasColumn(property.getKey())) {
				columns.append(values.isEmpty() ? "" : ", ").append(property.getKey());
				markers.append(values.isEmpty() ? "?" : ", ?");
				values.add(property.getValue());
			}
		}
		update("INSERT INTO " + dao.getTableName() + " (" + columns + ") VALUES (" + markers + ")", values);
		return new Entity(entityName, vo);
	}

	/** Updates every column property of the value object on the row with the given key. */
	private void update(String entityName, Object[] key, DynamicVO vo) throws PersistenceException {
		EntityDAO dao = getDAOInstance(entityName);
		StringBuilder set = new StringBuilder();
		List<Object> values = new ArrayList<Object>();
		for (Map.Entry<String, Object> property : vo.getProperties().entrySet()) {
			if (dao.hasColumn(property.getKey())) {
				set.append(values.isEmpty() ? "" : ", ").append(property.getKey()).append(" = ?");
				values.add(property.getValue());
			}
		}
		values.addAll(keyValues(dao, key));
		update("UPDATE " + dao.getTableName() + " SET " + set + " WHERE " + keyWhere(dao), values);
	}

	public PersistentLocalEntity findEntityByPrimaryKey(String entityName, Object key) throws FinderException, PersistenceException {
		return new Entity(entityName, (DynamicVO) findEntityByPrimaryKeyAsVO(entityName, key));
	}

	/** key: an EntityPrimaryKey, the key values in key order, or the single value of a one-column key. */
	public EntityVO findEntityByPrimaryKeyAsVO(String entityName, Object key) throws FinderException, PersistenceException {
		EntityDAO dao = getDAOInstance(entityName);
		List<DynamicVO> found = query(dao, "SELECT * FROM " + dao.getTableName() + " WHERE " + keyWhere(dao), keyValues(dao, key));
		if (found.isEmpty()) {
			throw new ObjectNotFoundException("Registro não encontrado: " + entityName + " " + keyValues(dao, key));
		}
		return found.get(0);
	}

	public void removeEntity(String entityName, Object key) throws FinderException, PersistenceException {
		EntityDAO dao = getDAOInstance(entityName);
		if (update("DELETE FROM " + dao.getTableName() + " WHERE " + keyWhere(dao), keyValues(dao, key)) == 0) {
			throw new ObjectNotFoundException("Registro não encontrado: " + entityName + " " + keyValues(dao, key));
		}
	}

	/** The entities the finder matches (raw, as the platform gives them). */
	@SuppressWarnings("rawtypes")
	public Collection findByDynamicFinder(FinderWrapper finder) throws PersistenceException {
		Collection<PersistentLocalEntity> entities = new ArrayList<PersistentLocalEntity>();
		for (DynamicVO vo : find(finder)) {
			entities.add(new Entity(finder.getEntityName(), vo));
		}
		return entities;
	}

	/** The value objects the finder matches (raw, as the platform gives them). */
	@SuppressWarnings("rawtypes")
	public Collection findByDynamicFinderAsVO(FinderWrapper finder) throws PersistenceException {
		return find(finder);
	}

	private List<DynamicVO> find(FinderWrapper finder) throws PersistenceException {
		EntityDAO dao = getDAOInstance(finder.getEntityName());
		String sql = "SELECT * FROM " + dao.getTableName() + " WHERE " + onTable(dao, finder.getWhere());
		if (finder.getOrderBy() != null) {
			sql += " ORDER BY " + onTable(dao, finder.getOrderBy());
		}
		return query(dao, sql, Arrays.asList(finder.getValues()));
	}

	/** Deletes the rows the finder matches and returns how many. */
	public int removeByCriteria(FinderWrapper finder) throws PersistenceException {
		EntityDAO dao = getDAOInstance(finder.getEntityName());
		return update("DELETE FROM " + dao.getTableName() + " WHERE " + onTable(dao, finder.getWhere()), Arrays.asList(finder.getValues()));
	}

	private static String onTable(EntityDAO dao, String expression) {
		return expression.replace("this.", dao.getTableName() + ".");
	}

	private static String keyWhere(EntityDAO dao) {
		StringBuilder where = new StringBuilder();
		for (String column : dao.getKeyColumns()) {
			where.append(where.length() == 0 ? "" : " AND ").append(column).append(" = ?");
		}
		return where.toString();
	}

	private static List<Object> keyValues(EntityDAO dao, Object key) {
		Object[] values = key instanceof EntityPrimaryKey ? ((EntityPrimaryKey) key).getValues()
				: key instanceof Object[] ? (Object[]) key : new Object[] { key };
		if (values.length != dao.getKeyColumns().size()) {
			throw new IllegalArgumentException("Chave de " + dao.getEntityName() + " tem " + dao.getKeyColumns().size() + " colunas, não " + values.length);
		}
		return Arrays.asList(values);
	}

	private List<DynamicVO> query(EntityDAO dao, String sql, List<Object> values) throws PersistenceException {
		NativeSql nativeSql = statement(sql, values);
		List<DynamicVO> found = new ArrayList<DynamicVO>();
		try {
			ResultSet rs = nativeSql.executeQuery();
			while (rs.next()) {
				DynamicVO vo = new DynamicVO(dao, this);
				JdbcUtils.fillMapFromResultSet(vo.getProperties(), rs);
				found.add(vo);
			}
			return found;
		} catch (Exception e) {
			throw new PersistenceException(e.getMessage(), e);
		} finally {
			NativeSql.releaseResources(nativeSql);
		}
	}

	private int update(String sql, List<Object> values) throws PersistenceException {
		NativeSql nativeSql = statement(sql, values);
		try {
			return nativeSql.executeUpdate();
		} catch (Exception e) {
			throw new PersistenceException(e.getMessage(), e);
		} finally {
			NativeSql.releaseResources(nativeSql);
		}
	}

	private NativeSql statement(String sql, List<Object> values) {
		NativeSql nativeSql = new NativeSql(jdbc);
		nativeSql.appendSql(sql);
		for (Object value : values) {
			nativeSql.addParameter(value);
		}
		return nativeSql;
	}

	/** An entity read or created here: updates go to the row by the key it had then. */
	private final class Entity implements PersistentLocalEntity {

		private final String entityName;
		private final Object[] key;
		private DynamicVO valueObject;

		Entity(String entityName, DynamicVO valueObject) {
			this.entityName = entityName;
			this.key = valueObject.getPrimaryKey().getValues();
			this.valueObject = valueObject;
		}

		public EntityVO getValueObject() {
			return valueObject;
		}

		public void setValueObject(EntityVO valueObject) throws PersistenceException {
			update(entityName, key, (DynamicVO) valueObject);
			this.valueObject = (DynamicVO) valueObject;
		}
	}
}
