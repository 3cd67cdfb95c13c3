/*
 * Describes one laid-out view: an immutable type, index path, optional view data and rectangle,
 * plus a mutable state and two flags that are set later. Identity rests on type, index path and
 * the class of the state, so equals and hashCode ignore geometry, and the hash is cached. A State
 * is one of four nested subclasses, and Reloading carries the attributes it replaces.
 * adjustIndexPath makes a copy at a new path, and COMPARE_BY_INDEX_PATH orders attributes by path
 * alone.
 */
package com.raltania.tablo.ui.collection.layout;

import com.raltania.common.IndexPath;
import com.raltania.common.utils.HashUtil;

import java.util.Comparator;

/**
 * A description of a view: its location, size and state. Each view is identified by an index path.
 */
public final class ViewAttributes {

    /**
     * Only the index path, type and state class take part in equals, and only the index path and
     * type in hashCode, so attributes keyed in a map are still found after their state changes
     * (inserting or reloading to normal). Geometry, view data and flags do not, so two attributes
     * at different positions can be equal.
     */
    private final IndexPath mIndexPath;
    private final Type mType;
    private final Object mViewData;
    private final int mX;
    private final int mY;
    private final int mWidth;
    private final int mHeight;

    /**
     * Cached when built. Any new hashed field must also update this cache, and must not change
     * while the attributes are a map key.
     */
    private int mHashCode;
    /**
     * Starts as a fresh Normal state; replacing it with another kind changes equals, because
     * equals compares the state's class.
     */
    private State mState;
    private boolean mShouldLoadView;
    private boolean mBoundToView;

    public ViewAttributes(Type type, IndexPath indexPath, int x, int y, int width, int height) {
        this(type, indexPath, null, x, y, width, height);
    }

    public ViewAttributes(Type type, IndexPath indexPath, Object viewData, int x, int y, int width, int height) {
        mIndexPath = indexPath;
        mType = type;
        mViewData = viewData;
        mState = new State.Normal();

        mX = x;
        mY = y;
        mWidth = width;
        mHeight = height;
        updateHashCode();
    }

    public void setState(State state) {
        mState = state;
        updateHashCode();
    }

    /**
     * Unchecked cast chosen by the caller's target type; asking for the wrong subclass fails with
     * ClassCastException at the caller's assignment, not here.
     */
    public <T extends State> T getState() {
        return (T) mState;
    }

    public boolean isDeleting() {
        return mState instanceof State.Deleting;
    }

    public boolean isInserting() {
        return mState instanceof State.Inserting;
    }

    public boolean isReloading() {
        return mState instanceof State.Reloading;
    }

    public Object getViewData() {
        return mViewData;
    }

    public void setBoundToView(boolean boundToView) {
        mBoundToView = boundToView;
    }

    public boolean isBoundToView() {
        return mBoundToView;
    }


    public IndexPath getIndexPath() {
        return mIndexPath;
    }

    public Type getType() {
        return mType;
    }

    public int getX() {
        return mX;
    }

    public int getY() {
        return mY;
    }

    /**
     * Exclusive right edge: x 10 and width 5 give 15.
     */
    public int getEndX() {
        return getX() + getWidth();
    }

    public int getEndY() {
        return getY() + getHeight();
    }

    /**
     * Integer division rounds the half width down: x 10 and width 5 give 12.
     */
    public int getCenterX() {
        return getX() + (getWidth() / 2);
    }

    public int getCenterY() {
        return getY() + (getHeight() / 2);
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public void setShouldLoadView(boolean shouldLoadView) {
        mShouldLoadView = shouldLoadView;
    }

    /**
     * Indicates if it should be loaded
     */
    public boolean shouldLoadView() {
        return mShouldLoadView;
    }

    /**
     * Builds a new instance at the given path with the same type, view data, rectangle and flags;
     * the same State object is reused rather than duplicated, so a Reloading state still points at
     * its original previous attributes.
     */
    public ViewAttributes adjustIndexPath(IndexPath indexPath) {
        ViewAttributes attributes = new ViewAttributes(mType, indexPath, mViewData, getX(), getY(), getWidth(), getHeight());
        attributes.setShouldLoadView(shouldLoadView());
        attributes.setState(getState());
        attributes.setBoundToView(isBoundToView());
        return attributes;
    }

    /**
     * Only index path and type feed the hash, which keeps it in line with equals: attributes that
     * are equal share both and so share a hash.
     */
    private void updateHashCode() {
        mHashCode = HashUtil.combine(
                mIndexPath.hashCode(),
                mType.hashCode()
        );
    }

    @Override
    public int hashCode() {
        return mHashCode;
    }

    @Override
    public boolean equals(Object obj) {
        // Also returns false for null, since instanceof is false for null.
        if (!(obj instanceof ViewAttributes)) {
            return false;
        }

        ViewAttributes that = (ViewAttributes) obj;
        // Compares the state's class only, so two Reloading states with different previous
        // attributes count as equal.
        return mType.equals(that.mType)
                && mIndexPath.equals(that.mIndexPath)
                && mState.getClass().equals(that.mState.getClass());
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("ViewAttributes(")
                .append(mType)
                .append(", ")
                .append(mIndexPath)
                .append(", ")
                .append(mState)
                .append(", shouldLoadView: ")
                .append(mShouldLoadView)
                .append(", {x:")
                .append(mX)
                .append(", y:")
                .append(mY)
                .append(", w:")
                .append(mWidth)
                .append(", h:")
                .append(mHeight)
                .append("})");

        return builder.toString();
    }

    public enum Type {
        GUTTER,
        HEADER,
        CONTENT
    }

    public static abstract class State {
        /**
         * The private constructor lets only classes nested inside ViewAttributes extend State.
         */
        private State() {
        }

        public boolean isNormal() {
            return this instanceof Normal;
        }

        public boolean isDeleting() {
            return this instanceof Deleting;
        }

        public boolean isInserting() {
            return this instanceof Inserting;
        }

        public boolean isReloading() {
            return this instanceof Reloading;
        }

        /**
         * Unchecked cast like getState; the caller's target type decides, and a mismatch throws
         * ClassCastException at the caller.
         */
        public <T extends State> T cast() {
            return (T) this;
        }

        public static final class Normal extends State {
        }

        public static final class Deleting extends State {
        }

        public static final class Inserting extends State {
        }

        public static final class Reloading extends State {

            /**
             * The attributes this item had before the reload.
             */
            private final ViewAttributes mPrevious;

            public Reloading(ViewAttributes previous) {
                mPrevious = previous;
            }

            public ViewAttributes getPrevious() {
                return mPrevious;
            }
        }
    }

    /**
     * Orders by IndexPath.compareTo alone, so attributes of different types at the same path
     * compare as 0.
     */
    public static final Comparator<ViewAttributes> COMPARE_BY_INDEX_PATH = new IndexPathComparator();

    private static final class IndexPathComparator implements Comparator<ViewAttributes> {
        @Override
        public int compare(ViewAttributes lhs, ViewAttributes rhs) {
            return lhs.getIndexPath().compareTo(rhs.getIndexPath());
        }
    }
}
