// Stand-in for the host server's bean initialization callback.
package telnolor.kernel.beans;

/**
 * A bean that the kernel calls once all beans of its kernel are made and injected.
 */
public interface Initializable {

	void initialize();
}
