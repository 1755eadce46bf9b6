// Stand-in for the host server's repository error.
package telnolor.component.exceptions;

public class RepositoryException extends Exception {

	public RepositoryException(String message) {
		super(message);
	}

	public RepositoryException(String message, Throwable cause) {
		super(message, cause);
	}
}
