/*
 * Opens local ports that receive OSC over UDP or TCP, one OscReceiver per port, and passes each
 * received message with its port to the registered message listeners. The map of open ports also
 * serves as the lock for opening, closing, saving, loading and TCP listener registration. Portal
 * listeners hear UPDATE_OPEN_PORTS when the set of ports changes. For TCP ports the portal
 * registers itself for TCP events and relays them to its own TCP listeners.
 */
package ix.graphs.io.osc;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.norrorel.ix.netP5.NetP5;
import com.norrorel.ix.netP5.TcpEventListener;
import com.norrorel.ix.oscP5.OscMessage;
import com.norrorel.ix.oscP5.OscP5;

import ix.graphs.io.Configurable;

import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class OscPortal implements Configurable, TcpEventListener {
	/**
	 * Keyed by port number; a port is open exactly when it has an entry holding its receiver.
	 */
	private final Map<Integer,OscReceiver> openPorts;
	private final List<OscMessageListener> msgListeners;
	private final List<OscPortalListener> listeners;
	private final CopyOnWriteArrayList<TcpEventListener>
		tcpEventListeners;

	public static enum OscPortalEvent {
		UPDATE_OPEN_PORTS
	}

	public static interface OscPortalListener {
		public void receiveOscPortalEvent(OscPortalEvent event);
	}

	public OscPortal() {
		openPorts = new HashMap<Integer, OscReceiver>();
		msgListeners = new ArrayList<OscMessageListener>();
		listeners = new ArrayList<OscPortalListener>();
		tcpEventListeners = new CopyOnWriteArrayList<TcpEventListener>();
	}

	public boolean isPortOpen(int port) {
		synchronized (openPorts) { return openPorts.containsKey(port); }
	}

	public void addMessageListener(OscMessageListener l) {
		msgListeners.add(l);
	}

	public void removeMsgListener(OscMessageListener l) {
		msgListeners.remove(l);
	}

	public boolean openPort(int port, boolean udp) {
		synchronized (openPorts) {
			// A port that is already open returns false, whatever protocol is requested.
			if (!openPorts.containsKey(port)) {
				try {
					OscReceiver r = new OscReceiver(port, udp);
					// The port enters the map only after the OscP5 constructor succeeds, so a
					// failed bind leaves no entry.
					openPorts.put(port, r);
					if (!udp)
						r.registerTcpEventListener(this);
					// Listeners run while the openPorts lock is held.
					notifyListeners(OscPortalEvent.UPDATE_OPEN_PORTS);
					return true;
				} catch (SocketException e) {
					System.out.println("Could not open port " + port);
					return false;
				} catch (IOException e) {
					System.out.println("Could not open port " + port);
					return false;
				}
			} else
				return false;
		}
	}

	public void closePort(int port) {
		synchronized (openPorts) {
			// Closing a port that is not open changes nothing, but listeners are still notified.
			OscReceiver receiver = openPorts.remove(port);
			if (receiver != null) {
				receiver.disconnect();

				if (!receiver.isUdp())
					receiver.unregisterTcpEventListener(this);
			}
		}
		notifyListeners(OscPortalEvent.UPDATE_OPEN_PORTS);
	}

	public List<Integer> getOpenedPorts() {
		// Returns a copy, so callers can iterate over it without holding the lock.
		synchronized (openPorts) { return new ArrayList<Integer>(openPorts.keySet()); }
	}

	@Override
	public JsonElement save() {
		JsonObject json = new JsonObject();

		JsonArray ports = new JsonArray();
		synchronized (openPorts) {
			for (int port : openPorts.keySet()) {
				JsonObject clientInfo = new JsonObject();
				clientInfo.addProperty("Port", port);
				clientInfo.addProperty("UDP", openPorts.get(port).isUdp());
				ports.add(clientInfo);
			}
		}
		json.add("Receiving Ports", ports);

		return json;
	}

	@Override
	public void load(JsonElement jsonElmnt) {
		// closePort takes this same lock again, which works because Java monitors are reentrant.
		synchronized (openPorts) {
			// copy the keys, closePort removes entries from openPorts
			for (int port : new ArrayList<Integer>(openPorts.keySet())) closePort(port);
			openPorts.clear();
		}

		JsonObject json = jsonElmnt.getAsJsonObject();

		JsonArray jsonArray = json.get("Receiving Ports").getAsJsonArray();
		// Each saved port is reopened with its protocol; a port that fails to bind is reported and
		// skipped, and loading continues with the rest.
		for (JsonElement e : jsonArray) {
			JsonObject clientInfo = e.getAsJsonObject();
			openPort(clientInfo.get("Port").getAsInt(),
				clientInfo.get("UDP").getAsBoolean());
		}
	}

	/**
	 * Wraps one OscP5 bound to port, over UDP or TCP. OscP5 is given this object so that it calls
	 * oscEvent.
	 */
	private class OscReceiver {
		private final int port;
		private final boolean udp;
		private OscP5 osc;

		public OscReceiver(int port, boolean udp) throws IOException {
			this.port = port;
			this.udp = udp;

			if (udp) osc = new OscP5(this, port);
			// network protocol 2 = TCP
			else osc = new OscP5(this, port, NetP5.TCP);
		}

		public synchronized void disconnect() { osc.dispose(); }

		public boolean isUdp() { return udp; }

		public void registerTcpEventListener(TcpEventListener l) {
			osc.registerTcpEventListener(l);
		}

		public void unregisterTcpEventListener(TcpEventListener l) {
			osc.unregisterTcpEventListener(l);
		}

		/* Called by oscP5 every time that a message is received on this port */
		public synchronized void oscEvent(OscMessage msg) {
			// Synchronized on each receiver, so messages on one port are handed on one at a time,
			// tagged with this receiver's port.
			for (OscMessageListener l : msgListeners)
				l.oscEvent(msg, port);
		}
	}

	public void addListener(OscPortalListener l) {
		listeners.add(l);
	}

	private void notifyListeners(OscPortalEvent e) {
		for (OscPortalListener l : listeners)
			l.receiveOscPortalEvent(e);
	}

	@Override
	public void receiveTcpEvent(TcpEvent e) {
		// Relays each TCP event from any open TCP port; the copy-on-write list allows registration
		// while relaying is in progress.
		for (TcpEventListener l : tcpEventListeners)
			l.receiveTcpEvent(e);
	}

	public void registerTcpEventListener(TcpEventListener l) {
		synchronized (openPorts) {
			// Duplicates are ignored, so a listener hears each event once.
			if (!tcpEventListeners.contains(l))
				tcpEventListeners.add(l);
		}
	}
}
