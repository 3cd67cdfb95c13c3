/*
 * Holds a calendar date parsed from a yyyy-MM-dd string and compares instances by that Date. The
 * Deserializer builds instances from JSON strings, and DATE_TRANSFORMER lets Guava collection
 * helpers map YearDate values to their Date.
 */
package com.raltania.tablo.model.objects.shared;

import com.google.common.base.Function;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.annotation.Nullable;

public final class YearDate {
  private final Date mDate;

  public YearDate(Date fDate) {
    this.mDate = fDate;
  }

  public Date getDate() {
    return this.mDate;
  }

  @Override
  public boolean equals(Object other) {
    if(this == other) {
      return true;
    }
    if(other == null || this.getClass() != other.getClass()) {
      return false;
    } else {
      YearDate yearDate = (YearDate)other;
      return this.mDate.equals(yearDate.mDate);
    }
  }

  @Override
  public int hashCode() {
    return this.mDate.hashCode();
  }

  @Override
  public String toString() {
    return "YearDate{Date=" + this.mDate + "}";
  }

  public static final class Deserializer implements JsonDeserializer<YearDate> {
    public static final Deserializer INSTANCE = new Deserializer();

    @Override
    public YearDate deserialize(final JsonElement fElement, final Type fType, final JsonDeserializationContext fContext) throws JsonParseException {
      // A new SimpleDateFormat is created on each call because that class is not thread-safe and
      // this deserializer is a shared singleton.
      SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
      String dateString = fElement.getAsString();

      try {
        // Parsing uses the default time zone, so each string becomes midnight local time on that
        // day. Text that does not begin with the pattern, such as "March", raises ParseException.
        Date date = format.parse(dateString);
        return new YearDate(date);
      } catch (ParseException ex) {
        // The cause is included in the message text, so callers receive a JsonParseException for
        // malformed dates.
        throw new JsonParseException("Error parsing date: " + ex);
      }
    }
  }

  public static final Function<YearDate, Date> DATE_TRANSFORMER = new Function<YearDate, Date>() {
    @Override
    @Nullable
    public Date apply(@Nullable YearDate input) {
      return input.getDate();
    }
  };
}
