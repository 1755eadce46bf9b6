// Stand-in for the host server's statistics list.
package telnolor.stats;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;

/**
 * Collects statistics at or above the level it was made with.
 */
public class StatisticsList {

	private final Level level;
	private final Map<String, Long> values = new LinkedHashMap<>();

	public StatisticsList(Level level) {
		this.level = level;
	}

	public void add(String comp, String description, long value, Level recordLevel) {
		if (checkLevel(recordLevel)) {
			values.put(comp + "/" + description, value);
		}
	}

	/**
	 * True when statistics of the given level are collected.
	 */
	public boolean checkLevel(Level recordLevel) {
		return recordLevel.intValue() >= level.intValue();
	}

	public Long getValue(String comp, String description) {
		return values.get(comp + "/" + description);
	}
}
