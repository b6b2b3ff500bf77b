/*
 * Collects receive statistics for each incoming OSC stream, a stream being a source, an optional
 * TCP peer, an address pattern and a type tag. Each message finds or creates its OscMessageStats
 * in a list kept sorted by that key, then counts one receipt. The indexed getters read the sorted
 * list under one lock, and refreshMessages drops streams whose last one-second rate is zero.
 */
package ix.graphs.io.osc;

import com.norrorel.ix.oscP5.OscMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class IncomingOscMessageStats implements OscMessageListener {
	private final Object LOCK = new Object();
	private List<OscMessageStats> stats;

	public IncomingOscMessageStats() {
		stats = new ArrayList<OscMessageStats>();
	}

	public void addMessageReceived(OscMessage msg, NetAddress address) {
		OscMessageStats stats = new OscMessageStats(msg.addrPattern(),
																								msg.typetag(), address,
																								msg.tcpConnection() == null ? null
																									: msg.tcpConnection().netAddress());
		synchronized (LOCK) {
			// indexOf relies on OscMessageStats.equals, so a message from a known stream reuses
			// the stored entry and the newly built object is discarded.
			int idx = this.stats.indexOf(stats);
			if (idx < 0) {
				this.stats.add(stats);
				// Re-sorting after each insertion keeps row indices in key order.
				Collections.sort(this.stats);
			} else { stats = this.stats.get(idx); }
		}
		// Counting happens outside the lock because ReceivingFrequency synchronizes itself.
		stats.addCurrentTimeToReceivingFrequency();
	}

	public int size() { synchronized (LOCK) { return stats.size(); } }

	public int getIncomingRate(int idx) {
		synchronized (LOCK) { return stats.get(idx).getAvgIncomingRate(); }
	}

	public void refreshMessages() {
		synchronized (LOCK) {
			Iterator<OscMessageStats> it = stats.iterator();
			while (it.hasNext()) {
				OscMessageStats s = it.next();
				// A stream created within the last second also reads 0 here, since its rate is
				// first set at the one-second tick, so it is removed too.
				if (s.getAvgIncomingRate() == 0) it.remove();
			}
		}
	}

	public NetAddress getAddress(int idx) {
		synchronized (LOCK) { return stats.get(idx).getAddress(); }
	}

	public String getTypeTag(int idx) {
		synchronized (LOCK) { return stats.get(idx).getTypeTag(); }
	}

	public String getAddressPattern(int idx) {
		synchronized (LOCK) { return stats.get(idx).getAddrPatt(); }
	}

	@Override
	public void oscEvent(OscMessage msg, int port) {
		NetAddress netAddress = new NetAddress(msg.address(), port);
		addMessageReceived(msg, netAddress);
	}
}
