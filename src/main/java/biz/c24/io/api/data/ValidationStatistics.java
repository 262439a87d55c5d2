package biz.c24.io.api.data;

import java.io.Serializable;

/**
 * Counts of the checks a {@link ValidationManager} has made since its last validation started.
 */
public class ValidationStatistics implements Serializable {

    private final Counter rules = new Counter();

    /**
     * @return the counter of rule checks
     */
    public ValidationStatistics.Counter getRules() {
        return rules;
    }

    /**
     * Sets every count back to zero.
     */
    void reset() {
        rules.reset();
    }

    /**
     * Counts passed and failed checks of one kind.
     */
    public static class Counter implements Serializable {

        private int passed;
        private int failed;

        /**
         * Counts one check.
         *
         * @param passed whether the check passed
         * @return the given result, so a check can be counted where it is tested
         */
        public boolean increment(boolean passed) {
            if (passed) {
                this.passed++;
            } else {
                failed++;
            }
            return passed;
        }

        /**
         * @return the number of checks that passed
         */
        public int getPassed() {
            return passed;
        }

        /**
         * @return the number of checks that failed
         */
        public int getFailed() {
            return failed;
        }

        void reset() {
            passed = 0;
            failed = 0;
        }
    }
}
