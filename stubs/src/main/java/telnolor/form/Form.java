// Stand-in for the host server's data form (XEP-0004) reader.
package telnolor.form;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import telnolor.xml.Element;

/**
 * A data form read from a {@code jabber:x:data} x element. Each field keeps its first value, or "" when it has none.
 */
public class Form {

	private final Map<String, String> values = new LinkedHashMap<>();

	/** Reads the {@code <field var><value>..</value></field>} children of the given x element. */
	public Form(Element x) {
		for (Element field : x.getChildren()) {
			String var = field.getAttributeStaticStr("var");
			if (!"field".equals(field.getName()) || var == null) {
				continue;
			}
			Element value = field.getChild("value");
			String text = value == null ? null : value.getCData();
			values.put(var, text == null ? "" : text);
		}
	}

	/** Returns the fields' values by variable name, in the form's order. */
	public Map<String, String> getValues() {
		return Collections.unmodifiableMap(values);
	}
}
