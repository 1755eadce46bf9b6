// Stand-in for the host server's pubsub node configuration.
package telnolor.pubsub;

import java.util.LinkedHashMap;
import java.util.Map;

import telnolor.form.Form;
import telnolor.xml.Element;

/** The configuration of one pubsub node, kept as string values by form variable name. */
public abstract class AbstractNodeConfig
		implements Cloneable {

	private final String nodeName;
	private Map<String, String> values = new LinkedHashMap<>();

	public AbstractNodeConfig(String nodeName) {
		this.nodeName = nodeName;
	}

	public String getNodeName() {
		return nodeName;
	}

	/** Stores the value as {@code String.valueOf(value)}; a null value removes the variable. */
	public void setValue(String var, Object value) {
		if (value == null) {
			values.remove(var);
		} else {
			values.put(var, String.valueOf(value));
		}
	}

	/** Returns the value of the variable, or null when it is not set. */
	public String getValue(String var) {
		return values.get(var);
	}

	/** Returns the name of the collection holding this node, or "" when it is in the root collection. */
	public String getCollection() {
		String collection = values.get("pubsub#collection");
		return collection == null ? "" : collection;
	}

	/** Sets every variable the form has; variables it lacks keep their values. */
	public void copyFromForm(Form form) {
		form.getValues().forEach(this::setValue);
	}

	/** Returns a {@code jabber:x:data} form with one field per value. */
	public Element getFormElement() {
		Element x = new Element("x", new String[] { "xmlns", "type" }, new String[] { "jabber:x:data", "form" });
		for (Map.Entry<String, String> entry : values.entrySet()) {
			Element value = new Element("value");
			value.setCData(entry.getValue());
			Element field = new Element("field").withAttribute("var", entry.getKey());
			field.addChild(value);
			x.addChild(field);
		}
		return x;
	}

	/** Returns a copy of the same class whose values are independent of this one. */
	@Override
	public AbstractNodeConfig clone() {
		try {
			AbstractNodeConfig copy = (AbstractNodeConfig) super.clone();
			copy.values = new LinkedHashMap<>(values);
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
