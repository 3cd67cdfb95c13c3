/*
 * Implements a Server-Sent Events client: an SSETransport carries the stream, an SSEParser turns
 * its text into tokens, and registered listeners receive open, error, close and typed message
 * callbacks. Each transport event is queued on the scheduled internal executor, which updates the
 * ready state, feeds the parser, schedules delayed reconnects and starts the read-timeout loop.
 * Every listener call is queued on a single-threaded callback executor, so callbacks run one at a
 * time in the order they were queued. The state moves from CONNECTING to OPEN on a success
 * response, back to CONNECTING on a retry response or a dropped stream, and to CLOSED on failure,
 * on a read timeout that follows an unanswered last-chance reconnect, or on close(); once CLOSED,
 * all three executors are shut down and no path reopens the source. The Observable methods add a
 * listener on subscribe and unsubscribe it on dispose.
 */
package com.raltania.eventsource;

import com.google.common.base.Optional;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.raltania.eventsource.internal.HTTPTransport;
import com.raltania.eventsource.internal.SSEParser;
import com.raltania.eventsource.internal.SSEResponse;
import com.raltania.eventsource.internal.SSETransport;
import com.raltania.eventsource.internal.SSETransportEvent;
import com.raltania.eventsource.internal.Token;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import timber.log.Timber;

@SuppressWarnings("WeakerAccess")
public class EventSource {

  /**
   * One day in milliseconds (86,400,000), used while no read timeout was set; checks then run
   * every 12 hours.
   */
  private static final long DEFAULT_READ_TIMEOUT = TimeUnit.DAYS.toMillis(1);

  private final SSETransport mTransport;

  /**
   * Starts empty, is replaced by LAST_EVENT_ID tokens, is passed to the transport on every
   * reconnect and is stamped onto each dispatched Event.
   */
  private String mLastEventID;

  /**
   * Set by a timeout check that triggers one reconnect; cleared by any data in processData. If
   * still set at the next expired check, the connection fails.
   */
  private boolean mIsLastChanceReconnect;

  /**
   * Atomic because caller threads read it through getReadyState and the observables while the
   * executors change it.
   */
  private final AtomicReference<ReadyState> mReadyState;

  private static final String DEFAULT_EVENT_TYPE = "message";

  /**
   * Sentinel for "not set", shared by the reconnection time, the read timeout and the last data
   * time.
   */
  private static final int NO_VALUE = -1;

  /**
   * Filled from RECONNECTION_TIME tokens; any value of -1 or below makes reestablishConnection use
   * the transport's default delay.
   */
  private long mReconnectionTimeMillis;

  /**
   * The origin associated with the last open event.
   */
  private String mOrigin;

  /**
   * Single thread, so callbacks never overlap and keep their submission order; close() relies on
   * this to fire the close event before the listeners are cleared.
   */
  private final ExecutorService mCallbackExecutor;

  /**
   * Runs transport event processing, transport shutdown and delayed reconnect attempts.
   */
  private final ScheduledExecutorService mInternalExecutor;

  private final ScheduledExecutorService mReadTimeoutExecutor;

  /**
   * Handle of the one pending timeout check; each new schedule cancels the previous one.
   */
  private ScheduledFuture<?> mReadTimeoutCheck;

  private long mReadTimeoutMs;
  /**
   * Wall-clock time of the last transport event of any kind; stays -1 until the first event
   * arrives.
   */
  private long mLastDataReceivedTime;

  private final SSEParser mParser;

  private final Listeners<SimpleCallback> mOpenListeners;
  private final Listeners<SimpleCallback> mCloseListeners;
  private final Listeners<SimpleCallback> mErrorListeners;
  private final Listeners<EventCallback> mMessageListeners;

  /**
   * Listener sets for named event types, created on first registration and never removed;
   * "message" and absent types go to mMessageListeners instead.
   */
  private final ConcurrentHashMap<String, Listeners<EventCallback>> mEventListeners;

  public EventSource(URI uri) {
    this(uri, null);
  }

  public EventSource(URI uri, HTTPTransport.HeaderGenerator generator) {
    this(new HTTPTransport(uri, generator));
  }

  /**
   * The transport is opened last so that any event it reports finds the executors and listener
   * sets already built.
   */
  private EventSource(SSETransport transport) {
    mTransport = transport;
    mLastEventID = "";
    mReconnectionTimeMillis = NO_VALUE;
    mReadTimeoutMs = NO_VALUE;
    mLastDataReceivedTime = NO_VALUE;
    mParser = new SSEParser();

    mReadyState = new AtomicReference<>(ReadyState.CONNECTING);

    mTransport.setCallback(new SSETransport.TransportCallback() {
      @Override
      public void call(SSETransportEvent event) {
        processTransportEvent(event);
      }
    });

    mInternalExecutor = Executors.newScheduledThreadPool(
        0, (new ThreadFactoryBuilder()).setNameFormat("com.raltania.EventSource.internal-%d").build()
    );
    mCallbackExecutor = Executors.newSingleThreadExecutor(
        (new ThreadFactoryBuilder()).setNameFormat("com.raltania.EventSource.callback-%d").build()
    );

    mReadTimeoutExecutor =
        Executors.newScheduledThreadPool(
            0,
            (new ThreadFactoryBuilder())
                .setNameFormat("com.raltania.EventSource.readTimeout-%d")
                .build()
        );

    mOpenListeners = new Listeners<>();
    mCloseListeners = new Listeners<>();
    mErrorListeners = new Listeners<>();
    mMessageListeners = new Listeners<>();
    mEventListeners = new ConcurrentHashMap<>();

    mTransport.open(mLastEventID);
  }

  /**
   * Read each time a check is scheduled, so a new value takes effect from the next check; passing
   * -1 restores the one-day default.
   */
  public void setReadTimeoutMs(long readTimeoutMs) {
    this.mReadTimeoutMs = readTimeoutMs;
  }

  /**
   * Sets CLOSED before anything else so a pending reconnect or a late success response sees the
   * closed state and stops; a second call only logs.
   */
  public void close() {
    if (mReadyState.get() == ReadyState.CLOSED) {
      Timber.w("close(): Already Closed.");
      return;
    }

    mReadyState.set(ReadyState.CLOSED);
    fireSimpleEvent(SimpleEventName.CLOSE);

    mInternalExecutor.submit(new Runnable() {
      @Override
      public void run() {
        try {
          mTransport.close();
        } catch (Throwable t) {
          Timber.e(t, "Error closing transport");
        }
      }
    });

    // We must maintain event ordering so that the close event is not cleared before it is fired.
    mCallbackExecutor.submit(new Runnable() {
      @Override
      public void run() {
        try {
          /* Allow for garbage collection */
          mTransport.setCallback(null);
          mCloseListeners.clearCallbacks();
          mErrorListeners.clearCallbacks();
          mOpenListeners.clearCallbacks();
          mMessageListeners.clearCallbacks();
        } catch (Throwable t) {
          Timber.e(t, "Error clearing callbacks");
        }
      }
    });
    // shutdown() refuses new tasks but lets those just submitted run, so the close callbacks,
    // transport close and listener clearing still happen.
    shutdownExecutors();
  }

  public ReadyState getReadyState() {
    return mReadyState.get();
  }

  /**
   * Synchronized so cancelling the old check and storing the new one happen as one step. Each
   * check runs after half the timeout: with 10,000 ms, checks run every 5,000 ms, and a reconnect
   * starts at the first check that finds more than 10,000 ms of silence.
   */
  private synchronized void scheduleNextReadTimeoutCheck() {
    // Exceptions thrown by the Runnable are swallowed by the ScheduledExecutorService
    // so they're caught and dealt with there.

    long readTimeoutMs = (mReadTimeoutMs == NO_VALUE) ? DEFAULT_READ_TIMEOUT :
        mReadTimeoutMs;

    // Scheduling on a shut-down executor would be rejected with an exception, so the loop simply
    // ends here after close or failure.
    if (mReadTimeoutExecutor.isShutdown()) {
      Timber.w("scheduleNextReadTimeoutCheck() Executor is shutdown. Can't schedule timeout check.");
      return;
    }

    final long finalReadTimeoutMs = readTimeoutMs;
    if (mReadTimeoutCheck != null) {
      // cancel(false) does not interrupt a running check, which is the case when a check
      // reschedules itself from inside its own run.
      mReadTimeoutCheck.cancel(false);
    }
    mReadTimeoutCheck = mReadTimeoutExecutor.schedule(new Runnable() {
      @Override
      public void run() {
        try {
          // Clamped at zero so a clock that moves backward reads as fresh data rather than a
          // negative gap.
          long timeSinceLastRead =
              Math.max(0L, System.currentTimeMillis() - mLastDataReceivedTime);

          if (timeSinceLastRead <= finalReadTimeoutMs) { // No reconnection necessary.
            scheduleNextReadTimeoutCheck();
            return;
          }

          if (!mIsLastChanceReconnect) {
            // Try to confirm the connection is truly dead before disconnecting.
            Timber.d("scheduleNextReadTimeoutCheck() LAST CHANCE RECONNECT ATTEMPT");

            mIsLastChanceReconnect = true;

            // Don't reschedule another check here because the last chance reconnect attempt
            // must complete first. Its success will schedule the next check in this case.
            mTransport.close();
            // The reconnect sets CONNECTING and fires an error event; a later success response
            // calls announceConnection, which restarts this loop.
            reestablishConnection();
          } else {
            Timber.d("scheduleNextReadTimeoutCheck() FAILING CONNECTION");
            failConnection();
          }
        } catch (Throwable t) {
          Timber.e(t, "scheduleNextReadTimeoutCheck() error");
        }
      }
    }, readTimeoutMs / 2, TimeUnit.MILLISECONDS);
  }

  /**
   * Called on whichever thread the transport reports from; all handling is moved onto the internal
   * executor.
   */
  private void processTransportEvent(final SSETransportEvent event) {
    // Processing runs on the internal executor, in order with the scheduled reconnection work.
    mInternalExecutor.submit(new Runnable() {
      @Override
      public void run() {
        try {
          // Response and connection-closed events count as activity too, not only data.
          mLastDataReceivedTime = System.currentTimeMillis(); // Update time on any event

          switch (event.getType()) {
            case RESPONSE:
              processResponse(event.getResponse());
              break;
            case DATA:
              processData(event.getData());
              break;
            case CONNECTION_CLOSED:
              processConnectionClosed();
              break;
          }
        } catch (Throwable t) {
          Timber.e(t, "processTransportEvent() error processing event");
        }
      }
    });
  }

  /**
   * Success opens the source with the response's origin, retry schedules a reconnect, and failure
   * closes the source for good.
   */
  private void processResponse(SSEResponse response) {
    switch (response.getState()) {
      case SUCCESS:
        announceConnection(response.getOrigin());
        break;
      case RETRY:
        reestablishConnection();
        break;
      case FAILURE:
        failConnection();
        break;
    }
  }

  private void processData(String data) {
    // Data arriving while connecting or closed is dropped and never reaches the parser.
    if (!mReadyState.get().isOpen()) {
      Timber.w("processData(): EventSource is not open.");
      return;
    }

    // Data shows the connection is alive, so a later timeout gets its own reconnect attempt.
    mIsLastChanceReconnect = false;
    mParser.append(data);
    // Tokens are handled in the order returned, so an id token updates mLastEventID before a later
    // event token from the same chunk is stamped with it.
    for (Token token : mParser.process()) {
      processParsedToken(token);
    }
  }

  private void processConnectionClosed() {
    // A retry response has already scheduled the reconnect of a stream that ends while connecting.
    if (mReadyState.get().isConnecting()) {
      return;
    }
    // If connection was not closed manually, reestablish automatically
    reestablishConnection();
  }

  /**
   * Only EVENT tokens reach listeners; id and retry tokens just update state used by later events
   * and reconnects.
   */
  private void processParsedToken(Token token) {
    switch (token.getType()) {
      case EVENT:
        dispatchEvent(token.getEventType(), token.getData());
        break;
      case LAST_EVENT_ID:
        mLastEventID = token.getEventID();
        break;
      case RECONNECTION_TIME:
        mReconnectionTimeMillis = token.getDurationMillis();
        break;
    }
  }

  /**
   * The origin is stored before the open event is queued, so every event dispatched after opening
   * carries it.
   */
  private void announceConnection(String origin) {
    if (mReadyState.get().isClosed()) {
      Timber.w("announceConnection(): Closed. Cannot announce connection.");
      return;
    }

    mReadyState.set(ReadyState.OPEN);
    mOrigin = origin;
    fireSimpleEvent(SimpleEventName.OPEN);

    // Start the read timeout check loop
    scheduleNextReadTimeoutCheck();
  }

  /**
   * Fires error, not close, because the source keeps trying. Example: with no retry token the
   * transport's default delay applies; after a retry token of 3000 the reopen runs 3,000 ms later.
   */
  private void reestablishConnection() {
    if  (mReadyState.get().isClosed()) {
        Timber.w("reestablishConnection(): Closed. Cannot re-establish connection.");
        return;
    }

    mReadyState.set(ReadyState.CONNECTING);
    fireSimpleEvent(SimpleEventName.ERROR);

    long delayMillis = (mReconnectionTimeMillis <= NO_VALUE) ?
        mTransport.getDefaultReconnectionTimeMillis() :
        mReconnectionTimeMillis;

    // The state is checked again when the delay ends because close() or a success response may
    // have changed it meanwhile.
    mInternalExecutor.schedule(new Runnable() {
      @Override
      public void run() {
        try {
          // Only reconnect if no other state change happened in the meantime.
          if (!mReadyState.get().isConnecting()) {
            Timber.w("reestablishConnection(): Not reconnecting; State indicates event source is connecting.");
            return;
          }

          // Sends the last seen event id so the server can resume after it.
          mTransport.open(mLastEventID);
        } catch (Throwable t) {
          Timber.e(t, "reestablishConnection() error re-establishing connection");
        }
      }
    }, delayMillis, TimeUnit.MILLISECONDS);
  }

  /**
   * Queues error then close on the single callback thread, so listeners always see the error
   * first; the listener sets are left in place here.
   */
  private void failConnection() {
    if (mReadyState.get().isClosed()) {
      return;
    }

    mReadyState.set(ReadyState.CLOSED);
    fireSimpleEvent(SimpleEventName.ERROR);
    fireSimpleEvent(SimpleEventName.CLOSE);
    mTransport.close();
    shutdownExecutors();
  }

  private void shutdownExecutors() {
    mCallbackExecutor.shutdown();
    mInternalExecutor.shutdown();
    mReadTimeoutExecutor.shutdown();
  }

  /**
   * Open, close and error listeners reject null; the returned subscription removes the callback
   * when unsubscribed.
   */
  public ListenerSubscription addOpenListener(SimpleCallback callback) {
    if (callback == null) {
      throw new IllegalArgumentException("Cannot add null callback");
    }

    return mOpenListeners.addCallback(callback);
  }

  public ListenerSubscription addCloseListener(SimpleCallback callback) {
    if (callback == null) {
      throw new IllegalArgumentException("Cannot add null callback");
    }

    return mCloseListeners.addCallback(callback);
  }

  public ListenerSubscription addErrorListener(SimpleCallback callback) {
    if (callback == null) {
      throw new IllegalArgumentException("Cannot add null callback");
    }

    return mErrorListeners.addCallback(callback);
  }

  /**
   * Receives events whose type is absent or "message".
   */
  public ListenerSubscription addMessageListener(EventCallback listener) {
    return mMessageListeners.addCallback(listener);
  }

  /**
   * Locks the map so the check, insert and lookup happen as one step and cannot interleave with
   * callbacksForType.
   */
  public ListenerSubscription addEventListener(
      String eventName,
      EventCallback listener) {
    synchronized (mEventListeners) {
      // If there aren't any listeners for the given event name, create a new Listeners
      if (!mEventListeners.containsKey(eventName)) {
        mEventListeners.put(eventName, new Listeners<EventCallback>());
      }

      // Add the callback to the Listeners for this event name
      Listeners<EventCallback> listeners = mEventListeners.get(eventName);
      if (listeners == null) {
        throw new IllegalStateException("Listeners is null for event type: '" + eventName + "'");
      }

      return listeners.addCallback(listener);
    }
  }

  /**
   * The listener list is read when the task runs on the callback thread, so the clearing task that
   * close() queues afterward cannot empty it first. An exception from one callback is logged and
   * the remaining callbacks of that event are not called.
   */
  private void fireSimpleEvent(final SimpleEventName eventName) {
    mCallbackExecutor.submit(new Runnable() {
      @Override
      public void run() {
        try {
          List<SimpleCallback> callbacks = new ArrayList<>();

          switch (eventName) {
            case OPEN: callbacks = mOpenListeners.getCallbacks(); break;
            case CLOSE: callbacks = mCloseListeners.getCallbacks(); break;
            case ERROR: callbacks = mErrorListeners.getCallbacks(); break;
            default: break;
          }

          for (SimpleCallback callback : callbacks) {
            callback.call();
          }
        } catch (Throwable t) {
          Timber.e(t, "fireSimpleEvent() error sending event");
        }
      }
    });
  }

  /**
   * Unlike fireSimpleEvent, listeners are chosen on the internal thread at dispatch time. Example:
   * a token with no type becomes "message" and goes to message listeners; type "update" goes to
   * listeners registered for "update", or to none.
   */
  private void dispatchEvent(Optional<String> eventTypeOpt, String data) {
    final String eventType = eventTypeOpt.or(DEFAULT_EVENT_TYPE);
    final List<EventCallback> callbacks = callbacksForType(eventType);
    final Event event = new Event(eventType, data, mOrigin, mLastEventID);

    mCallbackExecutor.submit(new Runnable() {
      @Override
      public void run() {
        try {
          for (EventCallback callback : callbacks) {
            callback.call(event);
          }
        } catch (Throwable t) {
          Timber.e(t, "dispatchEvent() error dispatching event");
        }
      }
    });
  }

  /**
   * Returns a copy, so listeners added or removed later do not change a dispatch already queued.
   */
  private List<EventCallback> callbacksForType(String eventType) {
    if (eventType == null || eventType.equals(DEFAULT_EVENT_TYPE)) {
      return mMessageListeners.getCallbacks();
    }

    synchronized (mEventListeners) {
      Listeners<EventCallback> listeners = mEventListeners.get(eventType);
      if (listeners == null) {
        return new ArrayList<>();
      }
      return listeners.getCallbacks();
    }
  }

  /**
   * Emits the ready state each time an open event fires after subscription; an open that happened
   * before subscribing is not replayed. Completes when the source closes.
   */
  public Observable<ReadyState> getOpenObservable() {
    return Observable.<ReadyState>create(emitter -> {
      ListenerSubscription subscription = addOpenListener(new SimpleCallback() {
        @Override
        public void call() {
          emitter.onNext(mReadyState.get());
        }
      });

      emitter.setDisposable(new Disposable() {
        @Override
        public void dispose() {
          subscription.unsubscribe();
        }

        @Override
        public boolean isDisposed() {
          return emitter.isDisposed();
        }
      });
    }).takeUntil(waitUntilClosed());
  }

  /**
   * Emits on every error event, including each reconnect attempt, until the source closes.
   */
  public Observable<ReadyState> getErrorObservable() {
    return Observable.<ReadyState>create(emitter -> {
      ListenerSubscription subscription = addErrorListener(new SimpleCallback() {
        @Override
        public void call() {
          emitter.onNext(mReadyState.get());
        }
      });

      emitter.setDisposable(new Disposable() {
        @Override
        public void dispose() {
          subscription.unsubscribe();
        }

        @Override
        public boolean isDisposed() {
          return emitter.isDisposed();
        }
      });
    }).takeUntil(waitUntilClosed());
  }

  /**
   * Deferred so the state is read at subscription time; emits OPEN at most once, or fails with
   * EventSourceClosedException if the source closes first.
   */
  public Observable<ReadyState> waitUntilOpened() {
    return Observable.defer(() -> {
          ReadyState readyState = mReadyState.get();
          if (readyState.isOpen()) {
            return Observable.just(readyState);
          }

          // If the source closes before opening, the take(1) completes empty and turns into
          // EventSourceClosedException.
          // Read the state again once the listener is added: an open in between fires to no one.
          return getOpenObservable()
              .mergeWith(Observable.fromCallable(mReadyState::get).filter(ReadyState::isOpen))
              .take(1)
              .switchIfEmpty(Observable.error(new EventSourceClosedException()));
        }
    );
  }

  /**
   * Emits no items; completes at once if already closed, otherwise when a close event fires. The
   * other observables pass it to takeUntil so they end with the source.
   */
  public Observable<ReadyState> waitUntilClosed() {
    return Observable.<ReadyState>create(emitter -> {
      if (mReadyState.get().isClosed()) {
        emitter.onComplete();
        return;
      }

      ListenerSubscription subscription = addCloseListener(new SimpleCallback() {
        @Override
        public void call() {
          emitter.onComplete();
        }
      });

      emitter.setDisposable(new Disposable() {
        @Override
        public void dispose() {
          subscription.unsubscribe();
        }

        @Override
        public boolean isDisposed() {
          return emitter.isDisposed();
        }
      });
    });
  }

  /**
   * Emits only events whose type is absent or "message", on the callback thread.
   */
  public Observable<Event> getMessageObservable() {
    return Observable.<Event>create(emitter -> {
      ListenerSubscription subscription = addMessageListener(new EventCallback() {
        public void call(Event event) {
          emitter.onNext(event);
        }
      });

      emitter.setDisposable(new Disposable() {
        @Override
        public void dispose() {
          subscription.unsubscribe();
        }

        @Override
        public boolean isDisposed() {
          return emitter.isDisposed();
        }
      });
    }).takeUntil(waitUntilClosed());
  }

  /**
   * Registers under the given type for the lifetime of the subscription; each subscription adds
   * its own callback to that type's set.
   */
  public Observable<Event> getEventObservable(String eventType) {
    return Observable.<Event>create(emitter -> {
      ListenerSubscription subscription = addEventListener(eventType, new EventCallback() {
        public void call(Event event) {
          emitter.onNext(event);
        }
      });

      emitter.setDisposable(new Disposable() {
        @Override
        public void dispose() {
          subscription.unsubscribe();
        }

        @Override
        public boolean isDisposed() {
          return emitter.isDisposed();
        }
      });
    }).takeUntil(waitUntilClosed());
  }

  @Override
  protected void finalize() throws Throwable {
    Timber.d("Finalizing EventSource=" + this);
    super.finalize();
  }

  /**
   * Called on the callback executor thread with no arguments; the ready state can be read from the
   * source if needed.
   */
  public interface SimpleCallback {
    void call();
  }

  /**
   * Called on the callback executor thread with an Event built when the token was parsed.
   */
  public interface EventCallback  {
    void call(Event event);
  }

  /**
   * CONNECTING covers both the first connection and every reconnect wait; CLOSED is final.
   */
  public enum ReadyState {
    CONNECTING,
    OPEN,
    CLOSED;

    public boolean isConnecting() {
      return (this == CONNECTING);
    }

    public boolean isOpen() {
      return (this == OPEN);
    }

    public boolean isClosed() {
      return (this == CLOSED);
    }
  }

  private enum SimpleEventName {
    OPEN,
    ERROR,
    CLOSE;

    /**
     * Get the name of the event.
     * @return - The simple name.
     */
    public String simpleName() {
      return name().toLowerCase();
    }
  }
}
