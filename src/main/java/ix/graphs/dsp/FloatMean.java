package ix.graphs.dsp;

/**
 * A running mean of the values added and not yet removed.
 */
public class FloatMean {
    private double sum;
    private int numValues;

    public synchronized void addToMean(float val) {
        sum += val;
        numValues++;
    }

    public synchronized void removeFromMean(float val) {
        sum -= val;
        numValues--;
    }

    public synchronized void reset() {
        sum = 0;
        numValues = 0;
    }

    /**
     * 0 while the mean holds no values.
     */
    public synchronized float getMean() {
        return numValues == 0 ? 0f : (float) (sum / numValues);
    }

    public synchronized int getNumValuesInMean() {
        return numValues;
    }
}
