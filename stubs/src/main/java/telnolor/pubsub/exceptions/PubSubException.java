// Stand-in for the host server's pubsub error.
package telnolor.pubsub.exceptions;

import telnolor.component.exceptions.ComponentException;

public class PubSubException extends ComponentException {

	public PubSubException(String errorCondition) {
		super(errorCondition);
	}
}
