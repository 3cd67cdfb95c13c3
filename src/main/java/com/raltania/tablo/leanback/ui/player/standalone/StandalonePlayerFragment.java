/*
 * Plays the media at a playlist URL, taken from the fragment arguments, on a SurfaceView, with a
 * seek bar, position labels, a buffering indicator and fading controls driven by remote keys. Each
 * onResume opens a new player session, relays it into mPlayerSession and rebuilds the Rx bindings.
 * Each onPause closes that session, disposes the bindings and publishes an absent session.
 * Commands such as play, pause, toggle and seek are pushed into subjects and applied to whichever
 * session is current. The session's duration, position, buffering, cue and video-size streams are
 * relayed into behavior subjects that update the views on the main thread. Key seeking moves only
 * the seek bar while playback is paused, the chosen position is sent when the user confirms, and
 * the host activity is finished when playback completes.
 */
package com.raltania.tablo.leanback.ui.player.standalone;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.arch.core.util.Function;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

import com.google.common.base.Optional;
import com.raltania.common.Pair;
import com.raltania.common.utils.MathUtil;
import com.raltania.player.legacy.ExoPlayerDelegate.CueHolder;
import com.raltania.player.legacy.Player;
import com.raltania.player.legacy.PlayerSession;
import com.raltania.player.legacy.PlayerSession.VideoSize;
import com.raltania.player.legacy.PlayerState;
import com.raltania.player.legacy.TabloExoPlayerLegacy;
import com.raltania.rx.kotlin.extensions.ObservableExtensionsKt;
import com.raltania.rx.observers.defaultSafeDisposableCompletableObserver;
import com.raltania.rx.observers.safeDisposableObserver;
import com.raltania.rx.transformers.switchMapOptional;
import com.raltania.rx.transformers.toOptional;
import com.raltania.tablo.leanback.R;
import com.raltania.tablo.leanback.ui.player.PlayerContentDetailsViewLeanback;
import com.raltania.tablo.ui.common.UiVisibilityDelegate;
import com.raltania.tablo.ui.input.KeyStateManager;
import com.raltania.tablo.ui.util.KeyEventUtil;
import com.raltania.tablo.viewmodel.formatters.DisplayFormatter;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.BackpressureStrategy;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.net.URI;
import java.util.List;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

@Deprecated
public final class StandalonePlayerFragment extends Fragment
{
	/**
	 * Argument key for the playlist URL. createArguments writes it, and
	 * readPlaylistUrlFromArguments requires it to be present and non-empty.
	 */
	public static final String ARGS_KEY_PLAYLIST_URL = "com.raltania.tablo.leanback.ui.player.standalone.StandalonePlayerFragment" +
			".ARGS_KEY_PLAYLIST_URL";
	private static final String TAG = "StandalonePlayerFragment";
	// Time the player controls stay visible after the last interaction before fading out.
	private static final long HIDE_CONTROLS_DELAY_MILLIS = 4000;
	/**
	 * Base seek step of ten seconds. Seek bar progress is in milliseconds because its max is set
	 * from the duration in milliseconds.
	 */
	private static final int SEEK_INCREMENT_MS = 10000;
	private static final int SEEK_FORWARD_INCREMENT_MS = SEEK_INCREMENT_MS;
	private static final int SEEK_BACKWARD_INCREMENT_MS = -SEEK_INCREMENT_MS;
	// Quick seek buttons double the seek amount; long presses apply it squared.
	private static final int BUMPER_SKIP_MULTIPLIER = 2;
	private final BehaviorSubject<Player> mPlayer;
	/**
	 * The current session. It is absent before onResume opens one and again after onPause, and
	 * every session-derived stream and command below switches on this subject.
	 */
	private final BehaviorSubject<Optional<PlayerSession>> mPlayerSession;
	/**
	 * Command subjects carrying no value. Each event is applied to the session that is current
	 * when it is handled.
	 */
	private final PublishSubject<Object> mPlayClicked;
	private final PublishSubject<Object> mPauseClicked;
	private final PublishSubject<Object> mPlaybackToggled;
	/**
	 * Target positions in milliseconds, applied in arrival order by bindSeeks.
	 */
	private final PublishSubject<Long> mSeekTriggered;
	private final PublishSubject<Boolean> mClosedCaptionsCheckBoxToggled;
	/**
	 * Latest session values copied in by setupResumedBindings. The zero and false defaults give
	 * the views a value before any session exists.
	 */
	private final BehaviorSubject<Long> mDurationMillis;
	private final BehaviorSubject<Long> mPositionMillis;
	private final BehaviorSubject<Long> mBufferedPositionMillis;
	/**
	 * Has no default, so bindResizeVideoSurface does nothing until the session reports a size.
	 */
	private final BehaviorSubject<VideoSize> mVideoSize;
	private final BehaviorSubject<Boolean> mIsBuffering;
	private final BehaviorSubject<List<CueHolder>> mClosedCaptionCues;
	private final BehaviorSubject<Boolean> mClosedCaptionsTrackAvailable;
	/**
	 * Each new value restarts the four-second hide timer in bindUiInteractionToUiVisibility. It is
	 * seeded with the creation time, so the timer also runs from the first subscription.
	 */
	private final BehaviorSubject<Long> mLastUiInteractionTime;
	private UiVisibilityDelegate mVisibilityDelegate;
	private DisplayMetrics mDisplayMetrics;
	private ViewGroup mMainContentContainer;
	private PlayerContentDetailsViewLeanback mContentDetails;
	/**
	 * Starts false, so the controls count as visible at first. Show and hide return early when the
	 * controls are already in the requested state.
	 */
	private boolean mControlsHidden;
	/**
	 * The running fade of the controls. It is cleared when a fade reaches its last frame,
	 * cancelled when a new fade starts, and ended in onPause.
	 */
	private ValueAnimator mPlayerControlsAnimator;
	private CompositeDisposable mResumedDisposable;
	private CompositeDisposable mStartedDisposable;
	private TextView mPositionLabel;
	private TextView mDurationLabel;
	private View mLoadingSpinner;
	private ViewPropertyAnimator mLoadingSpinnerAnimator;
	private SeekBar mSeekBar;
	private SurfaceView mSurfaceView;
	/**
	 * Elapsed-realtime time of the current seek key press, or zero when no press is recorded. It
	 * is used to detect long presses.
	 */
	private long mSeekButtonPressTimeMillis;
	/**
	 * True between startUserSeek and finishUserSeek. While it is set, playback position updates
	 * and the hide timer leave the seek bar and the controls alone.
	 */
	private boolean mUserSeekInProgress;
	/**
	 * Tells the key state manager to allow repeated downs only for keys that are neither playable
	 * keys nor click keys, as judged by KeyEventUtil.
	 */
	private KeyStateManager mKeyStateManager = new KeyStateManager(ViewConfiguration.getLongPressTimeout()) {
		@Override
		protected boolean allowMultipleDownForKeyCode(int keyCode) {
			return !KeyEventUtil.isPlayableKey(keyCode) && !KeyEventUtil.isClick(keyCode);
		}
	};
	private Function<KeyEvent, Boolean> mLongPressHandler;
	private BehaviorSubject<String> mPlaylistUrl;

	@NonNull
	public static Bundle createArguments(@NonNull Context context, @NonNull String playlistUrl) {
		Bundle args = new Bundle();
		args.putString(ARGS_KEY_PLAYLIST_URL, playlistUrl);
		return args;
	}

	@NonNull
	public static StandalonePlayerFragment createFragment(@NonNull Context context,
			@NonNull String playlistUrl) {
		StandalonePlayerFragment standalonePlayerFragment = new StandalonePlayerFragment();
		standalonePlayerFragment.setArguments(createArguments(context, playlistUrl));
		return standalonePlayerFragment;
	}

	public StandalonePlayerFragment() {
		// handleKeyDown and handleKeyUp run only when the key state manager invokes these
		// callbacks from onKeyDown and onKeyUp.
		mKeyStateManager.setOnKeyDown(event -> handleKeyDown(event.getKeyCode(), event));
		mKeyStateManager.setOnKeyUp(event -> handleKeyUp(event.getKeyCode(), event));
		mLongPressHandler = event -> handleLongPress(event.getKeyCode(), event);
		mPlayer = BehaviorSubject.createDefault(createDefaultPlayer());
		mPlayerSession = BehaviorSubject.createDefault(Optional.absent());
		mPlayClicked = PublishSubject.create();
		mPauseClicked = PublishSubject.create();
		mPlaybackToggled = PublishSubject.create();
		mSeekTriggered = PublishSubject.create();
		mClosedCaptionsCheckBoxToggled = PublishSubject.create();
		mDurationMillis = BehaviorSubject.createDefault(0L);
		mPositionMillis = BehaviorSubject.createDefault(0L);
		mBufferedPositionMillis = BehaviorSubject.createDefault(0L);
		mVideoSize = BehaviorSubject.create();
		mIsBuffering = BehaviorSubject.createDefault(false);
		mClosedCaptionCues = BehaviorSubject.create();
		mClosedCaptionsTrackAvailable = BehaviorSubject.createDefault(false);
		// Seeding the interaction time here means the hide timer counts from the moment the
		// bindings subscribe.
		mLastUiInteractionTime = BehaviorSubject.createDefault(SystemClock.elapsedRealtime());
		mPlaylistUrl = BehaviorSubject.create();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The metrics captured here are passed to each player opened in onResume, so they must be
		// set before onResume runs.
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		mDisplayMetrics = metrics;
		// The URL is read once per activity creation. Missing or empty arguments throw here,
		// before any session is opened.
		mPlaylistUrl.onNext(readPlaylistUrlFromArguments());
		// The visibility delegate ties system UI visibility to the player controls. It is also
		// used later to set keep-screen-on from the playback state.
		mVisibilityDelegate = new UiVisibilityDelegate(getActivity().getWindow(), getView());
		mVisibilityDelegate.setOnVisibilityChangeListener(new UiVisibilityDelegate.OnVisibilityChangeListener() {
			@Override
			public void willShowSystemUi() {
				StandalonePlayerFragment.this.willShowSystemUi();
			}

			@Override
			public void willHideSystemUi() {
				StandalonePlayerFragment.this.willHideSystemUi();
			}
		});
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.leanback_fragment_standalone_player, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		ViewGroup viewGroup = (ViewGroup) view;
		// The root and the content container are not focusable, so D-pad and media keys stay on
		// the surface view's key listener instead of moving focus into the controls.
		viewGroup.setFocusable(false);
		mSurfaceView = viewGroup.findViewById(R.id.videoSurfaceView);
		mMainContentContainer = viewGroup.findViewById(R.id.mainContentContainer);
		mMainContentContainer.setFocusable(false);
		mSeekBar = viewGroup.findViewById(R.id.seekBar);
		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Every progress change is forwarded, user or programmatic, so the labels track
				// both playback and key seeking.
				StandalonePlayerFragment.this.onSeekProgressChanged(seekBar, progress, fromUser);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		mPositionLabel = viewGroup.findViewById(R.id.lblVideoPosition);
		mDurationLabel = viewGroup.findViewById(R.id.lblVideoDuration);
		mLoadingSpinner = viewGroup.findViewById(R.id.videoSurfaceDimmerView);
		mContentDetails = viewGroup.findViewById(R.id.contentDetails);
		mContentDetails.setVisibility(View.GONE);
		// The surface view takes focus so that key input is received.
		mSurfaceView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Down and up events go to onKeyDown and onKeyUp. Other actions are not consumed.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					return StandalonePlayerFragment.this.onKeyDown(keyCode, event);
				}
				if (event.getAction() == KeyEvent.ACTION_UP) {
					return StandalonePlayerFragment.this.onKeyUp(keyCode, event);
				}
				return false;
			}
		});
		mSurfaceView.setFocusable(true);
		// Focusing the surface view at once lets keys work before any other interaction.
		mSurfaceView.requestFocus();
	}

	@NonNull
	public Observable<Throwable> getPlayerErrors() {
		// Errors come from each PlayerSession published in mPlayerSession. This stream is not part
		// of the resume bindings and lasts as long as the caller's subscription.
		return mPlayerSession.compose(new switchMapOptional<>(PlayerSession::getErrors));
	}

	@NonNull
	public Observable<Boolean> isPlaybackCompleted() {
		// Absent sessions are filtered out, so nothing new is emitted after onPause, and switchMap
		// drops the state stream of a replaced session. It emits true for the PlaybackComplete
		// state and false for any other state.
		return mPlayerSession.filter(Optional::isPresent).map(Optional::get)
				.switchMap(session -> session.getState().map(
						state -> state.isState(PlayerState.PlaybackComplete.class)));
	}

	private String readPlaylistUrlFromArguments() {
		Bundle args = getArguments();
		// A missing bundle or key raises IllegalStateException. A present but null or empty value
		// raises IllegalArgumentException.
		if (args == null || !args.containsKey(ARGS_KEY_PLAYLIST_URL)) {
			throw new IllegalStateException("Must supply playable media ObjectPath");
		}
		String url = args.getString(ARGS_KEY_PLAYLIST_URL);
		if (url == null || url.isEmpty()) {
			throw new IllegalArgumentException("Invalid playlist url: " + url);
		}
		return url;
	}

	@Override
	public void onResume() {
		super.onResume();
		final FragmentActivity activity = getActivity();
		// A new composite is needed on each resume because onPause disposes the previous one and
		// nulls it.
		mResumedDisposable = new CompositeDisposable();
		mResumedDisposable.add(setupResumedBindings());
		// Relays the opened session into mPlayerSession. Disposing mResumedDisposable stops this
		// relay together with the bindings.
		mResumedDisposable.add(ObservableExtensionsKt.relayValues(openDefaultPlayerSession(activity), mPlayerSession));
	}

	@Override
	public void onPause() {
		super.onPause();
		// Closes the current session. Errors from closing are turned into completion, so onPause
		// carries on regardless.
		releasePlayer().onErrorComplete().subscribe(new defaultSafeDisposableCompletableObserver());

		if (mPlayerControlsAnimator != null) {
			// end() jumps a running fade to its last frame, so a hide in progress leaves the
			// container GONE before the bindings go away.
			mPlayerControlsAnimator.end();
			mPlayerControlsAnimator = null;
		}
		mResumedDisposable.dispose();
		mResumedDisposable = null;
		// Resetting to absent makes the next resume's one-shot streams, such as openMedia, wait
		// for the new session instead of picking up the closed one.
		mPlayerSession.onNext(Optional.absent());
	}

	@Override
	public void onStop() {
		super.onStop();

		if (mStartedDisposable != null) {
			mStartedDisposable.dispose();
			mStartedDisposable = null;
		}
	}

	private Observable<Optional<PlayerSession>> openDefaultPlayerSession(@NonNull Context context) {
		// Each subscription creates a new player and opens it on the surface holder with the
		// captured display metrics. The result is then composed into the Optional form that
		// mPlayerSession holds.
		return defaultPlayer()
				.switchMap(player -> player.open(
						context,
						mSurfaceView.getHolder(),
						mDisplayMetrics))
				.compose(new toOptional<>());
	}

	@NonNull
	private Observable<Player> defaultPlayer() {
		return Observable.fromCallable(this::createDefaultPlayer);
	}

	@NonNull
	private Player createDefaultPlayer() {
		return new TabloExoPlayerLegacy();
	}

	private void showLoadingSpinner() {
		// Any running spinner fade is cancelled first so two fades never drive alpha at once. The
		// end action clears the field once this fade finishes.
		if (mLoadingSpinnerAnimator != null) {
			mLoadingSpinnerAnimator.cancel();
		}
		mLoadingSpinnerAnimator = mLoadingSpinner.animate()
				.alpha(1f).setDuration(200L).setInterpolator(new AccelerateDecelerateInterpolator())
				.withEndAction(new Runnable() {
					@Override
					public void run() {
						mLoadingSpinnerAnimator = null;
					}
				});
	}

	private void hideLoadingSpinner() {
		// Uses the same 200 ms fade as showLoadingSpinner, but toward fully transparent.
		if (mLoadingSpinnerAnimator != null) {
			mLoadingSpinnerAnimator.cancel();
		}
		mLoadingSpinnerAnimator = mLoadingSpinner.animate()
				.alpha(0f)
				.setDuration(200L)
				.setInterpolator(new AccelerateDecelerateInterpolator())
				.withEndAction(new Runnable() {
					@Override
					public void run() {
						mLoadingSpinnerAnimator = null;
					}
				});
	}

	private void updateLastUiInteractionTime() {
		// Emitting the time restarts the hide timer; the value itself is never read.
		mLastUiInteractionTime.onNext(SystemClock.elapsedRealtime());
	}

	/**
	 * Events go to the key state manager first. Only events it does not consume are checked as
	 * seek keys, and a handled seek key counts as UI interaction.
	 */
	public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
		if (mKeyStateManager.handleKeyEvent(keyEvent)) {
			return true;
		}
		if (handleSeekEvent(keyEvent)) {
			updateLastUiInteractionTime();
			return true;
		}
		return false;
	}

	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		// Same routing as onKeyUp for down events.
		if (mKeyStateManager.handleKeyEvent(keyEvent)) {
			return true;
		}
		if (handleSeekEvent(keyEvent)) {
			updateLastUiInteractionTime();
			return true;
		}
		return false;
	}

	private boolean handleKeyDown(int keyCode, KeyEvent keyEvent) {
		// Every key that reaches here resets the hide timer, including keys that fall to the
		// default case.
		updateLastUiInteractionTime();
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_UP:
			showPlayerControls();
			return true;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			// DPAD_DOWN during a seek cancels it: the preview position is dropped and playback
			// resumes. Otherwise it hides the controls.
			if (isUserSeekInProgress()) {
				finishUserSeek(false);
				return true;
			} else {
				hidePlayerControls();
			}
			return true;
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_SPACE:
		case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
			// Center, space and play/pause confirm a pending seek instead of toggling playback.
			if (isUserSeekInProgress()) {
				finishUserSeek(true);
				return true;
			}
			final KeyEvent key = mKeyStateManager.getLastKeyEvent();
			// Playback toggles unless the last recorded key event is this same key and is not an
			// up. For example, a second down of the center key with no up in between is ignored,
			// while a down after its up or after another key toggles.
			boolean spuriousDown = key != null && key.getKeyCode() == keyEvent.getKeyCode();
			boolean afterDown = key != null && key.getAction() == KeyEvent.ACTION_UP;
			if (!spuriousDown || afterDown) {
				togglePlayback();
			}
			return true;
		// The headset hook only pauses; it never resumes playback.
		case KeyEvent.KEYCODE_HEADSETHOOK:
			pause();
			return true;
		case KeyEvent.KEYCODE_MEDIA_PLAY:
			play();
			return true;
		case KeyEvent.KEYCODE_MEDIA_PAUSE:
			pause();
			return true;
		default:
			return false;
		}
	}

	private boolean handleKeyUp(int keyCode, KeyEvent keyEvent) {
		// Up events for the keys handled on down are consumed so they do not fall through. All
		// other keys return false.
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_DPAD_DOWN:
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_SPACE:
		case KeyEvent.KEYCODE_HEADSETHOOK:
		case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
		case KeyEvent.KEYCODE_BUTTON_A:
		case KeyEvent.KEYCODE_MEDIA_PLAY:
		case KeyEvent.KEYCODE_MEDIA_PAUSE:
			return true;
		default:
			return false;
		}
	}

	private boolean handleLongPress(int keyCode, KeyEvent keyEvent) {
		return false;
	}

	private boolean handleSeekEvent(KeyEvent keyEvent) {
		// Seek keys are D-pad left and right plus the four quick-seek keys. Both their down and up
		// events are consumed.
		if (!isSeekKeyEvent(keyEvent)) {
			return false;
		}
		final int action = keyEvent.getAction();
		if (action == KeyEvent.ACTION_DOWN) {

			// Records the press time only if none is set. The first down also starts a user seek,
			// which pauses playback and stamps the press time anew.
			seekButtonPressed();

			if (!isUserSeekInProgress()) {
				startUserSeek();
			}

			boolean negative = false;

			switch (keyEvent.getKeyCode()) {
			case KeyEvent.KEYCODE_DPAD_RIGHT:
			case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
			case KeyEvent.KEYCODE_BUTTON_R1:
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_MEDIA_REWIND:
			case KeyEvent.KEYCODE_BUTTON_L1:
				negative = true;
				break;
			}

			// Worked example: D-pad right gives +10000. Rewind gives -10000 × 2 = -20000.
			// Fast-forward held for at least the long-press timeout gives 10000 × 2 × 4 = +80000.
			long skipIncrement = SEEK_FORWARD_INCREMENT_MS;
			if (negative) {
				skipIncrement = SEEK_BACKWARD_INCREMENT_MS;
			}
			// quick skips move double the amount
			if (isQuickSeekEvent(keyEvent)) {
				skipIncrement *= BUMPER_SKIP_MULTIPLIER;
			}
			// Time is measured from the start of the press, so auto-repeated downs of a held key
			// switch to the larger step once the long-press timeout has passed.
			final long pressTime = timeSinceSeekButtonPressedMillis();
			if (pressTime >= ViewConfiguration.getLongPressTimeout()) {
				skipIncrement *= BUMPER_SKIP_MULTIPLIER * BUMPER_SKIP_MULTIPLIER;
			}

			applySeekUpdate(skipIncrement);

		} else if (action == KeyEvent.ACTION_UP) {
			// Releasing clears the press time, so the next press starts again with the normal
			// step. The seek itself stays in progress until it is confirmed or cancelled.
			seekButtonReleased();
		}
		return true;
	}

	private void applySeekUpdate(long skipIncrement) {
		// Moves only the seek bar preview, capped at the duration, and the SeekBar clamps values
		// below its minimum. For example, progress 55000 with duration 60000 and a step of +20000
		// gives 60000. Nothing is sent to the player until finishUserSeek.
		final long duration = mDurationMillis.getValue();
		final long updatedProgress = Math.min(
				mSeekBar.getProgress() + skipIncrement,
				duration);
		mSeekBar.setProgress((int) updatedProgress);
	}

	private boolean isSeekKeyEvent(KeyEvent keyEvent) {
		return keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT
				|| keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT
				|| isQuickSeekEvent(keyEvent);
	}

	private boolean isQuickSeekEvent(KeyEvent keyEvent) {
		return keyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD ||
				keyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_REWIND ||
				keyEvent.getKeyCode() == KeyEvent.KEYCODE_BUTTON_L1 ||
				keyEvent.getKeyCode() == KeyEvent.KEYCODE_BUTTON_R1;
	}

	/**
	 * Called on the first seek key down. Pausing keeps playback still while the user moves the
	 * preview.
	 */
	protected void startUserSeek() {
		mUserSeekInProgress = true;
		mSeekButtonPressTimeMillis = SystemClock.elapsedRealtime();
		pause();
	}

	protected boolean isUserSeekInProgress() {
		return mUserSeekInProgress;
	}

	protected long timeSinceSeekButtonPressedMillis() {
		// Zero means no press is recorded. The max guards against a negative difference.
		if (mSeekButtonPressTimeMillis == 0L) {
			return 0;
		}
		return Math.max(0L, SystemClock.elapsedRealtime() - mSeekButtonPressTimeMillis);
	}

	private void seekButtonPressed() {
		if (mSeekButtonPressTimeMillis != 0L) {
			return;
		}
		mSeekButtonPressTimeMillis = SystemClock.elapsedRealtime();
	}

	private void seekButtonReleased() {
		mSeekButtonPressTimeMillis = 0L;
	}

	/**
	 * With moveToPosition true, the seek bar progress is sent as the seek target. In every case
	 * the seek state is cleared and play is requested, so cancelling resumes from where playback
	 * paused.
	 */
	protected void finishUserSeek(boolean moveToPosition) {
		if (mUserSeekInProgress && moveToPosition) {
			final long seekTo = mSeekBar.getProgress();
			Timber.d("finishUserSeek(): seekTo = " + seekTo);
			seekTo(seekTo);
		}
		mUserSeekInProgress = false;
		mSeekButtonPressTimeMillis = 0L;
		play();
	}

	@NonNull
	private Disposable setupResumedBindings() {
		// All bindings share one composite, so disposing mResumedDisposable in onPause tears them
		// down together. The relays copy the current session's streams into the behavior subjects
		// that the bind methods render.
		CompositeDisposable disposable = new CompositeDisposable();
		disposable.add(bindPlaylistUrl());
		disposable.add(bindUiInteractionToUiVisibility());
		disposable.add(bindScreenStateToPlaybackState());
		disposable.add(bindPlayClick());
		disposable.add(bindPauseClick());
		disposable.add(bindTogglePlaybackClick());
		disposable.add(bindSeeks());
		disposable.add(bindClosedCaptionsCheckToggles());
		disposable.add(bindControlClicksToInteractionTime());
		disposable.add(ObservableExtensionsKt.relayValues(getDurationMillis(), mDurationMillis));
		disposable.add(ObservableExtensionsKt.relayValues(getPositionMillis(), mPositionMillis));
		disposable.add(ObservableExtensionsKt.relayValues(getBufferedPositionMillis(), mBufferedPositionMillis));
		disposable.add(ObservableExtensionsKt.relayValues(isBuffering(), mIsBuffering));
		disposable.add(ObservableExtensionsKt.relayValues(getClosedCaptionCues(), mClosedCaptionCues));
		disposable.add(ObservableExtensionsKt.relayValues(isClosedCaptionsTrackAvailable(),
				mClosedCaptionsTrackAvailable));
		disposable.add(ObservableExtensionsKt.relayValues(getVideoSize(), mVideoSize));
		disposable.add(bindPosition());
		disposable.add(bindDuration());
		disposable.add(bindBufferedPosition());
		disposable.add(bindSpinnerVisibility());
		disposable.add(bindResizeVideoSurface());
		disposable.add(bindCloseOnPlaybackComplete());
		return disposable;
	}

	@NonNull
	private Disposable bindPlaylistUrl() {
		// Only the first URL is used. The media is opened on the first present session, so opening
		// waits until onResume's session arrives.
		return mPlaylistUrl
				.take(1)
				.observeOn(AndroidSchedulers.mainThread())
				.switchMapCompletable(url -> openMedia(URI.create(url)))
				.subscribeWith(new defaultSafeDisposableCompletableObserver());
	}

	@NonNull
	private Disposable bindCloseOnPlaybackComplete() {
		// Finishes the host activity on the first completion. The finish runs on the main thread
		// and is skipped if the fragment is detached or the activity is already finishing.
		return isPlaybackCompleted()
				.filter(isCompleted -> isCompleted)
				.take(1)
				.switchMapCompletable(isCompleted -> Completable
						.fromRunnable(() -> {
							final Activity activity = getActivity();
							if (activity != null && !activity.isFinishing()) {
								activity.finish();
							}
						})
						.subscribeOn(AndroidSchedulers.mainThread()))
				.subscribeWith(new defaultSafeDisposableCompletableObserver());
	}

	@NonNull
	private Observable<VideoSize> getVideoSize() {
		// Follows the video sizes of the current session. Absent sessions emit nothing, so the
		// surface keeps its last size.
		return mPlayerSession.filter(Optional::isPresent).map(Optional::get)
				.switchMap(PlayerSession::getVideoSize);
	}

	@NonNull
	private Disposable bindResizeVideoSurface() {
		// Pairs each video size with the display size, which is read once on the main thread. If
		// the fragment is detached, the display stream completes empty and combineLatest never
		// emits.
		return Observable.combineLatest(
				mVideoSize,
				Observable.defer(() -> {
					FragmentActivity activity = getActivity();
					if (activity == null) {
						return Observable.empty();
					}
					return Observable.just(activity);
				})
						.subscribeOn(AndroidSchedulers.mainThread())
						.take(1)
						.map(activity -> {
							Point size = new Point();
							activity.getWindowManager().getDefaultDisplay().getSize(size);
							return size;
						}),
				Pair::new
		).observeOn(AndroidSchedulers.mainThread())
				.subscribeWith(new safeDisposableObserver<Pair<VideoSize, Point>>() {
					@Override
					public void onNext(Pair<VideoSize, Point> pair) {
						super.onNext(pair);
						applyVideoSize(pair.getFirst(), pair.getSecond());
					}
				});
	}

	@NonNull
	private Disposable bindSpinnerVisibility() {
		// distinctUntilChanged stops repeated buffering values from restarting the same fade.
		return mIsBuffering
				.toFlowable(BackpressureStrategy.LATEST).toObservable().distinctUntilChanged()
				.onErrorComplete()
				.observeOn(AndroidSchedulers.mainThread())
				.subscribeWith(new safeDisposableObserver<Boolean>() {
					@Override
					public void onNext(Boolean isBuffering) {
						if (isBuffering) {
							showLoadingSpinner();
						} else {
							hideLoadingSpinner();
						}
					}
				});
	}

	@NonNull
	private Disposable bindPosition() {
		// Progress is skipped while the user is seeking, so playback updates do not overwrite the
		// preview. After finishUserSeek the bar follows playback again.
		return mPositionMillis
				.toFlowable(BackpressureStrategy.LATEST).toObservable()
				.observeOn(AndroidSchedulers.mainThread())
				.onErrorComplete()
				.subscribeWith(new safeDisposableObserver<Long>() {
					@Override
					public void onNext(Long positionSeconds) {
						final int progress = positionSeconds.intValue();
						if (!isUserSeekInProgress()) {
							mSeekBar.setProgress(progress);
						}
					}
				});
	}

	@NonNull
	private Disposable bindDuration() {
		// The seek bar max is the duration, so progress, buffered progress and seek steps all
		// share millisecond units. With no session, the max resets to zero.
		return mDurationMillis
				.toFlowable(BackpressureStrategy.LATEST).toObservable()
				.observeOn(AndroidSchedulers.mainThread())
				.onErrorComplete()
				.subscribeWith(new safeDisposableObserver<Long>() {
					@Override
					public void onNext(Long durationSeconds) {
						final int max = durationSeconds.intValue();
						mSeekBar.setMax(max);
					}
				});
	}

	@NonNull
	private Disposable bindBufferedPosition() {
		// Secondary progress shows how far the stream has buffered.
		return mBufferedPositionMillis
				.toFlowable(BackpressureStrategy.LATEST).toObservable()
				.observeOn(AndroidSchedulers.mainThread())
				.onErrorComplete()
				.subscribeWith(new safeDisposableObserver<Long>() {
					@Override
					public void onNext(Long bufferedPositionSeconds) {
						final int bufferedProgress = bufferedPositionSeconds.intValue();
						mSeekBar.setSecondaryProgress(bufferedProgress);
					}
				});
	}

	@NonNull
	private Observable<Long> getDurationMillis() {
		// An absent session maps to 0, so the seek bar resets between sessions. switchMap drops
		// the previous session's stream when a new one is published. The position, buffered
		// position and buffering streams below follow the same rule.
		return mPlayerSession.switchMap(playerSession -> {
			if (!playerSession.isPresent()) {
				return Observable.just(0L);
			}
			return playerSession.get().getDurationMillis();
		});
	}

	@NonNull
	private Observable<Long> getPositionMillis() {
		return mPlayerSession.switchMap(playerSession -> {
			if (!playerSession.isPresent()) {
				return Observable.just(0L);
			}
			return playerSession.get().getPositionMillis();
		});
	}

	@NonNull
	private Observable<Long> getBufferedPositionMillis() {
		return mPlayerSession.switchMap(playerSession -> {
			if (!playerSession.isPresent()) {
				return Observable.just(0L);
			}
			return playerSession.get().getBufferedPositionMillis();
		});
	}

	@NonNull
	private Observable<Boolean> isBuffering() {
		return mPlayerSession.switchMap(playerSession -> {
			if (!playerSession.isPresent()) {
				return Observable.just(false);
			}
			return playerSession.get().isBuffering();
		});
	}

	@NonNull
	private Observable<List<CueHolder>> getClosedCaptionCues() {
		// Unlike the other streams, an absent session emits nothing here, so mClosedCaptionCues
		// keeps the last cues it received.
		return mPlayerSession.switchMap(playerSession -> {
			if (!playerSession.isPresent()) {
				return Observable.empty();
			}
			return playerSession.get().getClosedCaptionCues();
		});
	}

	@NonNull
	private Observable<Boolean> isClosedCaptionsTrackAvailable() {
		return mPlayerSession.switchMap(playerSession -> {
			if (!playerSession.isPresent()) {
				return Observable.just(false);
			}
			return playerSession.get().isClosedCaptionsTrackAvailable();
		});
	}

	@NonNull
	private Disposable bindControlClicksToInteractionTime() {
		// Play, pause and toggle commands, including those issued by seeking, show the controls
		// and restart the hide timer.
		return Observable.mergeArray(mPlayClicked, mPauseClicked, mPlaybackToggled)
				.toFlowable(BackpressureStrategy.LATEST).toObservable()
				.observeOn(AndroidSchedulers.mainThread())
				.subscribeWith(new safeDisposableObserver<Object>() {
					@Override
					public void onNext(Object unit) {
						showPlayerControls();
						updateLastUiInteractionTime();
					}
				});
	}

	@NonNull
	private Disposable bindPlayClick() {
		// Each click reads the session current at that moment, and with no session the click is
		// dropped rather than queued. onErrorComplete ends the binding on an error, so later
		// clicks go unhandled until onResume rebuilds the bindings.
		return mPlayClicked
				.toFlowable(BackpressureStrategy.BUFFER).toObservable()
				.flatMapCompletable(ignored -> mPlayerSession
						.take(1L)
						.flatMap(playerSession -> {
							if (!playerSession.isPresent()) {
								return Observable.empty();
							}
							return Observable.just(playerSession.get());
						})
						.flatMapCompletable(PlayerSession::play))
				.onErrorComplete()
				.subscribeWith(new defaultSafeDisposableCompletableObserver());
	}

	@NonNull
	private Disposable bindPauseClick() {
		return mPauseClicked
				.toFlowable(BackpressureStrategy.BUFFER).toObservable()
				.flatMapCompletable(ignored -> mPlayerSession
						.take(1L)
						.flatMap(playerSession -> {
							if (!playerSession.isPresent()) {
								return Observable.empty();
							}
							return Observable.just(playerSession.get());
						})
						.flatMapCompletable(PlayerSession::pause))
				.onErrorComplete()
				.subscribeWith(new defaultSafeDisposableCompletableObserver());
	}

	@NonNull
	private Disposable bindTogglePlaybackClick() {
		// Toggling follows the same take-current-session pattern as play and pause.
		return mPlaybackToggled
				.toFlowable(BackpressureStrategy.BUFFER).toObservable()
				.flatMapCompletable(ignored -> mPlayerSession
						.take(1L)
						.flatMap(playerSession -> {
							if (!playerSession.isPresent()) {
								return Observable.empty();
							}
							return Observable.just(playerSession.get());
						})
						.flatMapCompletable(PlayerSession::togglePlayback))
				.onErrorComplete()
				.subscribeWith(new defaultSafeDisposableCompletableObserver());
	}

	@NonNull
	private Disposable bindSeeks() {
		// concatMap applies seeks one after another in arrival order. Unlike clicks, each seek
		// waits for a present session instead of being dropped.
		return mSeekTriggered
				.toFlowable(BackpressureStrategy.BUFFER).toObservable()
				.concatMapCompletable(positionMillis -> mPlayerSession
						.filter(Optional::isPresent).map(Optional::get)
						.take(1L)
						.flatMapCompletable(session -> session
								.seekToPosition(positionMillis)))
				.onErrorComplete()
				.subscribeWith(new defaultSafeDisposableCompletableObserver());
	}

	@NonNull
	private Disposable bindClosedCaptionsCheckToggles() {
		// Follows the click pattern and passes the checked state to the current session.
		return mClosedCaptionsCheckBoxToggled
				.toFlowable(BackpressureStrategy.BUFFER).toObservable()
				.flatMapCompletable(enable -> mPlayerSession.
						take(1L)
						.flatMap(playerSession -> {
							if (!playerSession.isPresent()) {
								return Observable.empty();
							}
							return Observable.just(playerSession.get());
						})
						.flatMapCompletable(session -> session.setClosedCaptionsEnabled(enable)))
				.onErrorComplete()
				.subscribeWith(new defaultSafeDisposableCompletableObserver());
	}

	@NonNull
	private Disposable bindUiInteractionToUiVisibility() {
		// Each interaction switches to a fresh 4000 ms timer and cancels the previous one. The
		// controls therefore hide only after four seconds without interaction, and an in-progress
		// seek keeps them shown.
		return mLastUiInteractionTime
				.toFlowable(BackpressureStrategy.LATEST).toObservable()
				.switchMap(ignored -> Observable.timer(
						HIDE_CONTROLS_DELAY_MILLIS, TimeUnit.MILLISECONDS, Schedulers.computation()).take(1L))
				.onErrorComplete()
				.observeOn(AndroidSchedulers.mainThread())
				.subscribeWith(new safeDisposableObserver<Long>() {
					@Override
					public void onNext(Long aLong) {
						if (!isUserSeekInProgress()) {
							hidePlayerControls();
						}
					}
				});
	}

	@NonNull
	private Disposable bindScreenStateToPlaybackState() {
		// Keeps the screen on while playing. Having no session counts as not playing.
		return mPlayerSession.switchMap(playerSession -> {
			if (!playerSession.isPresent()) {
				return Observable.just(false);
			}
			return playerSession.get().isPlaying();
		})
				.toFlowable(BackpressureStrategy.LATEST).toObservable()
				.onErrorComplete()
				.observeOn(AndroidSchedulers.mainThread())
				.subscribeWith(new safeDisposableObserver<Boolean>() {
					@Override
					public void onNext(Boolean isPlaying) {
						if (isPlaying) {
							mVisibilityDelegate.setKeepScreenOn(true);
						} else {
							mVisibilityDelegate.setKeepScreenOn(false);
						}
					}
				});
	}

	@NonNull
	private Completable releasePlayer() {
		// Closes only the session current at call time. If it is absent, the Completable finishes
		// without doing anything.
		return mPlayerSession
				.take(1L)
				.filter(Optional::isPresent).map(Optional::get)
				.flatMapCompletable(PlayerSession::close);
	}

	@NonNull
	private Completable openMedia(@NonNull URI mediaUri) {
		// Waits for the first present session and opens the media on it.
		return mPlayerSession
				.filter(Optional::isPresent).map(Optional::get)
				.take(1L)
				.switchMapCompletable(mediaPlayerSession -> mediaPlayerSession
						.openMedia(mediaUri));
	}

	private void applyVideoSize(@NonNull VideoSize videoSize, @NonNull Point screenSize) {
		// Zero or negative dimensions are ignored, which also avoids dividing by a zero height.
		if (videoSize.getWidth() <= 0 || videoSize.getHeight() <= 0) {
			return;
		}
		int width = screenSize.x;
		int height = screenSize.y;
		RelativeLayout.LayoutParams layoutParams =
				(RelativeLayout.LayoutParams) mSurfaceView.getLayoutParams();
		// Ensure player fits in screen without distorting video dimensions.
		if (videoSize.getWidth() >= videoSize.getHeight()) {
			// Landscape or square video is fitted to the width first. For example, 1920x1080 on a
			// 1280x800 screen gives a height of 720, within 800, so 1280x720. A 640x480 video on
			// 1920x1080 gives a height of 1440, over 1080, so the width becomes 1080 × 1.33 =
			// 1440.
			float aspectRatio = (float) videoSize.getWidth() / videoSize.getHeight();
			int maxVideoHeight = (int) (width / aspectRatio);
			if (maxVideoHeight > height) {
				width = (int) (height * aspectRatio);
			} else {
				height = maxVideoHeight;
			}
		} else {
			// Portrait video uses the full height and scales the width. For example, 720x1280 on a
			// screen 1080 high gives a width of 607.
			width = (int) (height * ((float) videoSize.getWidth() / videoSize.getHeight()));
		}
		layoutParams.width = width;
		layoutParams.height = height;
		mSurfaceView.setLayoutParams(layoutParams);
	}

	private void play() {
		// These helpers only emit into subjects, and the resume bindings apply them to the
		// session, so they have no effect while the bindings are disposed.
		mPlayClicked.onNext(new Object());
	}

	private void pause() {
		mPauseClicked.onNext(new Object());
	}

	private void togglePlayback() {
		mPlaybackToggled.onNext(new Object());
	}

	private void seekTo(@NonNull Long seekPositionMillis) {
		mSeekTriggered.onNext(seekPositionMillis);
	}

	// region SeekBarListener stuff.

	private void onSeekProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// The labels use the bar's own progress and max rather than the callback argument.
		updatePositionDurationLabels(seekBar.getProgress(), seekBar.getMax());
	}

	private void updatePositionDurationLabels(long positionMillis, long durationMillis) {
		// Example: position 65000 of 300000 gives the position label from 65000 and the duration
		// label from -235000, showing time left as negative. The max keeps the remaining time at
		// zero if the position passes the duration.
		final long durationLeft = Math.max(0, durationMillis - positionMillis);
		String formattedDuration = DisplayFormatter.formattedIntervalMillis(positionMillis);
		String formattedPosition = DisplayFormatter.formattedIntervalMillis(-durationLeft);
		mPositionLabel.setText(formattedDuration);
		mDurationLabel.setText(formattedPosition);
	}
	// endregion

	// region UiVisibilityListener stuff.
	private void willShowSystemUi() {
		showPlayerControls();
	}

	private void willHideSystemUi() {
		hidePlayerControls();
	}
	// endregion

	private void showPlayerControls() {
		// Fades the container alpha from 0 to 1 using the animator's default duration. Visibility
		// is set before the start so the whole fade is seen.
		if (!mControlsHidden) {
			return;
		}
		mControlsHidden = false;

		if (mPlayerControlsAnimator != null) {
			mPlayerControlsAnimator.cancel();
		}

		mPlayerControlsAnimator = ValueAnimator.ofFloat(0f, 1f);
		mPlayerControlsAnimator.setInterpolator(new FastOutSlowInInterpolator());
		mPlayerControlsAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float progress = animation.getAnimatedFraction();
				float alpha = MathUtil.lerp(0f, 1f, progress);
				mMainContentContainer.setAlpha(alpha);
				if (progress >= 1f) {
					// The field is cleared on the last frame, so a later show or hide finds no
					// running fade.
					mPlayerControlsAnimator = null;
				}
			}
		});
		mMainContentContainer.setVisibility(View.VISIBLE);
		mPlayerControlsAnimator.start();
	}

	private void hidePlayerControls() {
		// Fades out over PLAYER_CONTROLS_FADE_OUT_DURATION and sets GONE only on the last frame. A
		// show during the fade cancels it before GONE is applied.
		if (mControlsHidden) {
			return;
		}
		mControlsHidden = true;

		if (mPlayerControlsAnimator != null) {
			mPlayerControlsAnimator.cancel();
		}

		mPlayerControlsAnimator = ValueAnimator.ofFloat(0f, 1f);
		mPlayerControlsAnimator.setInterpolator(new FastOutSlowInInterpolator());
		mPlayerControlsAnimator.setDuration(PLAYER_CONTROLS_FADE_OUT_DURATION);
		mPlayerControlsAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float progress = animation.getAnimatedFraction();
				float alpha = MathUtil.lerp(1f, 0f, progress);
				mMainContentContainer.setAlpha(alpha);
				if (progress >= 1f) {
					mMainContentContainer.setVisibility(View.GONE);
					mPlayerControlsAnimator = null;
				}
			}
		});
		mPlayerControlsAnimator.start();
	}

	/**
	 * Length of the controls' fade-out in milliseconds.
	 */
	private static final long PLAYER_CONTROLS_FADE_OUT_DURATION = 1000L;
}
