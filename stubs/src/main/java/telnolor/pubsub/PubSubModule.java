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
import telnolor.xmpp.jid.JID;

/**
 * Answers iq get and set stanzas sent to a service (the bare stanza "to"). Results and errors get no
 * answer; a node that does not exist is item-not-found.
 */
@Bean(name = "pubsubModule", parent = PubSubComponent.class, active = true)
public class PubSubModule implements Module {

	private static final String PUBSUB_XMLNS = "http://jabber.org/protocol/pubsub";
	private static final String DISCO_INFO_XMLNS = "http://jabber.org/protocol/disco#info";
	private static final String DATA_XMLNS = "jabber:x:data";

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
		if (packet.getType() != StanzaType.get && packet.getType() != StanzaType.set) {
			return;
		}
		if (packet.getStanzaTo() == null) {
			throw new PubSubException("bad-request", "No service addressed");
		}
		try {
			writer.write(answer(packet, packet.getStanzaTo().getBareJID()));
		} catch (RepositoryException e) {
			throw new PubSubException("internal-server-error", e.getMessage());
		}
	}

	private Packet answer(Packet packet, BareJID service) throws PubSubException, RepositoryException {
		Packet reply = packet.swapStanzaFromTo(StanzaType.result);
		if (packet.getType() == StanzaType.get && packet.getElemChild("query", DISCO_INFO_XMLNS) != null) {
			Element query = new Element("query").withAttribute("xmlns", DISCO_INFO_XMLNS);
			query.addChild(new Element("identity", new String[]{"category", "type", "name"}, new String[]{
					component.getDiscoCategory(), component.getDiscoCategoryType(), component.getDiscoDescription()}));
			reply.getElement().addChild(query);
			return reply;
		}
		Element pubsub = packet.getElemChild("pubsub", PUBSUB_XMLNS);
		if (pubsub == null) {
			pubsub = packet.getElemChild("pubsub", PUBSUB_XMLNS + "#owner");
		}
		if (pubsub == null || pubsub.getChildren().isEmpty()) {
			throw new PubSubException("feature-not-implemented");
		}
		Element action = pubsub.getChildren().get(0);
		String node = action.getAttributeStaticStr("node");
		switch (action.getName()) {
			case "create" -> create(packet, service, node, pubsub.getChild("configure"));
			case "delete" -> {
				if (existing(service, node).getCollection().isEmpty()) {
					repository.removeFromRootCollection(service, node);
				}
				repository.deleteNode(service, node);
			}
			case "configure" -> configure(service, node, action.getChild("x", DATA_XMLNS));
			case "subscribe" -> {
				Element result = new Element("pubsub").withAttribute("xmlns", PUBSUB_XMLNS);
				result.addChild(subscribe(packet, service, node, action));
				reply.getElement().addChild(result);
			}
			case "publish" -> publish(service, node, action);
			case "options", "default" -> {
				if (node != null) {
					existing(service, node);
				}
			}
			default -> throw new PubSubException("feature-not-implemented");
		}
		return reply;
	}

	/**
	 * Creates a leaf node configured from the form, makes the sender its owner and puts the node in the
	 * root collection unless its configuration names a collection.
	 */
	private void create(Packet packet, BareJID service, String node, Element configure)
			throws PubSubException, RepositoryException {
		if (node == null) {
			throw new PubSubException("bad-request", "No node name");
		}
		if (repository.getNodeConfig(service, node) != null) {
			throw new PubSubException("conflict");
		}
		LeafNodeConfig config = new LeafNodeConfig(node);
		Element x = configure == null ? null : configure.getChild("x", DATA_XMLNS);
		if (x != null) {
			config.copyFromForm(new Form(x));
		}
		repository.createNode(service, node, config);
		if (packet.getStanzaFrom() != null) {
			IAffiliations affiliations = repository.getNodeAffiliations(service, node);
			affiliations.addAffiliation(packet.getStanzaFrom().getBareJID(), Affiliation.owner);
			repository.update(service, node, affiliations);
		}
		if (config.getCollection().isEmpty()) {
			repository.addToRootCollection(service, node);
		}
	}

	/**
	 * Applies the form and moves the node out of or into the root collection as its collection is set
	 * or cleared.
	 */
	private void configure(BareJID service, String node, Element x) throws PubSubException, RepositoryException {
		AbstractNodeConfig config = existing(service, node);
		if (x == null) {
			throw new PubSubException("bad-request", "No configuration form");
		}
		String oldCollection = config.getCollection();
		config.copyFromForm(new Form(x));
		repository.update(service, node, config);
		String newCollection = config.getCollection();
		if (oldCollection.isEmpty() && !newCollection.isEmpty()) {
			repository.removeFromRootCollection(service, node);
		} else if (!oldCollection.isEmpty() && newCollection.isEmpty()) {
			repository.addToRootCollection(service, node);
		}
	}

	/**
	 * Subscribes the jid given (the sender when none is given) with a new subid.
	 */
	private Element subscribe(Packet packet, BareJID service, String node, Element subscribe)
			throws PubSubException, RepositoryException {
		existing(service, node);
		String jidAttr = subscribe.getAttributeStaticStr("jid");
		JID jid = jidAttr != null ? JID.jidInstanceNS(jidAttr) : packet.getStanzaFrom();
		if (jid == null) {
			throw new PubSubException("bad-request", "No jid to subscribe");
		}
		String subid = UUID.randomUUID().toString();
		ISubscriptions subscriptions = repository.getNodeSubscriptions(service, node);
		subscriptions.addSubscription(new UsersSubscription(jid.getBareJID(), subid, Subscription.subscribed));
		repository.update(service, node, subscriptions);
		return new Element("subscription", new String[]{"node", "jid", "subid", "subscription"},
				new String[]{node, jid.toString(), subid, Subscription.subscribed.name()});
	}

	private void publish(BareJID service, String node, Element publish) throws PubSubException, RepositoryException {
		existing(service, node);
		Element items = new Element("items").withAttribute("node", node);
		for (Element item : publish.getChildren()) {
			if (item.getName() == "item") {
				items.addChild(item.clone());
			}
		}
		Element event = new Element("event").withAttribute("xmlns", PUBSUB_XMLNS + "#event");
		event.addChild(items);
		broadcaster.broadcastNotification(Executor.Priority.normal, service, node, event);
	}

	/**
	 * The node's configuration (a copy), or item-not-found when there is no such node.
	 */
	private AbstractNodeConfig existing(BareJID service, String node) throws PubSubException, RepositoryException {
		AbstractNodeConfig config = node == null ? null : repository.getNodeConfig(service, node);
		if (config == null) {
			throw new PubSubException("item-not-found");
		}
		return config;
	}
}
