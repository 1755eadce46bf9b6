/*
 * Clustered pubsub component that presents itself as a MIX service. Service discovery reports
 * category conference and type mix, and the clustering strategy is looked up under its own key.
 */
package telnolor.mix.cluster;

import telnolor.kernel.beans.Bean;
import telnolor.kernel.beans.selector.ClusterModeRequired;
import telnolor.kernel.beans.selector.ConfigType;
import telnolor.kernel.beans.selector.ConfigTypeEnum;
import telnolor.kernel.core.Kernel;
import telnolor.mix.IMixComponent;
import telnolor.pubsub.cluster.PubSubComponentClustered;

/**
 * Active only in cluster mode with the default config type, registered as the kernel's mix bean.
 */
@Bean(name = "mix", parent = Kernel.class, active = true)
@ConfigType(ConfigTypeEnum.DefaultMode)
@ClusterModeRequired(active = true)
public class MixComponentClustered extends PubSubComponentClustered implements IMixComponent {

	public String getDiscoCategory() {
		return "conference";
	}

	public String getDiscoCategoryType() {
		return "mix";
	}

	@Override
	public String getDiscoDescription() {
		return "Mediated Information eXchange";
	}

	@Override
	protected String getComponentInfoClusteringStrategyKey() {
		return "MixClusteringStrategy";
	}
}
