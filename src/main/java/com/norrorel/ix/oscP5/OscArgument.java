package com.norrorel.ix.oscP5;

/**
 * One argument of an OscMessage, read as the type that its type tag names.
 */
public class OscArgument {
    private final Object value;

    OscArgument(final Object value) {
        this.value = value;
    }

    public float floatValue() {
        return ((Number) value).floatValue();
    }

    public int intValue() {
        return ((Number) value).intValue();
    }

    public double doubleValue() {
        return ((Number) value).doubleValue();
    }

    public long longValue() {
        return ((Number) value).longValue();
    }

    public String stringValue() {
        return value.toString();
    }
}
