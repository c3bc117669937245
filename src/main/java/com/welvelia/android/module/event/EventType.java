/*
 * Names an event kind: Module.postEvent puts the name into its timer thread name, adapters match
 * types by reference, and compareTo orders by name.
 */
package com.welvelia.android.module.event;

public class EventType implements Comparable {

    private String name;

    public EventType(String name) {
        this.name = name;
    }

    public int compareWith(EventType o) {
        return name.compareTo(o.getName());
    }

    protected String getName() {
        return name;
    }

    @Override
    public int compareTo(Object o) {
        return compareWith((EventType) o);
    }

    @Override
    public String toString() {
        return "";
    }
}
