/*
 * Binds the R.layout.mobile_view_playback_controller layout: a WindowInsetsDispatchingFrameLayout
 * root holding PlaybackControls and PlaybackSurface views. inflate creates the layout, adds it to
 * parent only when asked, and calls bind. bind finds the controls before the surface and throws
 * naming the first missing one, so both public fields are non-null in any returned binding.
 */
package com.raltania.tablo.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.raltania.tablo.mobile.R;
import com.raltania.tablo.mobile.ui.common.WindowInsetsDispatchingFrameLayout;
import com.raltania.tablo.mobile.ui.player.playback.PlaybackControls;
import com.raltania.tablo.mobile.ui.player.playback.PlaybackSurface;

public final class MobileViewPlaybackControllerBinding implements ViewBinding {
  @NonNull
  private final WindowInsetsDispatchingFrameLayout rootView;

  @NonNull
  public final PlaybackControls playbackControls;

  @NonNull
  public final PlaybackSurface playbackSurface;

  private MobileViewPlaybackControllerBinding(
      @NonNull WindowInsetsDispatchingFrameLayout rootView,
      @NonNull PlaybackControls playbackControls,
      @NonNull PlaybackSurface playbackSurface) {
    this.rootView = rootView;
    this.playbackControls = playbackControls;
    this.playbackSurface = playbackSurface;
  }

  @Override
  @NonNull
  public WindowInsetsDispatchingFrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MobileViewPlaybackControllerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MobileViewPlaybackControllerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so the returned view is this layout's root; parent only shapes its
    // layout parameters.
    View root = inflater.inflate(R.layout.mobile_view_playback_controller, parent, false);
    // A null parent with this flag true throws at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MobileViewPlaybackControllerBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first child view that is missing.
    int id;
    missingId: {
      id = R.id.playback_controls;
      // The result type comes from the assignment, so a view with this id but of another class
      // throws ClassCastException here rather than yielding null.
      PlaybackControls playbackControls = ViewBindings.findChildViewById(rootView, id);
      if (playbackControls == null) {
        break missingId;
      }

      id = R.id.playback_surface;
      PlaybackSurface playbackSurface = ViewBindings.findChildViewById(rootView, id);
      if (playbackSurface == null) {
        break missingId;
      }

      // The root type is checked only here, after both children were found.
      return new MobileViewPlaybackControllerBinding((WindowInsetsDispatchingFrameLayout) rootView,
          playbackControls, playbackSurface);
    }
    // Example: if playback_controls exists but playback_surface does not, id holds
    // R.id.playback_surface and the message ends with id/playback_surface.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
