/*
 * Wraps a java.util.Date read from JSON by a Gson deserializer that parses "yyyy-MM-dd" strings as
 * UTC days.
 */
package com.raltania.tablo.model.client.dates;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class RestDate {

    /**
     * SimpleDateFormat is mutable and not thread-safe; this one instance is shared by every
     * deserializer call, so each parse holds it.
     */
    private static final SimpleDateFormat PARSE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

    public static final class Deserializer implements JsonDeserializer<RestDate> {

        /**
         * The deserializer keeps no state apart from the shared formatter, so this one instance
         * can be registered with Gson.
         */
        public static final Deserializer INSTANCE = new Deserializer();

        @Override
        public RestDate deserialize(/*@Nullable*/ JsonElement element,
                                    /*@Nullable*/ Type type,
                                    JsonDeserializationContext context) throws JsonParseException {
            // Any error is rethrown as JsonParseException so that Gson reports it. This includes a
            // null element, a non-primitive element, or text that does not match the pattern.
            try {
                // Read the date string
                String dateAsString = element.getAsString();

                // Attempt to convert it
                Date date = deserializeDateFromString(dateAsString);

                // Return a resource
                return new RestDate(date);
            } catch (Exception e) {
                throw new JsonParseException(e);
            }
        }

        public Date deserializeDateFromString(/*@Nullable*/String dateString) throws ParseException {
            synchronized (PARSE_FORMAT) {
                // The zone is reset inside the lock on every call, so each parsed day starts at
                // midnight UTC, regardless of the default zone or any earlier use of the
                // formatter.
                PARSE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
                return PARSE_FORMAT.parse(dateString);
            }
        }
    }

    private final Date mDate;

    private RestDate(/*@Nullable*/ Date date) {
        mDate = date;
    }

    public Date getDate() {
        return mDate;
    }
}
