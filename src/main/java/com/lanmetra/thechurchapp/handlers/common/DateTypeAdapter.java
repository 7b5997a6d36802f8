/*
 * Converts between JSON values and java.util.Date for Gson. FACTORY hands out a fresh
 * DateTypeAdapter for Date or any subclass, and returns null for every other type so Gson tries
 * its other factories. Writing formats each date in UTC with milliseconds. Reading dispatches on
 * the next token: numbers become epoch milliseconds, and strings go to parse. parse tries
 * READ_FORMATS in order and keeps the first pattern that consumes the whole trimmed string. Each
 * call builds its own SimpleDateFormat, so no formatter state is shared between calls.
 */
package com.lanmetra.thechurchapp.handlers.common;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A {@link TypeAdapter} that reads and writes {@link Date} values as ISO 8601 strings, for
 * example "2024-01-07T10:30:00Z". Dates with or without milliseconds, time zone or time part are
 * read, and numbers are read as milliseconds since the epoch. Dates are written in UTC.
 * <p/>
 * It is registered through {@link #FACTORY}.
 */
public class DateTypeAdapter extends TypeAdapter<Date> {
    public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
        @SuppressWarnings("unchecked")
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            if (!Date.class.isAssignableFrom(type.getRawType())) {
                return null;
            }

            // The adapter holds no state, so a new instance per request costs only an allocation;
            // the cast rests on T being Date or one of its subclasses here.
            return (TypeAdapter<T>) new DateTypeAdapter();
        }
    };

    private static final String WRITE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    /**
     * Tried in order; the pattern letter X reads "Z", "+01", "+0100" and "+01:00".
     */
    private static final String[] READ_FORMATS = {
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ssXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSS",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd'T'HH:mmXXX",
            "yyyy-MM-dd'T'HH:mm",
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd",
    };

    @Override
    public void write(JsonWriter out, Date value) throws IOException {
        if (value == null) {
            out.nullValue();
        } else {
            SimpleDateFormat format = new SimpleDateFormat(WRITE_FORMAT, Locale.US);
            // The 'Z' in WRITE_FORMAT is a quoted literal, so this zone is what makes it true: a
            // date at 10:30 in a UTC+1 zone is written as 09:30:00.000Z, not 10:30 with a Z.
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            out.value(format.format(value));
        }
    }

    /**
     * An empty or unreadable string reads as null.
     */
    @Override
    public Date read(JsonReader in) throws IOException {
        JsonToken token = in.peek();
        if (token == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        if (token == JsonToken.NUMBER) {
            // A JSON number is taken as milliseconds since the epoch, so 0 reads as
            // 1970-01-01T00:00:00Z.
            return new Date(in.nextLong());
        }
        if (token != JsonToken.STRING) {
            // Booleans, arrays and objects are consumed whole, so the reader moves on to the next
            // value and the rest of the document still parses.
            in.skipValue();
            return null;
        }
        return parse(in.nextString());
    }

    static Date parse(String value) {
        String s = value != null ? value.trim() : "";
        if (s.isEmpty()) {
            return null;
        }
        for (String pattern : READ_FORMATS) {
            // A date without a zone is taken in the device's time zone, so a plain "2024-01-07"
            // is that day wherever the device is.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            // Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling
            // them into the next year.
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(s, position);
            // parse with a ParsePosition stops at the first character it cannot use, so the index
            // check accepts only full matches: "2024-01-07 10:30:00Z" matches "yyyy-MM-dd
            // HH:mm:ss" with a Z left over, and "yyyy-MM-dd" with even more left over, so both are
            // rejected.
            if (date != null && position.getIndex() == s.length()) {
                return date;
            }
        }
        try {
            // Last resort: a string of digits such as "1704623400000" is read as epoch
            // milliseconds; any other text reads as null.
            return new Date(Long.parseLong(s));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
