// Stand-in for the host server's component error.
package telnolor.component.exceptions;

/**
 * An error answered to the sender with an XMPP stanza error condition such as "item-not-found".
 */
public class ComponentException extends Exception {

	private final String errorCondition;

	public ComponentException(String errorCondition) {
		super(errorCondition);
		this.errorCondition = errorCondition;
	}

	public String getErrorCondition() {
		return errorCondition;
	}
}
