package ix.graphs.signal;

public class SignalSample
{
    /** The time of the sample */
    private final long time;

    /** The value of the sample */
    private final float value;

    public SignalSample(long time, float value)
    {
        this.time = time;
        this.value = value;
    }

    public float floatValue()
    {
        return value;
    }

    public long timeStamp()
    {
        return time;
    }

    @Override
    public String toString()
    {
        return String.format("{Time: %s; Data: %s}",
            Long.toString(time),
            Float.toString(value));
    }

    /**
     * Should not be used in collections management
     */
    @Override
    public int hashCode()
    {
        // Equal samples always hash alike. For example, time 1234 and value 2.5 give (int)(12 +
        // 2.5) = 14.
        return (int) (time / 100 + value);
    }

    /**
     * Should not be used in collections management
     */
    @Override
    public boolean equals(Object o)
    {
        if (o instanceof SignalSample)
        {
            SignalSample sample = (SignalSample) o;
            if (sample.time != this.time)
                return false;
            // Float comparison with != means a NaN value never equals itself, while 0.0 equals
            // -0.0.
            if (sample.value != this.value)
                return false;
            return true;
        }
        else
        {
            return false;
        }
    }
}
