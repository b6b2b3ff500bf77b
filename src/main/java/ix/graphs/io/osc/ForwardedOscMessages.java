/*
 * Tracks, for one recipient, which OSC address patterns are passed on. Each known pattern sits in
 * either the forwarding set or the not-forwarding set, and a flag makes every pattern count as
 * forwarded. The pattern list is held by reference, so size and getAddressPattern follow the list
 * as the caller grows it, while addAddressPattern files newly seen patterns into a set. Listeners
 * are told after additions, single stops and loads, and the state round-trips through save and
 * load as the flag plus the forwarded names.
 */
package ix.graphs.io.osc;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import ix.graphs.io.Configurable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ForwardedOscMessages implements Configurable {
	private boolean forwardingAll = false;
	/**
	 * Backed by ConcurrentHashMap, so the sets can be read and changed from different threads.
	 */
	private Set<String>
			forwarding = Collections.newSetFromMap(
				new ConcurrentHashMap<String,Boolean>()),
			notForwarding = Collections.newSetFromMap(
				new ConcurrentHashMap<String,Boolean>());
	private List<String> addressPatterns;
	private List<ForwardedMessagesListener> listeners;

	public ForwardedOscMessages(List<String> addressPatterns) {
		this.addressPatterns = addressPatterns;
		// Every pattern known at construction starts out not forwarded.
		notForwarding.addAll(this.addressPatterns);
		listeners = new ArrayList<ForwardedMessagesListener>();
	}

	public void addListener(ForwardedMessagesListener l) {
		listeners.add(l);
	}

	public void notifyListeners() {
		for (ForwardedMessagesListener l : listeners) {
			l.update();
		}
	}

	public int size() { return addressPatterns.size(); }

	public boolean isForwardingAll() { return forwardingAll; }

	public boolean isForwarding(String addrPatt) {
		return forwardingAll || forwarding.contains(addrPatt);
	}

	/**
	 * Duplicates are ignored. A new pattern follows the current mode: while forwardingAll is true
	 * it goes straight into forwarding, otherwise into notForwarding.
	 */
	public void addAddressPattern(String addrPatt) {
		if (forwarding.contains(addrPatt) || notForwarding.contains(addrPatt))
			return;

		if (isForwardingAll()) startForwardingMessage(addrPatt);
		else stopForwardingMessage(addrPatt);

		notifyListeners();
	}

	public String getAddressPattern(int row) { return addressPatterns.get(row); }

	public void startForwardingMessage(String addrPatt) {
		forwarding.add(addrPatt);
		notForwarding.remove(addrPatt);
	}

	/**
	 * Stopping any single pattern clears forwardingAll, since not every pattern is forwarded any
	 * more; startForwardingMessage does not set the flag back.
	 */
	public void stopForwardingMessage(String addrPatt) {
		forwardingAll = false;
		notForwarding.add(addrPatt);
		forwarding.remove(addrPatt);
		notifyListeners();
	}

	/**
	 * Moves every pattern into forwarding. Unlike stopForwardingMessage, neither bulk method
	 * notifies listeners.
	 */
	public void startForwardingAll() {
		forwardingAll = true;
		forwarding.addAll(notForwarding);
		notForwarding.clear();
	}

	public void stopForwardingAll() {
		forwardingAll = false;
		notForwarding.addAll(forwarding);
		forwarding.clear();
	}

	@Override
	public JsonElement save() {
		JsonObject messages = new JsonObject();
		messages.addProperty("Is Forwarding All", isForwardingAll());
		JsonArray array = new JsonArray();
		for (String forwardedMessage : forwarding)
			array.add(new JsonPrimitive(forwardedMessage));
		messages.add("Forwarded Messages", array);
		return messages;
	}

	@Override
	public void load(JsonElement json) {
		JsonObject messages = json.getAsJsonObject();

		if (messages.get("Is Forwarding All").getAsBoolean()) startForwardingAll();
		else stopForwardingAll();

		// Saved names are added on top of whatever the mode left in the sets, including names not
		// yet in the pattern list.
		for (JsonElement e : messages.get("Forwarded Messages").getAsJsonArray())
			forwarding.add(e.getAsString());
		notifyListeners();
	}

	public static interface ForwardedMessagesListener {
		public void update();
	}
}
