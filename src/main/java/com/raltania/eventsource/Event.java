package com.raltania.eventsource;

/**
 * Event models the {@code message} event sent by an Event Source.
 */
public class Event {

  private final String mType;
  private final String mData;
  private final String mOrigin;
  private final String mLastEventID;

  /**
   * Fields are stored as given; nulls are accepted here but break equals() and hashCode().
   */
  public Event(String type, String data, String origin, String lastEventID) {
    this.mType = type;
    this.mData = data;
    this.mOrigin = origin;
    this.mLastEventID = lastEventID;
  }

  /**
   * Get the type associated with the {@code Event}.
   * @return - The type.
   */
  public String getType() {
    return mType;
  }

  /**
   * Get the data associated with the {@code Event}.
   * @return - The data.
   */
  public String getData() {
    return mData;
  }

  /**
   * Get the origin associated with the {@code Event}.
   * @return - The origin.
   */
  public String getOrigin() {
    return mOrigin;
  }

  /**
   * Get the last Event ID associated with the {@code Event}.
   * @return - The last Event ID.
   */
  public String getLastEventID() {
    return mLastEventID;
  }

  @Override
  public String toString() {
    return "Event{" +
        "mType='" + mType + '\'' +
        ", mData='" + mData + '\'' +
        ", mOrigin='" + mOrigin + '\'' +
        ", mLastEventID='" + mLastEventID + '\'' +
        '}';
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    Event that = (Event) o;

    // All four fields are compared with equals() directly, so an Event with any null field throws
    // NullPointerException here instead of comparing unequal.
    if (!mType.equals(that.mType)) return false;
    if (!mData.equals(that.mData)) return false;
    if (!mOrigin.equals(that.mOrigin)) return false;
    return mLastEventID.equals(that.mLastEventID);

  }

  @Override
  public int hashCode() {
    // Must stay consistent with equals(): the same four fields, and likewise throws on a null
    // field.
    int result = mType.hashCode();
    result = 31 * result + mData.hashCode();
    result = 31 * result + mOrigin.hashCode();
    result = 31 * result + mLastEventID.hashCode();
    return result;
  }
}
