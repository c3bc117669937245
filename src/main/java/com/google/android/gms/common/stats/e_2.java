/*
 * Records the elapsed-realtime timestamp of each string key in a map limited to a capacity. Before
 * storing a key into a full map, entries older than the current age threshold are pruned, the
 * threshold is halved and a warning is logged on each pass until there is room. Removal reports
 * whether the key was present, and both public methods lock on the instance.
 */
package com.google.android.gms.common.stats;

import android.os.SystemClock;
import android.support.v4.util.SimpleArrayMap;
import android.util.Log;

public class e_2 {
    private final SimpleArrayMap<String, Long> c;
    private final int b;
    private final long a;

    public e_2() {
        // Defaults: entries count as old after 60 s, and at most 10 are kept before pruning
        // starts.
        this.a = 60000L;
        this.b = 10;
        this.c = new SimpleArrayMap<>(10);
    }

    public e_2(int capacity, long durationThreshold) {
        this.a = durationThreshold;
        this.b = capacity;
        this.c = new SimpleArrayMap<>();
    }

    // Drops every entry that is older than maxAge at the given time
    private void a(long maxAge, long now) {
        // Walking from the end keeps removeAt from shifting entries that have not been checked
        // yet.
        for (int size = this.c.size() - 1; size >= 0; size--) {
            if (now - this.c.valueAt(size).longValue() > maxAge) {
                this.c.removeAt(size);
            }
        }
    }

    public Long a(String str) {
        long elapsedRealtime = SystemClock.elapsedRealtime();
        long threshold = this.a;
        synchronized (this) {
            // With the defaults, a full map first loses entries older than 60 s; if 10 remain, the
            // warning reports 30000 and the next pass drops entries older than 30 s.
            while (this.c.size() >= this.b) {
                a(threshold, elapsedRealtime);
                long halved = threshold / 2;
                StringBuilder stringBuilder = new StringBuilder(94);
                stringBuilder.append("The max capacity ").append(this.b).append(" is not enough. Current durationThreshold is: ").append(halved);
                Log.w("ConnectionTracker", stringBuilder.toString());
                threshold = halved;
            }
            // Returns the key's previous timestamp, or null when the key is new; a repeated key
            // only refreshes its time.
            return this.c.put(str, elapsedRealtime);
        }
    }

    public boolean b(String str) {
        synchronized (this) {
            return this.c.remove(str) != null;
        }
    }
}
