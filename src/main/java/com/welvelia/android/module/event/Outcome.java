package com.welvelia.android.module.event;

/**
 * Common Outcome implementation for Manager modules.
 *
 */
public class Outcome {

    /**
     * Outcome code relevant values.
     */
    public static enum OutcomeCode {
        OK, ERROR
    }

    /**
     * The related outcome code value.
     */
    private OutcomeCode result = null;

    /**
     * Default constructor.
     *
     * @param rc outcome code
     */
    public Outcome(final OutcomeCode rc) {
        // The result may be null; it is stored as given and setResult can replace it later.
        setResult(rc);
    }


    public OutcomeCode getResult() {
        return result;
    }

    public void setResult(final OutcomeCode result) {
        this.result = result;
    }

}
