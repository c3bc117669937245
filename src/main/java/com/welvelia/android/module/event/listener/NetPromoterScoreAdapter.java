package com.welvelia.android.module.event.listener;

import com.welvelia.android.applicationmanager.init.CompatibilityTask;
import com.welvelia.android.module.event.Module;
import com.welvelia.android.sea.common.SeaTypes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Timer;
import java.util.TimerTask;

public abstract class NetPromoterScoreAdapter extends NoOpModuleEventListener {

    private static final Logger LOG = LoggerFactory.getLogger(NetPromoterScoreAdapter.class);

    /**
     * With the defaults, the score is reported 2000 ms after the manager start, never sooner than
     * 1000 ms after the module ends.
     */
    private long timeoutMs = 2000;
    private long delay = 2000;

    /**
     * Default constructor
     */
    public NetPromoterScoreAdapter() {
        // constructor
    }

    /**
     * specific constructor
     *
     * @param timeoutMs delay to take into account for NPS score taking
     */
    public NetPromoterScoreAdapter(long timeoutMs) {
        super();
        this.timeoutMs = timeoutMs;
    }

    /**
     * Method to implement : report NPS score
     *
     * @param score : NPS variant of the module
     */
    public abstract void onScore(final SeaTypes.NpsVariant score);

    @Override
    public final void onModuleEnd(final Module source) {
        // The source must be a CompatibilityTask, or the cast throws.
        final CompatibilityTask task = (CompatibilityTask) source;
        if (task.isNpsMatched()) {
            // NPS Still active
            final Timer tmr = new Timer("NetPromoterScoreModuleEventListener_" + System.currentTimeMillis());

            // Get elapsed time
            final long startTime = task.getManager().getStartTime();
            final long nowTime = System.currentTimeMillis();
            final long delayInc = nowTime - startTime;
            // Time left until timeoutMs after the manager start. For example, 2000 - 600 elapsed
            // gives 1400 ms, while 2000 - 1500 gives 500, which is raised to 1000.
            delay = timeoutMs - delayInc;
            if (delay <= 1000) {
                // At least wait for 1 sec
                delay = 1000;
            }

            // onScore runs on this timer's own thread, not the caller's.
            tmr.schedule(new TimerTask() {
                @Override
                public void run() {
                    tmr.cancel();
                    onScore(task.getNpsVariant());
                }
            }, delay);
        }
    }
}
