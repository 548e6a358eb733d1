package br.com.meldaria.jape.vo;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPrimaryKey;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the platform's dynamic value object (not part of the module): a map column ->
 * value typed by the column (BigDecimal, Timestamp, String). A property "Entity.COLUMN" reads the
 * related entity found by its key columns taken from this value object.
 */
public class DynamicVO implements EntityVO {

	private final EntityDAO dao;
	private final EntityFacade facade;
	private final Map<String, Object> properties = new LinkedHashMap<String, Object>();

	public DynamicVO(EntityDAO dao, EntityFacade facade) {
		this.dao = dao;
		this.facade = facade;
	}

	/** The properties set so far, in the order they were set. */
	public Map<String, Object> getProperties() {
		return properties;
	}

	public void setProperty(String name, Object value) {
		properties.put(name, value);
	}

	public Object getProperty(String name) {
		int dot = name.indexOf('.');
		if (dot < 0) {
			return properties.get(name);
		}
		String entity = name.substring(0, dot);
		try {
			EntityDAO related = facade.getDAOInstance(entity);
			Object[] key = new Object[related.getKeyColumns().size()];
			for (int i = 0; i < key.length; i++) {
				key[i] = properties.get(related.getKeyColumns().get(i));
			}
			return ((DynamicVO) facade.findEntityByPrimaryKeyAsVO(entity, key)).getProperty(name.substring(dot + 1));
		} catch (Exception e) {
			throw new IllegalStateException("Não foi possível ler " + name + ": " + e.getMessage(), e);
		}
	}

	public BigDecimal asBigDecimal(String name) {
		Object value = getProperty(name);
		if (value == null || value instanceof BigDecimal) {
			return (BigDecimal) value;
		}
		return new BigDecimal(value.toString().trim());
	}

	public BigDecimal asBigDecimalOrZero(String name) {
		BigDecimal value = asBigDecimal(name);
		return value == null ? BigDecimal.ZERO : value;
	}

	public int asInt(String name) {
		return asBigDecimalOrZero(name).intValue();
	}

	public double asDouble(String name) {
		return asBigDecimalOrZero(name).doubleValue();
	}

	public String asString(String name) {
		Object value = getProperty(name);
		if (value instanceof BigDecimal) {
			return ((BigDecimal) value).toPlainString();
		}
		return value == null ? null : value.toString();
	}

	public Timestamp asTimestamp(String name) {
		Object value = getProperty(name);
		return value == null ? null : new Timestamp(((java.util.Date) value).getTime());
	}

	public DynamicVO buildClone() {
		DynamicVO clone = new DynamicVO(dao, facade);
		clone.properties.putAll(properties);
		return clone;
	}

	/** The key values of this value object, in the order of the table's key columns. */
	public EntityPrimaryKey getPrimaryKey() {
		Object[] values = new Object[dao.getKeyColumns().size()];
		for (int i = 0; i < values.length; i++) {
			values[i] = properties.get(dao.getKeyColumns().get(i));
		}
		return new EntityPrimaryKey(values);
	}

	public void setPrimaryKey(EntityPrimaryKey key) {
		for (int i = 0; i < key.getValues().length; i++) {
			properties.put(dao.getKeyColumns().get(i), key.getValues()[i]);
		}
	}
}
