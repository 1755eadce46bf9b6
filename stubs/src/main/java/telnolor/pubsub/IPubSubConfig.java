// Stand-in for the host server's pubsub component configuration interface.
package telnolor.pubsub;

public interface IPubSubConfig {
}
