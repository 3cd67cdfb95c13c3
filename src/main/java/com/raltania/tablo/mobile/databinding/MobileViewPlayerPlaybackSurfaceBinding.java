/*
 * Holds typed references to the views of the playback-surface layout, resolved once when bind
 * runs. Either inflate overload creates the layout and passes its root to bind. bind checks eleven
 * child ids in a fixed order and fails on the first one that is absent. The root must be a
 * CoordinatorLayout, and it is returned unchanged by getRoot.
 */
package com.raltania.tablo.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.leanback.widget.VideoSurfaceView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.raltania.player.exoplayer.SubtitleViewWrapper;
import com.raltania.tablo.mobile.R;

public final class MobileViewPlayerPlaybackSurfaceBinding implements ViewBinding {
  /**
   * Same object passed to bind, cast to CoordinatorLayout there.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final FrameLayout bufferingOverlay;

  @NonNull
  public final ConstraintLayout castOverlay;

  @NonNull
  public final View castOverlayFader;

  @NonNull
  public final AppCompatImageView castOverlayImage;

  @NonNull
  public final AppCompatTextView castingToLabel;

  @NonNull
  public final ProgressBar loadingSpinner;

  @NonNull
  public final MaterialButton skipAheadButton;

  @NonNull
  public final SubtitleViewWrapper subtitleView;

  @NonNull
  public final VideoSurfaceView surface;

  @NonNull
  public final View surfaceCoverOverlay;

  @NonNull
  public final FrameLayout surfaceLayout;

  /**
   * Private, so instances come only from bind, which passes views it has already checked for null.
   */
  private MobileViewPlayerPlaybackSurfaceBinding(@NonNull CoordinatorLayout rootView,
      @NonNull FrameLayout bufferingOverlay, @NonNull ConstraintLayout castOverlay,
      @NonNull View castOverlayFader, @NonNull AppCompatImageView castOverlayImage,
      @NonNull AppCompatTextView castingToLabel, @NonNull ProgressBar loadingSpinner,
      @NonNull MaterialButton skipAheadButton, @NonNull SubtitleViewWrapper subtitleView,
      @NonNull VideoSurfaceView surface, @NonNull View surfaceCoverOverlay,
      @NonNull FrameLayout surfaceLayout) {
    this.rootView = rootView;
    this.bufferingOverlay = bufferingOverlay;
    this.castOverlay = castOverlay;
    this.castOverlayFader = castOverlayFader;
    this.castOverlayImage = castOverlayImage;
    this.castingToLabel = castingToLabel;
    this.loadingSpinner = loadingSpinner;
    this.skipAheadButton = skipAheadButton;
    this.subtitleView = subtitleView;
    this.surface = surface;
    this.surfaceCoverOverlay = surfaceCoverOverlay;
    this.surfaceLayout = surfaceLayout;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  /**
   * Creates a detached root with no parent layout parameters; the caller adds it to a container
   * itself.
   */
  @NonNull
  public static MobileViewPlayerPlaybackSurfaceBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent, when given, only supplies layout parameters during inflation. Attachment is done
   * by addView afterwards, so attachToParent true needs a non-null parent. The root is attached
   * before bind checks the children.
   */
  @NonNull
  public static MobileViewPlayerPlaybackSurfaceBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.mobile_view_player_playback_surface, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Each lookup searches only below rootView. findChildViewById returns the first match there, so
   * if two views in this subtree carried the same id, the earlier one would be bound. A null
   * result breaks to the throw, skipping construction, and only the first missing id in this order
   * is named.
   */
  @NonNull
  public static MobileViewPlayerPlaybackSurfaceBinding bind(@NonNull View rootView) {
    // Each lookup stores its id first so a missing view can be named in the exception.
    int id;
    missingId: {
      id = R.id.buffering_overlay;
      FrameLayout bufferingOverlay = ViewBindings.findChildViewById(rootView, id);
      if (bufferingOverlay == null) {
        break missingId;
      }

      id = R.id.cast_overlay;
      ConstraintLayout castOverlay = ViewBindings.findChildViewById(rootView, id);
      if (castOverlay == null) {
        break missingId;
      }

      id = R.id.cast_overlay_fader;
      View castOverlayFader = ViewBindings.findChildViewById(rootView, id);
      if (castOverlayFader == null) {
        break missingId;
      }

      id = R.id.cast_overlay_image;
      AppCompatImageView castOverlayImage = ViewBindings.findChildViewById(rootView, id);
      if (castOverlayImage == null) {
        break missingId;
      }

      id = R.id.casting_to_label;
      AppCompatTextView castingToLabel = ViewBindings.findChildViewById(rootView, id);
      if (castingToLabel == null) {
        break missingId;
      }

      id = R.id.loading_spinner;
      ProgressBar loadingSpinner = ViewBindings.findChildViewById(rootView, id);
      if (loadingSpinner == null) {
        break missingId;
      }

      id = R.id.skip_ahead_button;
      MaterialButton skipAheadButton = ViewBindings.findChildViewById(rootView, id);
      if (skipAheadButton == null) {
        break missingId;
      }

      id = R.id.subtitle_view;
      SubtitleViewWrapper subtitleView = ViewBindings.findChildViewById(rootView, id);
      if (subtitleView == null) {
        break missingId;
      }

      id = R.id.surface;
      VideoSurfaceView surface = ViewBindings.findChildViewById(rootView, id);
      if (surface == null) {
        break missingId;
      }

      id = R.id.surface_cover_overlay;
      View surfaceCoverOverlay = ViewBindings.findChildViewById(rootView, id);
      if (surfaceCoverOverlay == null) {
        break missingId;
      }

      id = R.id.surface_layout;
      FrameLayout surfaceLayout = ViewBindings.findChildViewById(rootView, id);
      if (surfaceLayout == null) {
        break missingId;
      }

      // Only reached when all eleven lookups succeeded. Arguments must follow the constructor's
      // order, because several share a type (FrameLayout, View) and a swap would still compile.
      return new MobileViewPlayerPlaybackSurfaceBinding((CoordinatorLayout) rootView,
          bufferingOverlay, castOverlay, castOverlayFader, castOverlayImage, castingToLabel,
          loadingSpinner, skipAheadButton, subtitleView, surface, surfaceCoverOverlay,
          surfaceLayout);
    }
    // Converts the id of the failed lookup into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
