package br.com.meldaria.jape.dao;

/**
 * Stand-in for the platform's primary key (not part of the module): the key values in the order
 * of the table's key columns.
 */
public class EntityPrimaryKey {

	private final Object[] values;

	public EntityPrimaryKey(Object[] values) {
		this.values = values;
	}

	public Object[] getValues() {
		return values;
	}
}
