/*
 * Identifies one stream of OSC messages and measures its rate in messages per second. Identity,
 * order and hash all come from one key string built once in the constructor. Without a TCP peer
 * the key is the source address, port, pattern and type tag; with one it is the local port, the
 * peer address and port, the pattern and the type tag. The first receipt creates a
 * ReceivingFrequency, whose shared scheduler copies the count into the rate every second.
 */
package ix.graphs.io.osc;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class OscMessageStats implements Comparable<OscMessageStats> {
	private String addrPatt, typeTag;
	private NetAddress sourceAddress;
	private com.norrorel.ix.netP5.NetAddress client;
	private ReceivingFrequency incomingFreq;
	private String equalsString;

	public OscMessageStats(String addrPatt, String typeTag, NetAddress address,
			com.norrorel.ix.netP5.NetAddress client) {
		this.addrPatt = addrPatt;
		this.typeTag = typeTag;
		this.sourceAddress = address;
		this.client = client;

		// For example, without a TCP peer, port 8000, pattern /a and tag f give the source address
		// followed by "8000 /a f"; the TCP form begins with the port instead.
		if (client == null)
			equalsString = String.format("%s %d %s %s", address.getAddress(),
					address.getPort(), addrPatt, typeTag);
		else
			equalsString = String.format("%d %s %d, %s %s", address.getPort(),
					client.address(), client.port(), addrPatt, typeTag);
	}

	public String getAddrPatt() { return addrPatt; }

	public String getTypeTag() { return typeTag; }

	public NetAddress getAddress() { return sourceAddress; }

	public void addCurrentTimeToReceivingFrequency() {
		if (incomingFreq == null)
			incomingFreq = new ReceivingFrequency();
		incomingFreq.addToReceivedCount();
	}

	public int getAvgIncomingRate() {
		if (incomingFreq == null)
			return 0;
		return incomingFreq.getAvgRate();
	}

	private static class ReceivingFrequency {
		/**
		 * A single scheduler thread serves every instance, and each new instance adds its own
		 * one-second task to it.
		 */
		private static final ScheduledExecutorService executor = Executors
				.newSingleThreadScheduledExecutor();
		private int updateCount;
		private int avgRate;

		{
			updateCount = 0;
		}

		public ReceivingFrequency() {
			executor.scheduleAtFixedRate(new Runnable() {
				@Override
				public void run() { updateRate(); }
			}, 1, 1, TimeUnit.SECONDS);
		}

		/**
		 * Counts receipts since the last tick.
		 */
		public synchronized void addToReceivedCount() { updateCount++; }

		/**
		 * Every second the count becomes the rate and restarts, so getAvgRate reports the last
		 * full second. For example, 25 receipts within one second read as 25 until the next tick,
		 * and the rate reads 0 before the first tick.
		 */
		private synchronized void updateRate() {
			avgRate = updateCount;
			updateCount = 0;
		}

		public synchronized int getAvgRate() { return avgRate; }
	}

	/**
	 * @return < 0 if this object is less than s, > 0 if this object
	 * is greater than s, and = 0 if this object is the same as s
	 */
	@Override
	public int compareTo(OscMessageStats s) {
		return equalsString.compareTo(s.equalsString);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof OscMessageStats) {
			OscMessageStats stats = (OscMessageStats) obj;
			return equalsString.equals(stats.equalsString);
		} else
			return false;
	}

	@Override
	public int hashCode() { return equalsString.hashCode(); }
}
