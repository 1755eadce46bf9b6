// Stand-in for the host server's data form (XEP-0004) reader.
package telnolor.form;

import telnolor.xml.Element;

/** A {@code jabber:x:data} x element with {@code <field var><value>..</value></field>} children. */
public class Form {

	private final Element x;

	public Form(Element x) {
		this.x = x;
	}

	public Element getElement() {
		return x;
	}
}
