// Stand-in for the host server's pubsub component configuration interface.
package telnolor.pubsub;

/** The pubsub component's configuration; the stand-in has no settings. */
public interface IPubSubConfig {
}
