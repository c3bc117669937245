/*
 * Mutable holder for one reply, whose error part is always present and decides success by its code
 * alone.
 */
package com.welvelia.android.sea.update.model.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Reply of the update service: server time, identities and channels, or the error that stopped the
 * request.
 */
public class UpdateResult {

    /** Server time of the reply, in epoch seconds. */
    public long timestamp;
    /** Server time minus local time, in seconds, when the reply was read. */
    public long lastUpdate;
    public final List<ServiceEntry> networkEntries = new ArrayList<>();
    public final List<ServiceEntry> applicationEntries = new ArrayList<>();
    /**
     * Unlike the two identity lists, this field is not final and can be replaced with another
     * list.
     */
    public List<UpdateInfo> updates = new ArrayList<>();
    public final Error error = new Error();

    /**
     * True while no error code was set.
     */
    public boolean isSuccess() {
        // A message set without a code still counts as success.
        return error.code == null;
    }

    public static class Error {
        public String code;
        public String message;
    }
}
