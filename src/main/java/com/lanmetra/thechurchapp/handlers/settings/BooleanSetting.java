/*
 * A Setting whose value is read as a boolean in whatever form it arrived, falling back to a value
 * fixed at construction.
 */
package com.lanmetra.thechurchapp.handlers.settings;

/**
 * An on/off setting, shown as a switch row. Without a value it reads as its initial value.
 */
public class BooleanSetting extends Setting {
    public static final String TYPE = "bool";

    /**
     * Returned only while value is null or of an unhandled type; copy passes it to the new
     * setting.
     */
    private boolean initialValue = false;

    public BooleanSetting() {
        super();
        this.type = TYPE;
    }

    public BooleanSetting(boolean initial) {
        this();
        this.initialValue = initial;
    }

    /**
     * Feed values may come as booleans, numbers or strings ("true", "1").
     */
    public boolean getBooleanValue() {
        if (value instanceof Boolean) {
            return (Boolean) value;
        } else if (value instanceof Number) {
            // Any non-zero number counts as on, so 0.5 reads true and 0 reads false.
            return ((Number) value).doubleValue() != 0;
        } else if (value instanceof String) {
            String s = ((String) value).trim();
            // After trimming, only true (any case) and 1 read as on; yes or an empty string reads
            // false, not the initial value.
            return s.equalsIgnoreCase("true") || s.equals("1");
        }
        return initialValue;
    }

    public void setBooleanValue(boolean booleanValue) {
        this.value = booleanValue;
    }

    public BooleanSetting copy() {
        BooleanSetting copy = new BooleanSetting(initialValue);
        copyTo(copy);
        return copy;
    }
}
