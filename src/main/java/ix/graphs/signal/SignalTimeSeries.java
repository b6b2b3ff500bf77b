package ix.graphs.signal;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * data and time are ring buffers, and dataCount and timeCount are totals ever written. A position
 * indexes all samples written, and only the latest size() of them are held.
 */
public class SignalTimeSeries implements Iterable<SignalSample>
{
    
    /** The maximum number of samples to store in memory */
    protected final int SIZE_LIMIT = 1000000;

    /** The signal data values */
    protected List<Float> data;

    /** The signal time values */
    protected List<Long> time;

    /** The number of data values written */
    protected long dataCount;

    /** The number of time values written */
    protected long timeCount;

    private SignalTimeSeries()
    {
        // private constructor: only the nested classes can subclass
    }

    /**
     * 
     * @return the number of samples in the sample set
     * @throws UnsupportedOperationException Implementing classes may choose
     *             to not implement sampleCount() or some other optional feature.
     */
    public final long sampleCount()
    throws
    UnsupportedOperationException
    {
        // A sample exists only once both its value and its time have been written. The base count
        // methods throw, so only subclasses can answer.
        return Math.min(this.dataCount(),this.timeCount());
    }
    
    /**
     * The number of data points stored in the signal.
     * However, the signal may not be buffered in an array
     * size the same as the number of data points in the 
     * array.
     * 
     * @return the size of the signal sample set
     * @throws UnsupportedOperationException Implementing classes may choose
     *             to not implement size() if they choose not to implement the
     *             part of the interface with an internal buffer.
     */
    public final int size()
    throws
    UnsupportedOperationException
    {        
        // Both buffers must be present; newEmptySignal supplies empty lists instead.
        if(data == null || time == null)
        {
            throw new UnsupportedOperationException();
        }
        
        return Math.min(data.size(),time.size());
    }

    /**
     * 
     * @return the maximum number of samples signal may have at any one time
     */
    public final int sizeLimit()
    {
        return SIZE_LIMIT;
    }

    /**
     * 
     * @return the data values
     * @throws UnsupportedOperationException Implementing classes may choose
     *             to not implement data() if they choose not to implement the
     *             part of the interface with an internal buffer.
     */
    public List<Float> data()
    throws
    UnsupportedOperationException
    {
        throw new UnsupportedOperationException();
    }

    /**
     * 
     * @return the timestamps
     * @throws UnsupportedOperationException Implementing classes may choose
     *             to not implement timeStamps() if they choose not to 
     *             implement the part of the interface with an internal buffer.
     */
    public List<Long> timeStamps()
    throws
    UnsupportedOperationException
    {
        throw new UnsupportedOperationException();
    }

    /**
     * 
     * @return the number of data values in the signal
     * @throws UnsupportedOperationException Implementing classes may choose
     *             to not implement dataCount() if they choose not to 
     *             implement the part of the interface with an internal buffer.
     */
    public long dataCount()
    throws
    UnsupportedOperationException
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Set the number of data values in the signal.
     * @param dataCount number of data values
     * @throws UnsupportedOperationException Implementing classes may choose
     *             to not implement dataCount(long) if they choose not to 
     *             implement the part of the interface with an internal buffer.
     */
    public void dataCount(long dataCount)
    throws
    UnsupportedOperationException
    {
        throw new UnsupportedOperationException();
    }

    /**
     * 
     * @return the number of time data values in the signal
     * @throws UnsupportedOperationException Implementing classes may choose
     *             to not implement timeCount() if they choose not to 
     *             implement the part of the interface with an internal buffer.
     */
    public long timeCount()
    throws
    UnsupportedOperationException
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Set the number of time data values in the signal.
     * @param timeCount number of time data values
     * @throws UnsupportedOperationException Implementing classes may choose
     *             to not implement timeCount(long) if they choose not to 
     *             implement the part of the interface with an internal buffer.
     */
    public void timeCount(long timeCount)
    throws
    UnsupportedOperationException
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Append a SignalSample.
     * @param value
     * @throws UnsupportedOperationException Implementing classes may choose
     *             to not implement append(SignalSample) if they choose not to 
     *             implement the part of the interface with an internal buffer.
     */
    public void append(SignalSample value)
    throws
    UnsupportedOperationException
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Get the SignalSample at the given position.
     * @param position position in the current buffer
     * @return SignalSample at the given position
     * @throws IndexOutOfBoundsException tried to access data out of buffer
     */
    public SignalSample get(long position)
    throws
    IndexOutOfBoundsException
    {
        // Valid positions are sampleCount - size up to sampleCount - 1. With 10100 written into
        // 100 slots, that is 10000 to 10099.
        if(position >= this.sampleCount() || position < this.sampleCount() - this.size())
        {
            System.out.println("this.sampleCount(): " + this.sampleCount());
            System.out.println("this.size(): " + this.size());
            System.out.println("position: " + position);

            throw new IndexOutOfBoundsException();
        }

        // Each buffer is offset by its own count. For sig2 in main, get(0) maps to time slot
        // (10100-100)%10100 = 10000 and data slot 0, so time 10000 pairs with value 10000.
        int timePos = (int) ((timeCount - this.sampleCount() + position) % time.size());
        int dataPos = (int) ((dataCount - this.sampleCount() + position) % data.size());

        return new SignalSample(time.get(timePos), data.get(dataPos));
    }

    @Override
    public String toString()
    {
        return String.format("{Sample Count: %d; Size: %d}",
            this.sampleCount(),
            this.size());
    }

    /**
     * The same lists are shared and only the counts are copied, so later writes through the
     * original show up here.
     */
    public SignalTimeSeries asReadOnlySignal()
    {
        SignalTimeSeries signalTimeSeries = new ReadOnlySignalTimeSeries(data,time);
        signalTimeSeries.dataCount = this.dataCount;
        signalTimeSeries.timeCount = this.timeCount;
        return signalTimeSeries;
    }

    public static SignalTimeSeries newEmptySignal()
    {
        // An iterator on this yields no samples.
        return new ReadOnlySignalTimeSeries(new ArrayList<Float>(0), new ArrayList<Long>(0));
    }

    public long findPosition(long timestamp)
    {
        // Returns 0 when empty, although get(0) would then throw.
        if(this.sampleCount() <= 0)
        {
            return 0;
        }
        
        //binary search
        long idxMin = this.sampleCount() - this.size();
        long idxMax = this.sampleCount() - 1;

        long idxMid = 0;

        // Assumes timestamps never decrease with position.
        while (idxMax >= idxMin)
        {
            idxMid = (idxMin + idxMax) / 2;

            // Compare middle of array to value
            long time = this.get(idxMid).timeStamp();

            if(time < timestamp)
            {
                idxMin = idxMid + 1;
            }
            else if(time > timestamp)
            {
                idxMax = idxMid -1;
            }
            else
            {
                break;
            }
        }
        
        //Figure out the nearest item
        long leastDiff = -1;
        long bestPosition = 0;
        // The search can stop one position off, so the candidates idxMid-1 to idxMid+1 are clamped
        // to the stored range. On equal distance the earliest wins.
        for(long i = 0; i < 3; i++)
        {
            long position = Math.min(Math.max(idxMid - 1 + i, this.sampleCount() - this.size()), this.sampleCount() - 1);
            long time = this.get(position).timeStamp();
                
            long diff = Math.abs(time - timestamp);
            if(diff < leastDiff || leastDiff == -1)
            {
                leastDiff = diff;
                bestPosition = position;
            }
        }

        return bestPosition;
    }

    /**
     * The caller's lists are wrapped without copying. Both counts start at 0, so they must be set
     * before get can succeed.
     */
    public static SignalTimeSeries wrap(List<Float> data, List<Long> time)
    {
        return new ReadAndWriteSignalTimeSeries(data, time);
    }
    
    @Override
    public Iterator<SignalSample> iterator()
    {
    	return new ReadOnlySignalTimeSeriesIterator();
    }


    private class ReadOnlySignalTimeSeriesIterator implements Iterator<SignalSample>
    {
               
        private int count = 0;
        /**
         * Each buffer starts at the slot get(sampleCount - size) reads, so every value pairs with
         * the same time stamp as in get. An empty buffer starts at 0 and yields nothing.
         */
        private int dataPos = size() == 0 ? 0 : (int) Math.floorMod(SignalTimeSeries.this.dataCount - size(), (long) SignalTimeSeries.this.data.size());
        private int timePos = size() == 0 ? 0 : (int) Math.floorMod(SignalTimeSeries.this.timeCount - size(), (long) SignalTimeSeries.this.time.size());
        
        public ReadOnlySignalTimeSeriesIterator()
        {   
        }

        public boolean hasNext()
        {
            // Iteration length follows the data buffer alone.
            return count < SignalTimeSeries.this.data.size();
        }

        public SignalSample next()
        {
        	float dataVal = data.get(dataPos); 
        	long timeStamp = time.get(timePos);
        	
        	dataPos = (dataPos + 1) % data.size();
        	timePos = (timePos + 1) % time.size();
        	
        	count++;
        	
        	return new SignalSample(timeStamp, dataVal);
        }

        public void remove() throws UnsupportedOperationException
        {
            throw new UnsupportedOperationException();
        }
    }
    /**
     * Reads work, but data(), timeStamps() and append throw ReadOnlySignalException. The inherited
     * count setters throw UnsupportedOperationException.
     */
    private static class ReadOnlySignalTimeSeries extends SignalTimeSeries
    {
        public ReadOnlySignalTimeSeries(List<Float> data, List<Long> time)
        {
            super();
            this.data = data;
            this.time = time;
        }
        
        @Override
        public long dataCount()
        {
            return dataCount;
        }

        @Override
        public long timeCount()
        {
            return timeCount;
        }

        @Override
        public List<Float> data()
        throws
        ReadOnlySignalException
        {
            throw new ReadOnlySignalException();
        }

        @Override
        public List<Long> timeStamps()
        throws
        ReadOnlySignalException
        {
            throw new ReadOnlySignalException();
        }


        @Override
        public void append(SignalSample value)
        throws
        ReadOnlySignalException
        {
            throw new ReadOnlySignalException();
        }
    }

    /**
     * append is not overridden and still throws. Writes go through the returned lists and the
     * count setters.
     */
    private static class ReadAndWriteSignalTimeSeries extends SignalTimeSeries
    {
        public ReadAndWriteSignalTimeSeries(List<Float> floatBuff, List<Long> timeBuff)
        {
            super();
            data = floatBuff;
            time = timeBuff;
        }

        public List<Float> data()
        {
            return data;
        }

        public List<Long> timeStamps()
        {
            return time;
        }

        public long dataCount()
        {
            return dataCount;
        }

        public long timeCount()
        {
            return timeCount;
        }

        public void dataCount(long dataCount)
        {
            this.dataCount = dataCount;
        }

        public void timeCount(long timeCount)
        {
            this.timeCount = timeCount;
        }
    }
    
    /**
     * Callers that catch UnsupportedOperationException also catch this.
     */
    public static class ReadOnlySignalException extends UnsupportedOperationException
    {
        private static final long serialVersionUID = -3006699062718764612L;
        // exception class for read-only signals
    }
    
    /**
     * Two series share one time buffer with data of different lengths. sig1's get(0) gives time 0
     * and value 0, and sig2's gives time 10000 and value 10000.
     */
    public static void main(String[] args)
    {
        ArrayList<Float> data1 = new ArrayList<>();
        ArrayList<Float> data2 = new ArrayList<>();
        ArrayList<Long> time = new ArrayList<>();
        
        SignalTimeSeries signalTimeSeries1 = wrap(data1, time);
        SignalTimeSeries signalTimeSeries2 = wrap(data2, time);
        
        for(int i = 0; i < 10000; i++)
        {
            data1.add((float) i);
            time.add( (long) i);
        }
        
        for(int i = 10000; i < 10100; i++)
        {
            data1.add((float) i);
            data2.add((float) i);
            time.add((long) i);
        }
        
        signalTimeSeries1.dataCount(10100L);
        signalTimeSeries2.dataCount(100L);
        
        signalTimeSeries1.timeCount(10100L);
        signalTimeSeries2.timeCount(10100L);
        
        
        System.out.println("sig1 val: " + signalTimeSeries1.get(0).floatValue());
        System.out.println("sig1 time: " + signalTimeSeries1.get(0).timeStamp());
        System.out.println("sig2 val: " + signalTimeSeries2.get(0).floatValue());
        System.out.println("sig2 time: " + signalTimeSeries2.get(0).timeStamp());
        
        System.out.println("Size limit: " + signalTimeSeries1.sizeLimit());

        for(int i = 0; i < 100; i++)
        {
            System.out.println(signalTimeSeries1.get(i));
        }
    }
}
