/*
 * A Setting of type string whose value is read back as text.
 */
package com.lanmetra.thechurchapp.handlers.settings;

/**
 * A free-text setting, edited in a text input row.
 */
public class StringSetting extends Setting {
    public static final String TYPE = "string";

    public StringSetting() {
        super();
        this.type = TYPE;
    }

    public String getStringValue() {
        // Any stored value comes back as its text, so a Boolean from the feed reads as true or
        // false.
        return value != null ? value.toString() : null;
    }

    public void setStringValue(String stringValue) {
        this.value = stringValue;
    }
}
