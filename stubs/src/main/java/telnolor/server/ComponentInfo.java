// Stand-in for the host server's component information.
package telnolor.server;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Describes a component; getComponentData holds free-form entries.
 */
public class ComponentInfo {

	private final String name;
	private final Map<String, Object> componentData = new LinkedHashMap<>();

	public ComponentInfo(String name) {
		this.name = name;
	}

	public Map<String, Object> getComponentData() {
		return componentData;
	}

	@Override
	public String toString() {
		return name + componentData;
	}
}
