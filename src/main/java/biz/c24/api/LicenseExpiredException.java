package biz.c24.api;

/**
 * Thrown when a licence was read but its expiry date has passed.
 */
public class LicenseExpiredException extends LicenseException {

    private static final long MILLIS_PER_DAY = 24 * 60 * 60 * 1000L;

    private final boolean evaluation;
    private final long expiryMillis;

    public LicenseExpiredException(String message, boolean evaluation, String expiryDate, long expiryMillis) {
        super(message);
        this.evaluation = evaluation;
        this.expiryMillis = expiryMillis;
    }

    /** Whether the expired licence was an evaluation licence. */
    public boolean isEvaluation() {
        return evaluation;
    }

    public long getExpiryMillis() {
        return expiryMillis;
    }

    /**
     * The whole days passed since the licence expired, at most <code>max</code>.
     */
    public int daysSinceExpiry(int max) {
        long days = (System.currentTimeMillis() - expiryMillis) / MILLIS_PER_DAY;
        return (int) Math.min(days, max);
    }
}
