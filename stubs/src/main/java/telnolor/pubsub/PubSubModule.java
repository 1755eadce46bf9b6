// Stand-in for the host server's PubSub modules: node create, delete, configure, subscribe, publish and disco.
package telnolor.pubsub;

import java.util.UUID;

import telnolor.component.PacketWriter;
import telnolor.component.exceptions.RepositoryException;
import telnolor.component.modules.Module;
import telnolor.form.Form;
import telnolor.kernel.beans.Bean;
import telnolor.kernel.beans.Inject;
import telnolor.pubsub.exceptions.PubSubException;
import telnolor.pubsub.repository.IAffiliations;
import telnolor.pubsub.repository.IPubSubRepository;
import telnolor.pubsub.repository.ISubscriptions;
import telnolor.pubsub.repository.stateless.UsersSubscription;
import telnolor.pubsub.utils.executors.Executor;
import telnolor.server.Packet;
import telnolor.xml.Element;
import telnolor.xmpp.StanzaType;
import telnolor.xmpp.jid.BareJID;

/** Answers iq get and set sent to a service (the bare stanza "to"); results and errors get no answer. */
@Bean(name = "pubsubModule", parent = PubSubComponent.class, active = true)
public class PubSubModule implements Module {

	private static final String PUBSUB_XMLNS = "http://jabber.org/protocol/pubsub";

	@Inject
	private IPubSubRepository repository;
	@Inject
	private NotificationBroadcaster broadcaster;
	@Inject
	private PacketWriter writer;
	@Inject(bean = "service")
	private PubSubComponent component;

	@Override
	public boolean canHandle(Packet packet) {
		return packet.getElemName() == "iq";
	}

	@Override
	public void process(Packet packet) throws PubSubException {
		if (packet.getType() == StanzaType.get || packet.getType() == StanzaType.set) {
			try {
				writer.write(answer(packet, packet.getStanzaTo().getBareJID()));
			} catch (RepositoryException e) {
				throw new PubSubException("internal-server-error");
			}
		}
	}

	private Packet answer(Packet packet, BareJID service) throws PubSubException, RepositoryException {
		Packet reply = packet.swapStanzaFromTo(StanzaType.result);
		Element query = packet.getElemChild("query", "http://jabber.org/protocol/disco#info");
		if (query != null) {
			query = new Element("query").withAttribute("xmlns", query.getAttributeStaticStr("xmlns"));
			query.addChild(new Element("identity", new String[]{"category", "type", "name"}, new String[]{
					component.getDiscoCategory(), component.getDiscoCategoryType(), component.getDiscoDescription()}));
			reply.getElement().addChild(query);
			return reply;
		}
		Element pubsub = packet.getElement().getChild("pubsub");
		if (pubsub == null) {
			throw new PubSubException("feature-not-implemented");
		}
		Element action = pubsub.getChildren().get(0);
		String node = action.getAttributeStaticStr("node");
		AbstractNodeConfig config = node == null ? null : repository.getNodeConfig(service, node);
		// A node named must be new for create and exist for the rest.
		if (node != null && (config != null) == (action.getName() == "create")) {
			throw new PubSubException(config != null ? "conflict" : "item-not-found");
		}
		switch (action.getName()) {
			case "create" -> {
				// Owned by the sender; in the root collection unless a collection is set.
				LeafNodeConfig leaf = new LeafNodeConfig(node);
				Element configure = pubsub.getChild("configure");
				if (configure != null) {
					leaf.copyFromForm(new Form(configure.getChild("x")));
				}
				repository.createNode(service, node, leaf);
				IAffiliations affiliations = repository.getNodeAffiliations(service, node);
				affiliations.addAffiliation(packet.getStanzaFrom().getBareJID(), Affiliation.owner);
				repository.update(service, node, affiliations);
				if (leaf.getCollection().isEmpty()) {
					repository.addToRootCollection(service, node);
				}
			}
			case "delete" -> {
				if (config.getCollection().isEmpty()) {
					repository.removeFromRootCollection(service, node);
				}
				repository.deleteNode(service, node);
			}
			case "configure" -> {
				// Setting a collection takes the node out of the root collection, clearing it puts it back.
				boolean wasInRoot = config.getCollection().isEmpty();
				config.copyFromForm(new Form(action.getChild("x")));
				repository.update(service, node, config);
				if (wasInRoot && !config.getCollection().isEmpty()) {
					repository.removeFromRootCollection(service, node);
				} else if (!wasInRoot && config.getCollection().isEmpty()) {
					repository.addToRootCollection(service, node);
				}
			}
			case "subscribe" -> {
				String jid = action.getAttributeStaticStr("jid");
				String subid = UUID.randomUUID().toString();
				ISubscriptions subscriptions = repository.getNodeSubscriptions(service, node);
				subscriptions.addSubscription(new UsersSubscription(BareJID.bareJIDInstanceNS(jid), subid,
						Subscription.subscribed));
				repository.update(service, node, subscriptions);
				Element result = new Element("pubsub").withAttribute("xmlns", PUBSUB_XMLNS);
				result.addChild(new Element("subscription", new String[]{"node", "jid", "subid", "subscription"},
						new String[]{node, jid, subid, "subscribed"}));
				reply.getElement().addChild(result);
			}
			case "publish" -> {
				Element items = new Element("items").withAttribute("node", node);
				for (Element item : action.getChildren()) {
					items.addChild(item.clone());
				}
				Element event = new Element("event").withAttribute("xmlns", PUBSUB_XMLNS + "#event");
				event.addChild(items);
				broadcaster.broadcastNotification(Executor.Priority.normal, service, node, event);
			}
			case "options", "default" -> {}
			default -> throw new PubSubException("feature-not-implemented");
		}
		return reply;
	}
}
