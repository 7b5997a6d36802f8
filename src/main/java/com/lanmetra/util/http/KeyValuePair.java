/*
 * Holds one header name and value in final fields; toString renders it as a header line, such as
 * "Accept: text/html".
 */
package com.lanmetra.util.http;

/**
 * One HTTP header: a name and its value.
 */
public class KeyValuePair {
    private final String key;
    private final String value;

    public KeyValuePair(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return key + ": " + value;
    }
}
