/*
 * Mutable event payload with public start and end times, a title, an error and a nested code and
 * label detail; hasDetail is true only once detail.code is non-null, whatever label holds.
 */
package com.welvelia.android.sea.common;

/**
 * Container for data to send with a behavior or error event.
 */
public class StoreData {

    public static final String EMPTY = null;

    public long startTime = 0;
    public long endTime = 0;
    public String title = EMPTY;
    public String error = null;
    public Detail detail = new Detail ();

    public class Detail {
        public String code = null;
        public String label = null;

        @Override
        public String toString (){
            return "";
        }
    }

    public boolean hasDetail (){
        return detail.code != null;
    }

    @Override
    public String toString (){
        return "";
    }
}
