/*
 * Tracks the display time in nanoseconds that visualizers share: each run call advances it by the
 * elapsed real time scaled by the scroll speed, snapping to the real clock when close to it. It
 * also holds the visible time range and notifies listeners synchronously of range, speed, pause
 * and time changes.
 */
package ix.graphs.visualizer;

import com.ix.processing.PRunnable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class Timing implements PRunnable {

	private static final long INIT_TIME = System.nanoTime();
			
	private final List<TimingListener> listeners = new CopyOnWriteArrayList<TimingListener>();
	
	private boolean currentTime = true;
	private AtomicLong time;
	private long prevCurrentTime;

	
	/**
	 * Ten seconds in nanoseconds.
	 */
	private long timeRange = 10000000000L;
	/**
	 * 0 means paused; 2 means real-time speed, as run scales by 2^(index-2).
	 */
	private int scrollSpeedIndex;
	
	public Timing() {
		time = new AtomicLong(System.nanoTime());
		prevCurrentTime = time.get();
		scrollSpeedIndex = 2;
	}
	
	public long getInitTime() {
		return INIT_TIME;
	}
	
	public int getTotalElapsedTime(TimeUnit u) {
		long elapsedTime = System.nanoTime()-INIT_TIME;
		return getTime(elapsedTime, u);
	}
	
	public boolean isCurrentTime() {
		return currentTime;
	}
	
	public int getTime(TimeUnit u) {
		return getTime(time.get()-INIT_TIME, u);
	}
	
	/**
	 * Example: 61,500,000,000 ns gives MINUTES 1, SECONDS 1, MILLISECONDS 500; any other unit
	 * returns -1.
	 */
	private int getTime(long time, TimeUnit u) {
		switch(u) {
		case MILLISECONDS:
			return (int)(((time % 60000000000L) / 1000000L) % 1000L);
		case SECONDS:
			return (int)((time % 60000000000L) / 1000000000L);
		case MINUTES:
			return (int)(time / 60000000000L);
		}
		
		return -1;
	}

	public void setTimeRange(long timeRange) {
		// Never below one second, so repeated halving stops at 1,000,000,000 ns.
		this.timeRange = Math.min(Math.max(timeRange, 1000000000L), Long.MAX_VALUE);
		notifyListeners(TimingEvent.UPDATE);
	}
	
	public long getTimeRange() {
		return timeRange;
	}
	
	public void increaseTimeRange() {
		setTimeRange(getTimeRange()*2);
	}

	public void decreaseTimeRange() {
		setTimeRange(getTimeRange()/2);
	}
	
	public void setTime(long startTime) {
		time.set(startTime);
		notifyListeners(TimingEvent.UPDATE_HISTORY);
	}
	
	public long getTime() {
		return time.get();
	}
	
	public void setScrollSpeed(int value) {
		scrollSpeedIndex = value;
		notifyListeners(TimingEvent.UPDATE);
	}
	
	public int getScrollSpeed() {
		return scrollSpeedIndex;
	}
	
	/**
	 * Unpausing always resets to speed index 2, not the speed set before pausing.
	 */
	public void setPaused(boolean paused) {
		if(paused) {
			scrollSpeedIndex = 0;
		} else {
			scrollSpeedIndex = 2;
		}
		notifyListeners(TimingEvent.UPDATE_PAUSE);
	}

	public boolean isPaused() {
		return scrollSpeedIndex == 0;
	}

	@Override
	public void run() {
		long curTime = System.nanoTime();
		long diff = Math.max(curTime - prevCurrentTime, 0);
		/*
		* adjust the current time according to the scroll speed index and the true time
		*/
		synchronized(time) {
			double scrollSpeed = 0;
			// Index 3 runs at 2x, 1 at 0.5x, -1 at -0.5x and -2 at -1x, moving backwards.
			if(scrollSpeedIndex < 0) {
				scrollSpeed = -Math.pow(2, -scrollSpeedIndex-2);
			} else if(scrollSpeedIndex > 0) {
				scrollSpeed = Math.pow(2, scrollSpeedIndex-2);
			}

			long adjustment = (long) (scrollSpeed * diff);
			long nextFrameTime = time.get() + adjustment;

			// Within 10 ms of now, or ahead of it, snap to the real clock and mark the view as
			// live.
			if(System.nanoTime()-nextFrameTime < 10000000L) {
				nextFrameTime = System.nanoTime();
				currentTime = true;
			} else {
				currentTime = false;
			}
			// Time never goes before class load.
			nextFrameTime = Math.max(INIT_TIME, nextFrameTime);
			
			// Fires UPDATE_HISTORY on every call, while the time lock is held.
			setTime(nextFrameTime);
		}
		
		prevCurrentTime = curTime;
	}
	
	public static interface TimingListener {
		public void receiveTimingEvent(TimingEvent e);
	}
	
	public static enum TimingEvent {
		UPDATE,
		UPDATE_HISTORY,
		UPDATE_PAUSE;
	}
	
	public void addListener(TimingListener l) {
		// Duplicate registrations are ignored.
		if(listeners.contains(l)) return;
		listeners.add(l);
	}

	public void removeListener(TimingListener l) {
		listeners.remove(l);
	}

	private void notifyListeners(TimingEvent e) {
		for (TimingListener l : listeners)
			l.receiveTimingEvent(e);
	}

}
