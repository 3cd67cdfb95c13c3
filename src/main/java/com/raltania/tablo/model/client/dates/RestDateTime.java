package com.raltania.tablo.model.client.dates;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Wraps a UTC date and time read from a "yyyy-MM-dd'T'HH:mm:ss'Z'" JSON string; the seconds may be
 * left out ("2022-07-19T08:00Z").
 */
public final class RestDateTime {

    /**
     * The Z is matched as a literal character, not as a zone. The UTC zone set in createFormat is
     * what makes the time UTC.
     */
    private static final String FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    private static final String FORMAT_WITHOUT_SECONDS = "yyyy-MM-dd'T'HH:mm'Z'";

    public static final class Deserializer implements JsonDeserializer<RestDateTime> {

        public static final Deserializer INSTANCE = new Deserializer();

        @Override
        public RestDateTime deserialize(JsonElement element,
                                        Type type,
                                        JsonDeserializationContext context) throws JsonParseException {
            // Any failure, including a non-string element, becomes a JsonParseException, so Gson
            // reports it as a parse error.
            try {
                return new RestDateTime(deserializeDateFromString(element.getAsString()));
            } catch (Exception e) {
                throw new JsonParseException(e);
            }
        }

        public static Date deserializeDateFromString(String dateString) {
            try {
                // The full form is tried first. Only if it fails is the form without seconds
                // tried, e.g. "2022-07-19T08:00Z".
                return createFormat(FORMAT).parse(dateString);
            } catch (ParseException withSeconds) {
                try {
                    return getFormatWithoutSeconds().parse(dateString);
                } catch (ParseException e) {
                    // JsonParseException is unchecked, so callers outside Gson get an unchecked
                    // error too.
                    throw new JsonParseException("Not a date and time: " + dateString, e);
                }
            }
        }
    }

    private final Date mDate;

    public RestDateTime(Date date) {
        mDate = date;
    }

    public Date getDate() {
        return mDate;
    }

    /**
     * A new UTC format on each call, since SimpleDateFormat is not thread-safe.
     */
    public static DateFormat getFormatWithoutSeconds() {
        return createFormat(FORMAT_WITHOUT_SECONDS);
    }

    private static DateFormat createFormat(String pattern) {
        // Locale.US keeps digits and separators as the wire form has them, whatever the device
        // locale.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /**
     * The wire form, e.g. "2016-01-01T17:15:00Z".
     */
    @Override
    public String toString() {
        return createFormat(FORMAT).format(mDate);
    }
}
