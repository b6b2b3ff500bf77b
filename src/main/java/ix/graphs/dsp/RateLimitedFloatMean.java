package ix.graphs.dsp;

/**
 * A running mean whose reported value is refreshed at most once every REFRESH_PERIOD_NANOS, so
 * that a line drawn at the mean every frame does not jitter. Values are still counted as they
 * come.
 */
public class RateLimitedFloatMean extends FloatMean {
    private static final long REFRESH_PERIOD_NANOS = 250_000_000L;

    private float reportedMean;
    private long lastRefreshTime;
    private boolean refreshed;

    @Override
    public synchronized void reset() {
        super.reset();
        refreshed = false;
    }

    @Override
    public synchronized float getMean() {
        final long now = System.nanoTime();
        if (!refreshed || now - lastRefreshTime >= REFRESH_PERIOD_NANOS) {
            reportedMean = super.getMean();
            lastRefreshTime = now;
            refreshed = true;
        }
        return reportedMean;
    }
}
