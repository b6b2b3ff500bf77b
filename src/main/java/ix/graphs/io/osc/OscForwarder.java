/*
 * Relays OSC traffic to registered recipients, each with its own OscP5 client and its own
 * ForwardedOscMessages choice of address patterns. Every incoming message or non-recording marking
 * adds its pattern to a shared list, which each recipient's settings read through an unmodifiable
 * view. The message is then sent to each recipient that forwards that pattern. Recipients are
 * registered on a background thread, and saved settings read by load wait in
 * loadedForwardedMessages until the connection exists.
 */
package ix.graphs.io.osc;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.norrorel.ix.netP5.NetP5;
import com.norrorel.ix.oscP5.OscMessage;
import com.norrorel.ix.oscP5.OscP5;
import com.norrorel.ix.oscP5.OscProperties;

import ix.graphs.io.Configurable;
import ix.graphs.marker.Marking;
import ix.graphs.marker.MarkingListener;

import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class OscForwarder implements OscMessageListener, Configurable,
		MarkingListener {
	/**
	 * A recipient is put here only after its client is stored in clients, so senders can look up
	 * clients.get for any key found here.
	 */
	private final Map<NetAddress, ForwardedOscMessages> forwardedMessages;
	private final Map<NetAddress, OscP5> clients;
	/**
	 * CopyOnWriteArrayList makes addIfAbsent atomic across receiving threads and lets the list be
	 * read while it grows.
	 */
	private final CopyOnWriteArrayList<String> addressPatterns;
	private final List<OscForwarderListener> listeners;
	/**
	 * Forwarded-message settings read by load, applied when their recipient is registered.
	 */
	private final Map<NetAddress, JsonElement> loadedForwardedMessages;

	public OscForwarder() {
		forwardedMessages = new ConcurrentHashMap<NetAddress, ForwardedOscMessages>();
		clients = new ConcurrentHashMap<NetAddress,OscP5>();
		addressPatterns = new CopyOnWriteArrayList<String>();
		listeners = new ArrayList<OscForwarderListener>();
		loadedForwardedMessages = new ConcurrentHashMap<NetAddress, JsonElement>();
	}

	public boolean addForwardingAddress(final NetAddress addr, final boolean tcp) {
		if (forwardedMessages.containsKey(addr)) return false;

		// Connects on a new thread, retrying every 500 ms until the OscP5 client is created. The
		// method returns true before that happens. The thread ends with its task.
		ExecutorService connector = Executors.newSingleThreadExecutor();
		connector.execute(new Runnable() {
			@Override
			public void run() {
				while (true) {
					try {
						int protocol = tcp ? NetP5.TCP : NetP5.UDP;
						OscProperties props = new OscProperties();
						props.setRemoteAddress(addr.getAddress(), addr.getPort());
						props.setNetworkProtocol(protocol);
						clients.put(addr, new OscP5(this, props));
						break;
					} catch (SocketException e) {}
					catch (IOException e) {}
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				// Built after the connection, so it starts with every pattern seen so far marked
				// not forwarded; its list is a live view of the shared one.
				ForwardedOscMessages messages =
					new ForwardedOscMessages(Collections.unmodifiableList(addressPatterns));
				// remove takes the stored settings exactly once, so a later registration of the
				// same address starts fresh.
				JsonElement loaded = loadedForwardedMessages.remove(addr);
				if (loaded != null) messages.load(loaded);
				forwardedMessages.put(addr, messages);
				// Listeners are called on the connector thread.
				notifyListeners(addr);
			}
		});
		connector.shutdown();

		return true;
	}

	public void removeForwardingAddress(NetAddress addr) {
		// The recipient is dropped from forwardedMessages first, so senders stop choosing it
		// before its client is disposed.
		forwardedMessages.remove(addr);
		OscP5 client = clients.remove(addr);
		if (client != null) client.dispose();
	}

	@Override
	public void oscEvent(OscMessage msg, int port) {
		String addrPatt = msg.addrPattern();
		// addIfAbsent returns true only the first time a pattern is seen, so each registered
		// recipient gets addAddressPattern once for each new pattern.
		if (addressPatterns.addIfAbsent(addrPatt)) {
			for (ForwardedOscMessages m : forwardedMessages.values())
				m.addAddressPattern(addrPatt);
		}

		for (NetAddress addr : forwardedMessages.keySet()) {
			if (forwardedMessages.get(addr).isForwarding(addrPatt)) {
				clients.get(addr).send(msg);
			}
		}
	}

	public ForwardedOscMessages getForwardedMessages(NetAddress recipient) {
		return forwardedMessages.get(recipient);
	}

	@Override
	public JsonElement save() {
		JsonArray fwdMessages = new JsonArray();

		for (NetAddress recipient : forwardedMessages.keySet()) {
			JsonObject addr = new JsonObject();

			addr.addProperty("Hostname", recipient.getHostname());
			addr.addProperty("IP Address", recipient.getAddress());
			addr.addProperty("Port", recipient.getPort());
			fwdMessages.add(addr);
			// Each recipient entry holds its address fields, its ForwardedOscMessages state and a
			// protocol flag, and load reads them back by the same keys.
			addr.add("Forwarded Messages", forwardedMessages.get(recipient).save());
			// The protocol is taken from the client: a non-null tcpClient means the connection
			// uses TCP.
			addr.addProperty("TCP", clients.get(recipient).tcpClient() != null);
		}

		JsonObject allForwarding = new JsonObject();
		allForwarding.add("Forwarding", fwdMessages);

		return allForwarding;
	}

	@Override
	public void load(JsonElement json) {
		// Existing recipients are dropped, and their clients closed, before the saved ones are
		// added.
		forwardedMessages.clear();
		// This loop removes entries from clients while iterating over it, which
		// ConcurrentHashMap's iterators tolerate.
		for (NetAddress addr : clients.keySet()) removeForwardingAddress(addr);

		JsonObject allForwarding = json.getAsJsonObject();
		JsonArray fwdAddresses = allForwarding.get("Forwarding").getAsJsonArray();

		for (JsonElement e : fwdAddresses) {
			JsonObject jsonObj = e.getAsJsonObject();
			// Each entry needs Hostname, IP Address, Port, TCP and Forwarded Messages; a missing
			// key makes get return null and the call on it fails, ending the loop.
			String addrName = jsonObj.get("Hostname").getAsString();
			String ip = jsonObj.get("IP Address").getAsString();
			int port = jsonObj.get("Port").getAsInt();
			NetAddress addr = new NetAddress(addrName, ip, port);
			boolean tcp = jsonObj.get("TCP").getAsBoolean();

			// The settings are applied, and the listeners told, once the recipient is registered.
			loadedForwardedMessages.put(addr, jsonObj.get("Forwarded Messages"));
			addForwardingAddress(addr, tcp);
		}
	}

	public void addListener(OscForwarderListener l) {
		listeners.add(l);
	}

	private void notifyListeners(NetAddress addr) {
		for (OscForwarderListener l : listeners)
			l.newForwardingAddress(addr);
	}

	@Override
	public void markingReceived(Marking marking) {
		// Recording markings are not forwarded.
		if (marking.isRecordingMarking()) return;

		String addrPatt = marking.getLabel();
		if (addressPatterns.addIfAbsent(addrPatt)) {
			for (ForwardedOscMessages m : forwardedMessages.values())
				m.addAddressPattern(addrPatt);
		}

		// The marking becomes an OSC message with no arguments, whose address pattern is its
		// label.
		OscMessage msg = new OscMessage(addrPatt);
		for (NetAddress addr : forwardedMessages.keySet()) {
			if (forwardedMessages.get(addr).isForwarding(addrPatt)) {
				clients.get(addr).send(msg);
			}
		}
	}

	public static interface OscForwarderListener {
		public void newForwardingAddress(NetAddress addr);
	}
}
