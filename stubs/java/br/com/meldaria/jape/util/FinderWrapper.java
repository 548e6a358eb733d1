package br.com.meldaria.jape.util;

/**
 * Stand-in for the platform's dynamic finder (not part of the module): an entity, a where-clause
 * written with this.COLUMN and ? markers, its arguments and an order.
 */
public class FinderWrapper {

	private final String entityName;
	private final String where;
	private Object[] values;
	private String orderBy;

	public FinderWrapper(String entityName, String where) {
		this(entityName, where, new Object[0]);
	}

	public FinderWrapper(String entityName, String where, Object[] values) {
		this.entityName = entityName;
		this.where = where;
		this.values = values;
	}

	public String getEntityName() {
		return entityName;
	}

	public String getWhere() {
		return where;
	}

	public Object[] getValues() {
		return values;
	}

	public void setFinderArguments(Object[] values) {
		this.values = values;
	}

	public String getOrderBy() {
		return orderBy;
	}

	public void setOrderBy(String orderBy) {
		this.orderBy = orderBy;
	}

	/** Finders here have no row limit, so lifting it (-1) changes nothing. */
	public void setMaxResults(int maxResults) {
	}
}
