// Stand-in for the host server's pubsub component configuration bean.
package telnolor.pubsub;

import telnolor.kernel.beans.Bean;

@Bean(name = "config", parent = PubSubComponent.class, active = true)
public class PubSubConfig
		implements IPubSubConfig {
}
