// Stand-in for the host server's MIX component type.
package telnolor.mix;

/**
 * Marks a component as a MIX component, so beans whose parent is this interface join its kernel.
 */
public interface IMixComponent {
}
