package ix.graphs.signal;

import ix.graphs.dsp.FloatMean;
import ix.graphs.dsp.RateLimitedFloatMean;

import java.util.LinkedList;

/**
 * Class used to compact a signal when needed
 */
public class SignalCompactor
{
    /**
     * The max number of samples used to estimate the sampling period.
     */
    private final int MAX_NUM_SAMPLES_IN_MEAN = 1000;

    /**
     * The number of samples in the latest mean. Used for determining if the
     * sampling period should be considered uniform.
     */
    private int numSamplesInMean = 10;

    /**
     * The values of the compacted signal
     */
    private final LinkedList<Float> values;

    /**
     * The binSize
     */
    private long binSize;

    /**
     * The time of the next value to be added to the list
     */
    private long nextBinStartVal;

    /**
     * Determines if the sampling rate of the signal should be assumed to be
     * uniform or not.
     */
    private boolean assumeUniformSamplingRate;

    /**
     * The average sampling period of this signal. It is recomputed periodically.
     */
    private long avgSamplingPeriod;

    /**
     * The number of samples received. Used for determining when the number
     * of samples needed for a new estimation of the mean has been reached.
     */
    private int sampleCount = 0;

    /**
     * The current value
     */
    private FloatMean currentValue;

    /**
     * The mean over all compacted values
     */
    private RateLimitedFloatMean totalMean;

    /**
     * The artificial timestamp used when assuming a uniform sampling rate
     */
    private long prevArtificialTime = 0L;

    /**
     * The number of non-null values in the compacted signal
     */
    private int numNonNullVals;

    /**
     * The time when the last mark of seconds has been recorded. Used
     * to estimate the sampling rate.
     */
    private long prevSecondTime;

    public SignalCompactor()
    {
        values = new LinkedList<>();
        currentValue = new FloatMean();
        totalMean = new RateLimitedFloatMean();
    }

    /**
     * Resets the mean value
     */
    public void reset()
    {
        // nextBinStartVal and the sampling-period estimate and window survive a reset.
        currentValue.reset();
        values.clear();
        numNonNullVals = 0;
        sampleCount = 0;
        prevArtificialTime = 0;
        totalMean.reset();
    }

    public void setBinSize(long binSize)
    {
        this.binSize = binSize;
    }

    /**
     * Sets the assumeUniformSampling variable. If the sampling rate should be
     * considered uniform, this will pass true, otherwise false
     * @param uniform
     */
    public void setAssumeUniformSamplingRate(boolean uniform)
    {
        assumeUniformSamplingRate = uniform;
    }

    /**
     * This is the live list, so callers that remove non-null entries must call
     * decrementNumNonNullVals to keep the count matching.
     */
    public LinkedList<Float> getValues()
    {
        return values;
    }

    public long getNextTime()
    {
        return nextBinStartVal;
    }

    public int getNumNonNullVals()
    {
        return numNonNullVals;
    }

    public void decrementNumNonNullVals()
    {
        numNonNullVals--;
    }

    public RateLimitedFloatMean getMean()
    {
        return totalMean;
    }

    /**
     * Returns how many entries were appended to values, counting null gap fillers. An empty values
     * list, as after reset, sends the call down the first-sample path.
     */
    public int update(float val, long timeStamp)
    {
        if (values.size() == 0)
        {
            // edge case for first time
            values.addLast(val);
            numNonNullVals++;
            // The first sample is stored as is. It bypasses currentValue and totalMean, and the
            // first bin closes one binSize later.
            nextBinStartVal = timeStamp + binSize;
            prevSecondTime = timeStamp;
            sampleCount++;
            return 1;
        }

        // sampleCount is not cleared while the window grows, so each estimate spans every sample
        // since prevSecondTime.
        sampleCount++;

        // see if it's time to recalculate the sampling period
        if (sampleCount >= numSamplesInMean)
        {
            // the sampling period is the elapsed time divided by
            // the number of samples
            avgSamplingPeriod = (long) (1d / ((double) numSamplesInMean / (timeStamp - prevSecondTime)));

            // The estimate is elapsed time divided by window size, e.g. 10 samples over 500 time
            // units gives 50. The window grows by 10 per estimate, to at most 1000 samples.
            if (numSamplesInMean < MAX_NUM_SAMPLES_IN_MEAN)
            {
                // keep increasing the number of samples, but don't go over the max
                numSamplesInMean += 10;
            }
            else
            {
                // restart counting from current time if we've hit the max
                sampleCount = 0;
                // Once the window is full, each later estimate covers only the latest 1000
                // samples.
                prevSecondTime = timeStamp;
            }
        }

        // avgSamplingPeriod stays 0 until the first estimate, and truncates to 0 when elapsed time
        // is less than the window size. Either way real timestamps are used.
        if (avgSamplingPeriod > 0 && assumeUniformSamplingRate)
        {
            // if the sampling period has been calculated and we're assuming a
            // uniform sampling rate
            return uniformSamplingUpdate(val, timeStamp);
        }
        else
        {
            // default update if we're not assuming a uniform sampling rate
            return defaultUpdate(val, timeStamp);
        }
    }

    /**
     * Updates using artificial timestamps spaced by the estimated sampling
     * period, for signals with a roughly uniform sampling rate.
     * 
     * @param val
     * @param timeStamp
     * @return
     */
    private int uniformSamplingUpdate(float val, long timeStamp)
    {
        // from this point forward, we will save the times for this signal
        // starting with the real initial timestamp and adding the estimated
        // sampling period. If we get out of sync with the real time, then
        // we'll try to re-sync
        if (prevArtificialTime == 0L)
        {
            // we haven't initialized prevArtificialTime
            prevArtificialTime = timeStamp;
        }
        else
        {
            // compute the next time
            prevArtificialTime += avgSamplingPeriod;
        }

        // With a period of 50, falling more than 50000 behind jumps to real time. Between 50 and
        // 50000 behind, each sample gains an extra 50/50 = 1. Periods below 50 gain nothing.
        if (prevArtificialTime < timeStamp - avgSamplingPeriod * 1000)
        {
            // if we're very far behind, just jump to the current time
            prevArtificialTime = timeStamp;
        }
        else if (prevArtificialTime < timeStamp - avgSamplingPeriod)
        {
            // if we're a little behind, start catching up
            // but not too much so we don't upset our mean
            prevArtificialTime += avgSamplingPeriod / 50;
        }
        else if (prevArtificialTime > timeStamp)
        {
            // if we're ahead of the current time, just set it to
            // current time
            prevArtificialTime = timeStamp;
        }

        // Bins are filled by the estimated period times the sample count rather than by arrival
        // time. A prevArtificialTime of 0 means unset, which reset restores.
        return defaultUpdate(val, prevArtificialTime);
    }

    /**
     * compacts the signal given the new value.
     * 
     * @param val
     * @param timeStamp
     * @return
     */
    private int defaultUpdate(float val, long timeStamp)
    {
        // binSize must be positive before updates, or the gap loop never advances. With binSize
        // 10, nextBinStartVal 100 and time 135, three nulls are added (next 130), then the mean
        // closes the bin and 4 is returned.
        int count = 0;
        // if we have gaps in our recorded data, make sure to account for
        // them by adding nulls to the list until our next recorded time is
        // the next bin
        while (timeStamp > nextBinStartVal + binSize)
        {
            values.addLast(null);
            nextBinStartVal += binSize;
            count++;
        }

        // The sample is added before the boundary check, so the sample that crosses a boundary
        // counts in the bin it closes.
        currentValue.addToMean(val);

        if (timeStamp > nextBinStartVal)
        {
            // add the current mean to the series
            values.addLast(currentValue.getMean());

            // add the current mean to the overall mean
            totalMean.addToMean(currentValue.getMean());

            // reset current mean
            currentValue.reset();
            // increment counter
            numNonNullVals++;
            // increment bin start
            nextBinStartVal += binSize;
            count++;
        }
        return count;
    }

    public boolean isAssumeUniformSamplingRate()
    {
        return assumeUniformSamplingRate;
    }
}
