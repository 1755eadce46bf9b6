// Stand-in for the host server's cached node affiliations.
package telnolor.pubsub.repository.cached;

import java.util.Map;
import java.util.TreeMap;

import telnolor.pubsub.Affiliation;
import telnolor.pubsub.repository.stateless.UsersAffiliation;
import telnolor.xmpp.jid.BareJID;

/** Sorted by user, from a copy of the given map. A removal records the none value as the change. */
public class NodeAffiliations
		implements IAffiliationsCached {

	private final Map<BareJID, UsersAffiliation> affiliations;
	private final Map<BareJID, UsersAffiliation> changed = new TreeMap<>();

	public NodeAffiliations(Map<BareJID, UsersAffiliation> affiliations) {
		this.affiliations = new TreeMap<>(affiliations);
	}

	@Override
	public void addAffiliation(BareJID jid, Affiliation affiliation) {
		UsersAffiliation value = new UsersAffiliation(jid, affiliation);
		if (affiliation == Affiliation.none) {
			affiliations.remove(jid);
		} else {
			affiliations.put(jid, value);
		}
		changed.put(jid, value);
	}

	@Override
	public UsersAffiliation[] getAffiliations() {
		return affiliations.values().toArray(new UsersAffiliation[0]);
	}

	@Override
	public Map<BareJID, UsersAffiliation> getChanged() {
		return changed;
	}

	@Override
	public void resetChangedFlag() {
		changed.clear();
	}
}
