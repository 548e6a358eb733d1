package br.com.meldaria.jape.vo;

import br.com.meldaria.jape.dao.EntityDAO;

import org.jdom.Attribute;
import org.jdom.Element;

/**
 * Stand-in for the platform's value object manager (not part of the module): fills value objects
 * from record elements (one attribute per column) and copies them.
 */
public class ValueObjectManager {

	private static final ValueObjectManager SINGLETON = new ValueObjectManager();

	public static ValueObjectManager getSingleton() {
		return SINGLETON;
	}

	/**
	 * Sets each attribute of the record that names a column of the entity, typed as the column.
	 * Every call passes false for the last flag, which this stand-in does not read.
	 */
	public void updateValueObject(DynamicVO vo, Element record, EntityDAO dao, boolean flag) {
		for (Object child : record.getAttributes()) {
			String column = ((Attribute) child).getName();
			if (dao.hasColumn(column)) {
				vo.setProperty(column, dao.getAttributeValue(record, column));
			}
		}
	}

	public void copyValueObject(DynamicVO from, DynamicVO to) {
		to.getProperties().putAll(from.getProperties());
	}
}
