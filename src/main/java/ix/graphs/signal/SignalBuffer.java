package ix.graphs.signal;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Used as a buffer for moving signal packets from one thread to another.
 * <p>
 * When the buffer holds more than {@code QUEUE_SIZE_LIMIT} packets, the oldest packet is dropped.
 * </p>
 */
public class SignalBuffer implements SignalListener{
	
	/**
	 * 10,000 packets. The check uses ">", so the queue settles at 10,001 entries once full.
	 */
	private final int QUEUE_SIZE_LIMIT = 1000*10;
	
	private final ConcurrentLinkedQueue<SignalPacket> incomingData;
	
	private AtomicInteger size;

	public SignalBuffer() {
		incomingData = new ConcurrentLinkedQueue<SignalPacket>();
		size = new AtomicInteger();
	}
	
	/**
	 * @return A count of the packets added and removed, not necessarily the number of packets in the buffer.
	 */
	public int size(){
		return size.intValue();
	}
	
	/**
	 * 
	 * @return The first inserted data packet, or null if the buffer is empty.
	 */
	public SignalPacket pop(){
		// Decrements even when the queue is empty, so the count can fall below the real number of
		// packets.
		size.decrementAndGet();
		return incomingData.poll();
	}
	
	@Override
	public void receive(SignalPacket p) {
		// ConcurrentLinkedQueue.size() walks the whole queue on every call.
		if(incomingData.size() > QUEUE_SIZE_LIMIT){
			size.decrementAndGet();
			incomingData.poll();
		}
		
		incomingData.add(p);
		size.incrementAndGet();
	}
}
