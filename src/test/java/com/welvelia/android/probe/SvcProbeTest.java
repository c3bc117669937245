package com.welvelia.android.probe;

import com.welvelia.android.homescope.AppDriver;
import com.welvelia.android.homescope.HomescopeApplication;
import com.welvelia.android.sea.errors.ErrorReporter;
import com.welvelia.android.sea.errors.report.ErrorData;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubs.StandIns;

@RunWith(RobolectricTestRunner.class)
public class SvcProbeTest {
    @Test
    public void probe() throws Exception {
        StandIns s = StandIns.start();
        try {
            AppDriver app = AppDriver.launch();
            Object tracker = ((HomescopeApplication) app.activity().getApplication()).getSessionManager();
            java.lang.reflect.Field f = tracker.getClass().getDeclaredField("requestFactory");
            f.setAccessible(true);
            ErrorReporter r = (ErrorReporter) f.get(tracker);
            try {
            ErrorData d = r.createReport(java.util.Collections.emptyMap());
            System.out.println("REPORT " + d.detail.code + " " + d.detail.label);
            } catch (Throwable t) { t.printStackTrace(System.out); }
            System.out.println("HITS init=" + s.appManager().initAppHits + " upd=" + s.appManager().updateHits + " rep=" + s.appManager().reportHits + " use=" + s.appManager().usageHits);
        } finally { StandIns.stop(); }
    }
}
