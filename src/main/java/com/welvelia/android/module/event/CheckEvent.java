/*
 * Wraps a string value so that CheckEvent instances sort by that string; Module.handleEvent
 * receives one as its event argument.
 */
package com.welvelia.android.module.event;

public class CheckEvent implements Comparable {

    private String value;

    public CheckEvent(final String value) {
        this.value = value;
    }

    public int compareWith(CheckEvent value) {
        return this.value.compareTo(value.getValue());
    }

    public String getValue() {
        return value;
    }

    @Override
    public int compareTo(Object value) {
        // A non-CheckEvent argument throws ClassCastException, and a null value makes compareWith
        // throw NullPointerException.
        return compareWith((CheckEvent) value);
    }

    @Override
    public String toString() {
        return "";
    }
}
