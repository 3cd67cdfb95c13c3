package com.raltania.tablo.ui.collection;

/**
 * Cursor position in the collection view, plus fixed start offsets.
 */
public final class FocusCursor {
    private static final String TAG = "FocusCursor";

    private int mCursorX;
    private int mCursorY;

    /**
     * Fixed offset from the start x position of the collection view.
     */
    private int mFixedOffsetFromStartX;

    /**
     * Fixed offset from the start y position of the collection view.
     */
    private int mFixedOffsetFromStartY;

    public int getCursorX() {
        return mCursorX;
    }

    /**
     * Negative values are clamped, so the cursor never goes below 0; setCursorX(-5) stores 0.
     */
    public void setCursorX(int cursorX) {
        mCursorX = Math.max(0, cursorX);
    }

    public int getCursorY() {
        return mCursorY;
    }

    public void setCursorY(int cursorY) {
        mCursorY = Math.max(0, cursorY);
    }

    public int getFixedOffsetFromStartX() {
        return mFixedOffsetFromStartX;
    }

    /**
     * Unlike the cursor, the fixed offsets are stored without clamping and may be negative.
     */
    public void setFixedOffsetFromStartX(int fixedOffsetFromStartX) {
        mFixedOffsetFromStartX = fixedOffsetFromStartX;
    }

    public int getFixedOffsetFromStartY() {
        return mFixedOffsetFromStartY;
    }

    public void setFixedOffsetFromStartY(int fixedOffsetFromStartY) {
        mFixedOffsetFromStartY = fixedOffsetFromStartY;
    }

}
