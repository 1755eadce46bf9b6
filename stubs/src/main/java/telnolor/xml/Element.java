// Stand-in for the host server's XML element.
package telnolor.xml;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An XML element with attributes, children and text. Names are interned, so they may be compared
 * with ==.
 */
public class Element implements Cloneable {

	private final String name;
	private Map<String, String> attributes = new LinkedHashMap<>();
	private List<Element> children = new ArrayList<>();
	private String cdata;

	public Element(String name) {
		this.name = name.intern();
	}

	/**
	 * Attributes whose value is null are left out.
	 */
	public Element(String name, String[] attNames, String[] attValues) {
		this(name);
		for (int i = 0; i < attNames.length; i++) {
			setAttribute(attNames[i], attValues[i]);
		}
	}

	public Element withAttribute(String key, String value) {
		setAttribute(key, value);
		return this;
	}

	/**
	 * A null value removes the attribute.
	 */
	public void setAttribute(String key, String value) {
		if (value == null) {
			attributes.remove(key);
		} else {
			attributes.put(key, value);
		}
	}

	public String getAttributeStaticStr(String key) {
		return attributes.get(key);
	}

	public void addChild(Element child) {
		children.add(child);
	}

	public List<Element> getChildren() {
		return children;
	}

	public Element getChild(String name) {
		return getChild(name, null);
	}

	/**
	 * The first child of that name whose xmlns attribute equals the given one; a null xmlns matches any.
	 */
	public Element getChild(String name, String xmlns) {
		for (Element child : children) {
			if (child.name.equals(name) && (xmlns == null || xmlns.equals(child.getAttributeStaticStr("xmlns")))) {
				return child;
			}
		}
		return null;
	}

	/**
	 * The path starts with this element's own name; null when any step is missing.
	 */
	public Element findChildStaticStr(String[] path) {
		if (path.length == 0 || !name.equals(path[0])) {
			return null;
		}
		Element elem = this;
		for (int i = 1; i < path.length && elem != null; i++) {
			elem = elem.getChild(path[i]);
		}
		return elem;
	}

	public String getName() {
		return name;
	}

	public String getCData() {
		return cdata;
	}

	public void setCData(String cdata) {
		this.cdata = cdata;
	}

	@Override
	public Element clone() {
		try {
			Element copy = (Element) super.clone();
			copy.attributes = new LinkedHashMap<>(attributes);
			copy.children = new ArrayList<>();
			for (Element child : children) {
				copy.children.add(child.clone());
			}
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("<").append(name);
		attributes.forEach((k, v) -> sb.append(' ').append(k).append("=\"").append(escape(v)).append('"'));
		if (children.isEmpty() && cdata == null) {
			return sb.append("/>").toString();
		}
		sb.append('>');
		if (cdata != null) {
			sb.append(escape(cdata));
		}
		children.forEach(sb::append);
		return sb.append("</").append(name).append('>').toString();
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
