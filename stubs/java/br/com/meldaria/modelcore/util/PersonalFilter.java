package br.com.meldaria.modelcore.util;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

/**
 * Stand-in for the platform's personal filter (not part of the module): an entity expression with
 * ? markers and its values, read from
 * &lt;personalFilter&gt;&lt;expression/&gt;&lt;parameters&gt;&lt;parameter type value/&gt;*&lt;/parameters&gt;&lt;/personalFilter&gt;;
 * types I, F, T numbers, S text, D, H dates.
 */
public class PersonalFilter {

	public String expression;
	public Object[] params;

	/** Null when there is no element or no expression in it. */
	public static PersonalFilter buildFromXml(Element element) {
		String expression = element == null ? null : StringUtils.getEmptyAsNull(element.getChildText("expression"));
		if (expression == null) {
			return null;
		}
		List<Object> values = new ArrayList<Object>();
		Element parameters = element.getChild("parameters");
		if (parameters != null) {
			for (Object child : parameters.getChildren("parameter")) {
				Element parameter = (Element) child;
				String type = parameter.getAttributeValue("type");
				if ("S".equals(type)) {
					values.add(XMLUtils.getAttributeAsString(parameter, "value"));
				} else if ("D".equals(type) || "H".equals(type)) {
					values.add(XMLUtils.getAttributeAsTimestamp(parameter, "value"));
				} else if ("I".equals(type) || "F".equals(type) || "T".equals(type)) {
					values.add(XMLUtils.getAttributeAsBigDecimal(parameter, "value"));
				} else {
					throw new IllegalArgumentException("Tipo de parâmetro desconhecido: " + type);
				}
			}
		}
		PersonalFilter filter = new PersonalFilter();
		filter.expression = expression;
		filter.params = values.toArray();
		return filter;
	}

	public String getExpression() {
		return expression;
	}

	public Object[] getParams() {
		return params;
	}
}
