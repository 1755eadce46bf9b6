// Stand-in for the host server's repository error.
package telnolor.component.exceptions;

public class RepositoryException extends Exception {
}
