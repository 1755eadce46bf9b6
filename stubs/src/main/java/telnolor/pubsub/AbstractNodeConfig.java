// Stand-in for the host server's pubsub node configuration.
package telnolor.pubsub;

import java.util.LinkedHashMap;
import java.util.Map;

import telnolor.form.Form;
import telnolor.xml.Element;

public abstract class AbstractNodeConfig
		implements Cloneable {

	private Map<String, String> values = new LinkedHashMap<>();

	public AbstractNodeConfig(String nodeName) {
	}

	/** Stores the value as {@code String.valueOf(value)}. */
	public void setValue(String var, Object value) {
		values.put(var, String.valueOf(value));
	}

	/** Returns "" when the node is in the root collection. */
	public String getCollection() {
		return values.getOrDefault("pubsub#collection", "");
	}

	/** Sets each field of the form to its first value, or "" when it has none. */
	public void copyFromForm(Form form) {
		for (Element field : form.getElement().getChildren()) {
			Element value = field.getChild("value");
			String text = value == null ? null : value.getCData();
			setValue(field.getAttributeStaticStr("var"), text == null ? "" : text);
		}
	}

	/** Returns a {@code jabber:x:data} form with one field per value. */
	public Element getFormElement() {
		Element x = new Element("x", new String[] { "xmlns", "type" }, new String[] { "jabber:x:data", "form" });
		values.forEach((var, text) -> {
			Element value = new Element("value");
			value.setCData(text);
			Element field = new Element("field").withAttribute("var", var);
			field.addChild(value);
			x.addChild(field);
		});
		return x;
	}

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
