package com.raltania.changesets.diff;

import com.raltania.common.utils.HashUtil;

public abstract class DiffStatus {

	@Override
	public String toString() {
		return "{ " + getClass().getSimpleName() + " }";
	}

	@Override
	public int hashCode() {
		return getClass().getName().hashCode();
	}

	@Override
	public boolean equals(Object other) {
		// Status types with no fields are equal to any instance of the same class.
		return getClass().isInstance(other);
	}

	public <T extends DiffStatus> T cast() {
		return (T) this;
	}

	/**
	 * Checks if the DiffStatus found is still valid with the given parameter.
	 * If not, return an Unknown.
	 *
	 * @param sourceStart             the start index in the source list
	 * @param sourceEndInclusive      the end index in the source list
	 * @param destRemaining         longest possible matching range length
	 * @return  an Unknown if not valid, otherwise, return 'this'.
	 */
	public DiffStatus validate(int sourceStart, int sourceEndInclusive, int destRemaining) {
		// Unknown and NoMatch are never invalidated. A cached NoMatch keeps being reused even in a
		// narrower window.
		return this;
	}

	public static final class NoMatch extends DiffStatus {}

	public static final class Unknown extends DiffStatus {}

	public static final class Matched extends DiffStatus {

		private final int mStart;
		private final int mLength;

		public Matched(int start, int length) {
			mStart = start;
			mLength = length;
		}

		public int getStart() {
			return mStart;
		}

		public int getLength() {
			return mLength;
		}

		@Override
		public DiffStatus validate(int sourceStart, int sourceEndInclusive, int destRemaining) {
			// Inclusive end: a match starting at 4 with length 3 covers source indexes 4 to 6.
			int oldEnd = getStart() + getLength() - 1;
			// The match is dropped if it no longer fits fully in the source window or needs more
			// dest items than remain.
			if (destRemaining < getLength() || getStart() < sourceStart || oldEnd > sourceEndInclusive) {
				return new DiffStatus.Unknown();
			}
			return this;
		}

		@Override
		public String toString() {
			return "{ "
					+ getClass().getSimpleName()
					+ ": start = " + getStart()
					+ ", length = " + getLength()
					+ " }";
		}

		@Override
		public int hashCode() {
			return HashUtil.combine(getStart(), getLength());
		}

		@Override
		public boolean equals(Object other) {
			if (!(other instanceof Matched)) {
				return false;
			}

			Matched that = (Matched) other;
			return getStart() == that.getStart() && getLength() == that.getLength();
		}
	}
}
