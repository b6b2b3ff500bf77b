package ix.graphs.signal;

import com.ix.processing.PRunnable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Takes incoming data packets and separates channels.
 * 
 */
public class SignalCache  implements PRunnable {
	
	public final long INIT_TIME = System.nanoTime();
	
	//all available signals to this computer
	private final Set<Signal> availableSignals;
	/**
	 * Copy of availableSignals, kept sorted by compareTo for getAvailableSignals.
	 */
	private final List<Signal> availableSignalsList;
	
	//signals that are being accessed somewhere
	private final Map<Signal, Integer> sigUseSemaphore;
	
	//accessed signals
	private final Map<Signal, SignalTimeSeries> signals;
	
	private final List<SignalCacheListener> listeners;
	
	private final SignalBuffer sigBuff;
	
	public SignalCache(SignalBuffer buff) {
		availableSignals = new HashSet<>();
		availableSignalsList = new ArrayList<>();
		
		// A HashMap guarded by synchronized(sigUseSemaphore). signals is concurrent because run
		// reads it without that lock.
		sigUseSemaphore = new HashMap<>();
		signals = new ConcurrentHashMap<>();
		
		listeners = new ArrayList<>();
		
		sigBuff = buff;
	}
	
	public List<Signal> getAvailableSignals(){
		return Collections.unmodifiableList(availableSignalsList);
	}
	
	@Override
	public void run() {
		extractSignalDataFromBuffer();
	}

	private void extractSignalDataFromBuffer(){
		Signal id;
		boolean timeAccountedFor;
		int numNewPackets;
		SignalTimeSeries signalTimeSeries;
		SignalPacket packet;
		Map<Signal,Float> packetData;
		List<Long> timeArray;
		List<Float> dataArray;
		
		// Snapshot of the count. Packets that arrive during the loop are left for the next run.
		numNewPackets = sigBuff.size();
		
		for (int i=0; i<numNewPackets; i++){
			//the buffer append method must append at the end of the linked list
			packet = sigBuff.pop();
			packetData = packet.getData();
			timeAccountedFor = false;
			
			for(Iterator<Signal> idIterator = packetData.keySet().iterator(); idIterator.hasNext();){
				id = idIterator.next();

				if(!availableSignals.contains(id)){
					availableSignals.add(id);
					availableSignalsList.add(id);
					Collections.sort(availableSignalsList);
					// Listeners are called on the thread running run, once for each newly seen
					// signal.
					notifyListeners(SignalCacheEvent.SIGNALS_AVAILABLE_CHANGE);
				}

				// Data is kept only for accepted signals. Others are just recorded as available.
				if(!signals.containsKey(id))
					continue;

				signalTimeSeries = signals.get(id);
				dataArray = signalTimeSeries.data();

				// once the size limit is reached, overwrite entries in ring-buffer order
				if(dataArray.size() >= signalTimeSeries.sizeLimit()){
					// Example: sizeLimit 100, a full list of 100 and a dataCount of 250 give
					// position 50.
					int position = (int) (signalTimeSeries.dataCount() % dataArray.size());
					dataArray.set(position, packetData.get(id));
				}else
					dataArray.add(packetData.get(id));

				signalTimeSeries.dataCount(signalTimeSeries.dataCount()+1);

				// The packet time is written once per packet, into the list of the first accepted
				// signal in it.
				if(!timeAccountedFor){

					timeArray = signalTimeSeries.timeStamps();

					// once the size limit is reached, overwrite entries in ring-buffer order
					if(timeArray.size() >= signalTimeSeries.sizeLimit()){
						int position = (int) (signalTimeSeries.timeCount() % timeArray.size());
						timeArray.set(position, packet.getTimeStamp());
					}else
						timeArray.add(packet.getTimeStamp());
					timeAccountedFor = true;
				}

				signalTimeSeries.timeCount(signalTimeSeries.timeCount()+1);
			}
		}
	}
	
	/**
	 * Adds the signal to the accepted signals and increments its use count.
	 * A newly accepted signal shares the time stamps of an accepted signal that shares time with it.
	 * @param idToAccept
	 */
	public void acceptSignal(Signal idToAccept){
		// The lock makes the lookup, the creation of the series and the count update atomic
		// against dismissSignal.
		synchronized (sigUseSemaphore) {
			SignalTimeSeries signalTimeSeries = signals.get(idToAccept);
			if(signalTimeSeries == null){
				List<Long> timeStamps = null;
				long timeCount = 0;
				// Reuses the same list object, so time stamps written through either series appear
				// in both. timeCount is copied so the ring position continues.
				for (Signal id : signals.keySet()) {
					if(idToAccept.isSharingTime(id)){
						timeStamps = signals.get(id).timeStamps();
						timeCount = signals.get(id).timeCount();
						break;
					}					
				}
				if(timeStamps == null){
					timeStamps = new ArrayList<Long>();
				}
				
				signalTimeSeries = SignalTimeSeries.wrap(new ArrayList<Float>(), timeStamps);
				signalTimeSeries.timeCount(timeCount);
				signals.put(idToAccept, signalTimeSeries);
			}
			// Counts the uses of the signal. Each accept must be matched by a dismiss before the
			// series is removed.
			Integer useSem = sigUseSemaphore.get(idToAccept);
			if(useSem == null)
				sigUseSemaphore.put(idToAccept, 1);
			else
				sigUseSemaphore.put(idToAccept, useSem+1);
		}
	}
	
	/**
	 * Remove signal from accepted signals once all its uses have dismissed it.
	 * If the signal is not currently accepted this method will have no effect.
	 * @param id
	 */
	public void dismissSignal(Signal id){
		synchronized (sigUseSemaphore) {
			Integer useSem = sigUseSemaphore.get(id);
			if(useSem != null){
				useSem--;
				if(useSem <= 0){
					// A shared time stamp list stays alive through other series that still hold
					// it.
					signals.remove(id);
					sigUseSemaphore.remove(id);
				}else{
					sigUseSemaphore.put(id, useSem);
				}
			}
		}
	}
	
	/**
	 * Returns read-only views of the time series of the signals in the group, in the order of the group.
	 * <p>
	 * if a signal included in the group is not found it will be represented as an empty signal.
	 * </p>
	 * @param group
	 * @return
	 */
	public List<SignalTimeSeries> getSignals(SignalIdGroups.SignalGroup group){
		// A missing signal gets an empty series, so the result matches the group in size and
		// order.
		List<SignalTimeSeries> signalTimeSeriesList = new ArrayList<>(group.size());
		for (Signal id : group) {
			SignalTimeSeries signalTimeSeries = signals.get(id);
			if(signalTimeSeries == null){
				signalTimeSeriesList.add(SignalTimeSeries.newEmptySignal());
			}else{
				signalTimeSeriesList.add(signalTimeSeries.asReadOnlySignal());
			}
		}
		return signalTimeSeriesList;
	}
	
	/**
	 * @param id
	 * @return A read-only view of the signal's time series, or an empty signal if it is not found.
	 */
	public SignalTimeSeries getSignal(Signal id){
		SignalTimeSeries signalTimeSeries = signals.get(id);
			if(signalTimeSeries == null){
				return SignalTimeSeries.newEmptySignal();
			}else{
				return signalTimeSeries.asReadOnlySignal();
			}
	}
	
	public void addSignalCacheListener(SignalCacheListener l){
		// A plain ArrayList. Adding or removing a listener from inside a notification throws
		// ConcurrentModificationException.
		listeners.add(l);
	}
	
	public void removeListener(SignalCacheListener l){
		listeners.remove(l);
	}
	
	private void notifyListeners(SignalCacheEvent e){
		for ( SignalCacheListener l : listeners) {
			l.receiveSignalCacheEvent(e);
		}
	}
	
	@Override
	public String toString() {
		String msg = "";
		for (Map.Entry<Signal, SignalTimeSeries> e : signals.entrySet()) {
			msg += String.format(" [%s: %s] ", e.getKey().toString(), e.getValue().toString());
		}
		return msg;
	}
	
	 public static enum SignalCacheEvent {
		SIGNALS_AVAILABLE_CHANGE
	}
	
	public interface SignalCacheListener {
		void receiveSignalCacheEvent(SignalCacheEvent e);
	}
	
}
