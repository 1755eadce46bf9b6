// Stand-in for the host server's MIX component type.
package telnolor.mix;

/** Beans whose parent is this interface join a MIX component's kernel. */
public interface IMixComponent {
}
