/*
 * Holds typed references to the views of the playback-controls layout, so callers need no id
 * lookups of their own. An instance comes only from the static methods: either inflate overload
 * creates the layout and hands its root to bind. bind resolves each of the twenty child views by
 * id and stops at the first id that finds nothing. The views are captured once, at bind time, as
 * final public fields, so the binding reflects the hierarchy as it stood then.
 */
package com.raltania.tablo.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.mediarouter.app.MediaRouteButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.raltania.tablo.mobile.R;
import com.raltania.tablo.mobile.ui.player.playback.trickplay.PlayerTrickLayout;
import com.raltania.tablo.ui.player.SeekControl;

public final class MobileViewPlayerPlaybackControlsBinding implements ViewBinding {
  /**
   * Same object that was passed to bind, cast to ConstraintLayout there; exposed only through
   * getRoot.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatImageView backButton;

  @NonNull
  public final View bottomBar;

  @NonNull
  public final AppCompatImageView closedCaptionsButton;

  @NonNull
  public final AppCompatImageView comskipButton;

  @NonNull
  public final AppCompatTextView duration;

  @NonNull
  public final AppCompatTextView durationSpacer;

  @NonNull
  public final View fader;

  @NonNull
  public final ProgressBar loadingSpinner;

  @NonNull
  public final MediaRouteButton mediaRouteButton;

  @NonNull
  public final AppCompatImageView playPause;

  @NonNull
  public final SeekControl seekControl;

  @NonNull
  public final AppCompatImageView skipBack;

  @NonNull
  public final AppCompatImageView skipForward;

  @NonNull
  public final AppCompatTextView subtitle;

  @NonNull
  public final AppCompatTextView timestamp;

  @NonNull
  public final AppCompatTextView timestampSpacer;

  @NonNull
  public final AppCompatTextView title;

  @NonNull
  public final View topBar;

  @NonNull
  public final LinearLayout topButtonLayout;

  @NonNull
  public final PlayerTrickLayout trickLayout;

  /**
   * Private, so bind is the only way to an instance, and bind has already checked every argument
   * for null; this constructor only stores the references.
   */
  private MobileViewPlayerPlaybackControlsBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatImageView backButton, @NonNull View bottomBar,
      @NonNull AppCompatImageView closedCaptionsButton, @NonNull AppCompatImageView comskipButton,
      @NonNull AppCompatTextView duration, @NonNull AppCompatTextView durationSpacer,
      @NonNull View fader, @NonNull ProgressBar loadingSpinner,
      @NonNull MediaRouteButton mediaRouteButton, @NonNull AppCompatImageView playPause,
      @NonNull SeekControl seekControl, @NonNull AppCompatImageView skipBack,
      @NonNull AppCompatImageView skipForward, @NonNull AppCompatTextView subtitle,
      @NonNull AppCompatTextView timestamp, @NonNull AppCompatTextView timestampSpacer,
      @NonNull AppCompatTextView title, @NonNull View topBar,
      @NonNull LinearLayout topButtonLayout, @NonNull PlayerTrickLayout trickLayout) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.bottomBar = bottomBar;
    this.closedCaptionsButton = closedCaptionsButton;
    this.comskipButton = comskipButton;
    this.duration = duration;
    this.durationSpacer = durationSpacer;
    this.fader = fader;
    this.loadingSpinner = loadingSpinner;
    this.mediaRouteButton = mediaRouteButton;
    this.playPause = playPause;
    this.seekControl = seekControl;
    this.skipBack = skipBack;
    this.skipForward = skipForward;
    this.subtitle = subtitle;
    this.timestamp = timestamp;
    this.timestampSpacer = timestampSpacer;
    this.title = title;
    this.topBar = topBar;
    this.topButtonLayout = topButtonLayout;
    this.trickLayout = trickLayout;
  }

  /**
   * Returns the view bind received; after the one-argument inflate the caller must add it to a
   * parent itself, since that overload attaches nothing.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Passes no parent and no attachment, so the root gets no layout parameters from a container and
   * stays detached.
   */
  @NonNull
  public static MobileViewPlayerPlaybackControlsBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates with attachToParent false even when a parent is given, so the parent only supplies
   * layout parameters for the root, then adds the root by hand if asked. When attachToParent is
   * true the parent must be non-null, because addView is called on it directly. The root is added
   * before bind runs, so a missing child id surfaces as an exception after the root is already in
   * the parent.
   */
  @NonNull
  public static MobileViewPlayerPlaybackControlsBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.mobile_view_player_playback_controls, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Uses ViewBindings.findChildViewById, which searches below rootView but not rootView itself.
   * Any null result breaks out of the labelled block, skipping the constructor call and landing on
   * the throw. Because the lookups run in this fixed order, only the first absent id is reported:
   * a layout lacking both seek_control and title reports seek_control alone. The final cast
   * requires rootView to be a ConstraintLayout, or a ClassCastException is thrown instead.
   */
  @NonNull
  public static MobileViewPlayerPlaybackControlsBinding bind(@NonNull View rootView) {
    // Each lookup stores its id first so a missing view can be named in the exception.
    int id;
    // The success path returns from inside this block, so only a break reaches the code after it.
    missingId: {
      id = R.id.back_button;
      AppCompatImageView backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.bottom_bar;
      View bottomBar = ViewBindings.findChildViewById(rootView, id);
      if (bottomBar == null) {
        break missingId;
      }

      id = R.id.closed_captions_button;
      AppCompatImageView closedCaptionsButton = ViewBindings.findChildViewById(rootView, id);
      if (closedCaptionsButton == null) {
        break missingId;
      }

      id = R.id.comskip_button;
      AppCompatImageView comskipButton = ViewBindings.findChildViewById(rootView, id);
      if (comskipButton == null) {
        break missingId;
      }

      id = R.id.duration;
      AppCompatTextView duration = ViewBindings.findChildViewById(rootView, id);
      if (duration == null) {
        break missingId;
      }

      id = R.id.duration_spacer;
      AppCompatTextView durationSpacer = ViewBindings.findChildViewById(rootView, id);
      if (durationSpacer == null) {
        break missingId;
      }

      id = R.id.fader;
      View fader = ViewBindings.findChildViewById(rootView, id);
      if (fader == null) {
        break missingId;
      }

      id = R.id.loading_spinner;
      ProgressBar loadingSpinner = ViewBindings.findChildViewById(rootView, id);
      if (loadingSpinner == null) {
        break missingId;
      }

      id = R.id.media_route_button;
      MediaRouteButton mediaRouteButton = ViewBindings.findChildViewById(rootView, id);
      if (mediaRouteButton == null) {
        break missingId;
      }

      id = R.id.play_pause;
      AppCompatImageView playPause = ViewBindings.findChildViewById(rootView, id);
      if (playPause == null) {
        break missingId;
      }

      id = R.id.seek_control;
      SeekControl seekControl = ViewBindings.findChildViewById(rootView, id);
      if (seekControl == null) {
        break missingId;
      }

      id = R.id.skip_back;
      AppCompatImageView skipBack = ViewBindings.findChildViewById(rootView, id);
      if (skipBack == null) {
        break missingId;
      }

      id = R.id.skip_forward;
      AppCompatImageView skipForward = ViewBindings.findChildViewById(rootView, id);
      if (skipForward == null) {
        break missingId;
      }

      id = R.id.subtitle;
      AppCompatTextView subtitle = ViewBindings.findChildViewById(rootView, id);
      if (subtitle == null) {
        break missingId;
      }

      id = R.id.timestamp;
      AppCompatTextView timestamp = ViewBindings.findChildViewById(rootView, id);
      if (timestamp == null) {
        break missingId;
      }

      id = R.id.timestamp_spacer;
      AppCompatTextView timestampSpacer = ViewBindings.findChildViewById(rootView, id);
      if (timestampSpacer == null) {
        break missingId;
      }

      id = R.id.title;
      AppCompatTextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.top_bar;
      View topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.top_button_layout;
      LinearLayout topButtonLayout = ViewBindings.findChildViewById(rootView, id);
      if (topButtonLayout == null) {
        break missingId;
      }

      id = R.id.trick_layout;
      PlayerTrickLayout trickLayout = ViewBindings.findChildViewById(rootView, id);
      if (trickLayout == null) {
        break missingId;
      }

      // Reached only once all twenty lookups have returned views. The argument order must match
      // the constructor's parameter order exactly, since several parameters share a type and a
      // swap would still compile.
      return new MobileViewPlayerPlaybackControlsBinding((ConstraintLayout) rootView, backButton,
          bottomBar, closedCaptionsButton, comskipButton, duration, durationSpacer, fader,
          loadingSpinner, mediaRouteButton, playPause, seekControl, skipBack, skipForward, subtitle,
          timestamp, timestampSpacer, title, topBar, topButtonLayout, trickLayout);
    }
    // getResourceName turns the numeric id into its full resource name, so the message carries a
    // readable name rather than a number.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here instead of returning null means bind and inflate either return a complete
    // binding or fail.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
