/*
 * Section key wrapping a Date, with a Gson deserializer that reads keys written as year-month-day
 * strings. Equality and hashing both delegate to the wrapped Date, so two keys for the same
 * instant are interchangeable.
 */
package com.raltania.tablo.model.api.data.sectioned;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Key that contains a date.
 */
public class DateAPISectionKey implements APISectionKey<Date> {
    private final Date mKey;

    public DateAPISectionKey(Date date) {
        mKey = date;
    }

    @Override
    public Date getValue() {
        return mKey;
    }

    @Override
    public int hashCode() {
        return mKey.hashCode();
    }

    @Override
    public boolean equals(APISectionKey o) {
        if (!(o instanceof DateAPISectionKey)) {
            return false;
        }
        DateAPISectionKey key = (DateAPISectionKey) o;
        return mKey.equals(key.mKey);
    }

    @Override
    public String toString() {
        return "DateAPISectionKey('" + mKey + "')";
    }

    public static final class Deserializer
            implements JsonDeserializer<DateAPISectionKey> {

        @Override
        public DateAPISectionKey deserialize(
                JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            String dateString = json.getAsString();
            // A new formatter is made on each call because SimpleDateFormat keeps mutable parse
            // state and is not thread-safe. A value with hyphen-separated year, month and day
            // parses to midnight of that day in the JVM's default time zone.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            Date date;
            try {
                date = dateFormat.parse(dateString);
            } catch (ParseException e) {
                // Wrapping the ParseException lets Gson report a malformed date the same way as
                // any other parse failure.
                throw new JsonParseException(e);
            }
            return new DateAPISectionKey(date);
        }
    }

}
