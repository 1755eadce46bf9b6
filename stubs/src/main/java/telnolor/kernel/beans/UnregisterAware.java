// Stand-in for the host server's bean unregistration callback.
package telnolor.kernel.beans;

/**
 * A bean that wants to know before it is removed from its kernel (the stand-in removes none).
 */
public interface UnregisterAware {

	void beforeUnregister();
}
