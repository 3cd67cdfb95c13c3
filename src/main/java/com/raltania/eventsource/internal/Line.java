/*
 * Holds one scanned line of the event stream: its kind, a field name and value or comment text,
 * and the number of characters it used, terminator included.
 */
package com.raltania.eventsource.internal;

public class Line {

    public enum Type {
        BLANK,
        FIELD,
        IGNORED,
    }

    private final Type mType;

    /**
     * Set only for FIELD lines.
     */
    private String mName;
    /**
     * For FIELD the value, for IGNORED the whole comment text; null for BLANK.
     */
    private String mValue;
    /**
     * Includes the line terminator, so the parser can cut exactly this many characters off its
     * buffer.
     */
    private int mLength;

    private Line(Type type, int length) {
        mType = type;
        mLength = length;
    }

    private Line(Type type, String value, int length) {
        mType = type;
        mValue = value;
        mLength = length;
    }

    private Line(String name, String value, int length) {
        mType = Type.FIELD;
        mName = name;
        mValue = value;
        mLength = length;
    }

    public static Line newBlankLine() {
        // Zero length: taking it consumes nothing from a buffer.
        return new Line(Type.BLANK, 0);
    }

    public static Line newBlankLine(int length) {
        return new Line(Type.BLANK, length);
    }

    public static Line newFieldLine(String name, String value, int length) {
        return new Line(name, value, length);
    }

    public static Line newIgnoredLine(int length, String comment) {
        return new Line(Type.IGNORED, comment, length);
    }

    public Type getType() {
        return mType;
    }

    public boolean isBlank() {
        return (mType == Type.BLANK);
    }

    public boolean isField() {
        return (mType == Type.FIELD);
    }

    public boolean isIgnored() {
        return (mType == Type.IGNORED);
    }

    public String getName() {
        return mName;
    }

    public String getValue() {
        return mValue;
    }

    public int getLength() {
        return mLength;
    }
}
