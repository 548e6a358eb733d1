/*
 * Reads typed values from JDOM attributes and child text, and writes values back as text. Parsing
 * goes through toBigDecimal, toBoolean and toTimestamp. Blank text gives null, or false for
 * booleans, and a bad number or date throws IllegalArgumentException naming the field. toText
 * writes numbers without trailing zeros and drops the time of a date that falls at midnight.
 */
package com.meldaria.util;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jdom.Element;

/**
 * Stand-in for the platform's XML utilities (not part of the module): only the members the
 * module calls. Dates are dd/MM/yyyy (optionally HH:mm:ss), booleans true/false (S/N accepted),
 * numbers plain; a required value that is missing fails with a message naming it.
 */
public final class XMLUtils {

	private XMLUtils() {
	}

	/** Shapes the rows that buildXMLFromResultSet writes. */
	public interface RowBuilder {
		Object formatColumn(Object value, String column);

		void addCalculatedColumns(Element parent, ResultSet rs) throws Exception;

		boolean acceptColumn(String columnName);
	}

	/** One rowName element a row, with an attribute per accepted column. */
	public static Element buildXMLFromResultSet(String rootName, String rowName, ResultSet rs, RowBuilder builder) throws Exception {
		Element root = new Element(rootName);
		while (rs.next()) {
			Element row = new Element(rowName);
			Map<String, Object> values = new LinkedHashMap<String, Object>();
			JdbcUtils.fillMapFromResultSet(values, rs);
			for (Map.Entry<String, Object> value : values.entrySet()) {
				// Null columns are skipped, so an absent attribute on a row means the column was
				// null.
				if (builder.acceptColumn(value.getKey()) && value.getValue() != null) {
					row.setAttribute(value.getKey(), toText(builder.formatColumn(value.getValue(), value.getKey())));
				}
			}
			builder.addCalculatedColumns(row, rs);
			root.addContent(row);
		}
		return root;
	}

	/** The text form of a value in the service XML. */
	public static String toText(Object value) {
		if (value == null) {
			return null;
		}
		if (value instanceof BigDecimal) {
			return ((BigDecimal) value).stripTrailingZeros().toPlainString();
		}
		if (value instanceof java.util.Date) {
			Timestamp time = new Timestamp(((java.util.Date) value).getTime());
			boolean midnight = time.equals(TimeUtils.clearTime(time));
			return new SimpleDateFormat(midnight ? "dd/MM/yyyy" : "dd/MM/yyyy HH:mm:ss").format(time);
		}
		return value.toString();
	}

	public static void addContentElement(Element parent, String name, Object value) {
		Element child = new Element(name);
		String text = toText(value);
		if (text != null) {
			child.setText(text);
		}
		parent.addContent(child);
	}

	/** Adds the named column of the current row as a child element. */
	public static void addContentElement(Element parent, String column, ResultSet rs) throws Exception {
		addContentElement(parent, column, JdbcUtils.getTypedFieldFromResultSet(column, Object.class, rs));
	}

	/** Sets the attribute when the value is not null. */
	public static void addAttributeElement(Element element, String name, Object value) {
		if (value != null) {
			element.setAttribute(name, toText(value));
		}
	}

	public static void setAttibuteValue(Element element, String name, String value) {
		element.setAttribute(name, value);
	}

	public static Element getChild(Element parent, String name) {
		return parent == null ? null : parent.getChild(name);
	}

	public static Element getRequiredChild(Element parent, String name) {
		Element child = getChild(parent, name);
		if (child == null) {
			throw new IllegalArgumentException("Elemento obrigatório não informado: " + name);
		}
		return child;
	}

	public static String getAttributeAsString(Element element, String name) {
		return element == null ? null : element.getAttributeValue(name);
	}

	public static BigDecimal getAttributeAsBigDecimal(Element element, String name) {
		return toBigDecimal(getAttributeAsString(element, name), name);
	}

	public static boolean getAttributeAsBoolean(Element element, String name) {
		return toBoolean(getAttributeAsString(element, name));
	}

	public static Timestamp getAttributeAsTimestamp(Element element, String name) {
		return toTimestamp(getAttributeAsString(element, name), name);
	}

	public static String getRequiredAttributeAsString(Element element, String name) {
		String value = getAttributeAsString(element, name);
		if (StringUtils.isEmpty(value)) {
			throw new IllegalArgumentException("Atributo obrigatório não informado: " + name);
		}
		return value;
	}

	public static BigDecimal getRequiredAttributeAsBigDecimal(Element element, String name) {
		return toBigDecimal(getRequiredAttributeAsString(element, name), name);
	}

	public static Timestamp getRequiredAttributeAsTimestamp(Element element, String name) {
		return toTimestamp(getRequiredAttributeAsString(element, name), name);
	}

	public static <E extends Enum<E>> E getRequiredAttributeAsEnum(Element element, String name, Class<E> type) {
		return Enum.valueOf(type, getRequiredAttributeAsString(element, name).trim());
	}

	public static <E extends Enum<E>> E getContentAsEnum(Element element, Class<E> type) {
		String text = element == null ? null : StringUtils.getEmptyAsNull(element.getTextTrim());
		return text == null ? null : Enum.valueOf(type, text);
	}

	public static <E extends Enum<E>> E getContentChildAsEnum(Element parent, String name, Class<E> type) {
		return getContentAsEnum(getChild(parent, name), type);
	}

	public static boolean getContentChildAsBoolean(Element parent, String name) {
		return toBoolean(getContentChild(parent, name));
	}

	public static Timestamp getContentChildAsTimeStamp(Element parent, String name) {
		return toTimestamp(getContentChild(parent, name), name);
	}

	public static String getRequiredContentChildAsString(Element parent, String name) {
		getRequiredChild(parent, name);
		return getContentChild(parent, name);
	}

	public static BigDecimal getRequiredContentChildAsBigDecimal(Element parent, String name) {
		return getRequiredContentAsBigDecimal(getRequiredChild(parent, name));
	}

	public static Timestamp getRequiredContentChildAsTimeStamp(Element parent, String name) {
		String text = StringUtils.getEmptyAsNull(getRequiredContentChildAsString(parent, name));
		if (text == null) {
			throw new IllegalArgumentException("Valor obrigatório não informado: " + name);
		}
		return toTimestamp(text, name);
	}

	public static BigDecimal getRequiredContentAsBigDecimal(Element element) {
		String text = StringUtils.getEmptyAsNull(element.getTextTrim());
		if (text == null) {
			throw new IllegalArgumentException("Valor obrigatório não informado: " + element.getName());
		}
		return toBigDecimal(text, element.getName());
	}

	private static String getContentChild(Element parent, String name) {
		Element child = getChild(parent, name);
		return child == null ? null : child.getText();
	}

	private static BigDecimal toBigDecimal(String text, String name) {
		if (StringUtils.isEmpty(text)) {
			return null;
		}
		try {
			return new BigDecimal(text.trim());
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Número inválido em " + name + ": " + text);
		}
	}

	private static boolean toBoolean(String text) {
		return text != null && ("true".equalsIgnoreCase(text.trim()) || "S".equalsIgnoreCase(text.trim()));
	}

	private static Timestamp toTimestamp(String text, String name) {
		if (StringUtils.isEmpty(text)) {
			return null;
		}
		String value = text.trim();
		// The pattern is chosen by length and parsing is strict, so text longer than ten
		// characters must carry hours, minutes and seconds.
		SimpleDateFormat format = new SimpleDateFormat(value.length() > 10 ? "dd/MM/yyyy HH:mm:ss" : "dd/MM/yyyy");
		format.setLenient(false);
		try {
			return new Timestamp(format.parse(value).getTime());
		} catch (ParseException e) {
			throw new IllegalArgumentException("Data inválida em " + name + ": " + text);
		}
	}
}
