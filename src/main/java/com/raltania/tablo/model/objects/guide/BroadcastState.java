/*
 * Models where an airing stands relative to a reference time (not yet started, on air, or ended)
 * as three immutable subclasses, each carrying millisecond intervals. The create overloads compute
 * those intervals from the airing's start and end dates. stateForAiringInfo turns them into an
 * Observable that emits the current state, waits on a timer until the next boundary, recomputes
 * the state, and completes after emitting Ended.
 */
package com.raltania.tablo.model.objects.guide;

import com.raltania.tablo.model.dates.DateUtil;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Scheduler;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public abstract class BroadcastState {
  public static final class NotStarted extends BroadcastState {
    /**
     * Milliseconds until the start, always positive. stateForAiringInfo uses it as the timer
     * delay.
     */
    private final long mStarts;

    public NotStarted(long starts) {
      this.mStarts = starts;
    }

    public long getStarts() {
      return mStarts;
    }
  }

  public static final class Broadcasting extends BroadcastState {
    /**
     * Started is zero or negative and ended is positive, both in milliseconds relative to the
     * reference time. The ended value is the delay before the next state.
     */
    private final long mStarted;
    private final long mEnded;

    public Broadcasting(long started, long ended) {
      this.mStarted = started;
      this.mEnded = ended;
    }

    public long getStarted() {
      return mStarted;
    }

    public long getEnded() {
      return mEnded;
    }
  }

  public static final class Ended extends BroadcastState {
    private final long mEnded;

    public Ended(long ended) {
      this.mEnded = ended;
    }

    public long getEnded() {
      return mEnded;
    }
  }

  public static BroadcastState create(GuideAiringInfo airing) {
    return create(airing, new Date());
  }

  public static BroadcastState create(GuideAiringInfo airing, Date now) {
    return create(airing.getAirDate(), airing.getEndDate(), now);
  }

  public static BroadcastState create(Date startDate, Date endDate, Date now) {
    // A positive interval is treated as still ahead. For example, whenStart 5000 gives
    // NotStarted(5000), while whenStart -900000 with whenEnd 2700000 gives Broadcasting(-900000,
    // 2700000).
    long whenStart = DateUtil.intervalSinceDateMillis(now, startDate);
    long whenEnd = DateUtil.intervalSinceDateMillis(now, endDate);
    if (whenStart > 0) {
      return new NotStarted(whenStart);
    } else if (whenStart <= 0 && whenEnd > 0) {
      return new Broadcasting(whenStart, whenEnd);
    } else if (whenEnd > 0) {
      throw new IllegalStateException(
          "Failed to create BroadcastState with" + ": start=" + startDate + ", end=" + endDate + ", anchor=" + now);
    } else {
      // Reached when both intervals are zero or negative, so an end exactly at the reference time
      // counts as ended.
      return new Ended(whenEnd);
    }
  }

  public static Observable<BroadcastState> stateForAiringInfo(GuideAiringInfo airingInfo, Scheduler observeOn) {
    return Observable
        .fromCallable(() -> create(airingInfo))
        .flatMap(state -> {
          Observable<BroadcastState> next = Observable.empty();

          if (state instanceof NotStarted) {
            long whenStart = ((NotStarted) state).getStarts();
            // The recursive call only assembles a new chain. No state is computed until andThen
            // subscribes after the timer, so the recursion does not run eagerly.
            next = Observable.timer(whenStart, TimeUnit.MILLISECONDS, observeOn)
                .take(1).ignoreElements()
                .andThen(stateForAiringInfo(airingInfo, observeOn));
          } else if (state instanceof Broadcasting) {
            long whenEnd = ((Broadcasting) state).getEnded();
            next = Observable.timer(whenEnd, TimeUnit.MILLISECONDS, observeOn)
                .take(1).ignoreElements()
                .andThen(stateForAiringInfo(airingInfo, observeOn));
          } else if (state instanceof Ended) {
            // Ended adds nothing further, so the stream emits Ended and then completes.
            next = Observable.empty();
          }

          return Observable.<BroadcastState>just(state).concatWith(next);
        });
  }

  public boolean isNotStarted() {
    return this instanceof NotStarted;
  }

  public boolean isBroadcasting() {
    return this instanceof Broadcasting;
  }

  public boolean isEnded() {
    return this instanceof Ended;
  }

  /**
   * This cast is unchecked, so a caller assigning the result to the wrong subclass gets a
   * ClassCastException at that assignment. Check isNotStarted, isBroadcasting or isEnded first.
   */
  public <T extends BroadcastState> T cast() {
    //noinspection unchecked
    return (T) this;
  }

}
