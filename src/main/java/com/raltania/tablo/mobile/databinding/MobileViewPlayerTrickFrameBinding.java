/*
 * Binds a layout that is inflated straight into a caller-supplied parent, so the binding's root is
 * that parent rather than a view of its own. inflate always attaches to the parent and then binds
 * the parent. bind looks up two child ids below whatever root it is given.
 */
package com.raltania.tablo.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.raltania.tablo.mobile.R;

import java.util.Objects;

public final class MobileViewPlayerTrickFrameBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final AppCompatImageView image;

  @NonNull
  public final AppCompatTextView timestamp;

  private MobileViewPlayerTrickFrameBinding(@NonNull View rootView,
      @NonNull AppCompatImageView image, @NonNull AppCompatTextView timestamp) {
    this.rootView = rootView;
    this.image = image;
    this.timestamp = timestamp;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  /**
   * Requires a parent, and requireNonNull throws a NullPointerException naming it. The
   * two-argument inflate attaches the inflated content to the parent. bind then receives the
   * parent itself, so getRoot returns that parent.
   */
  @NonNull
  public static MobileViewPlayerTrickFrameBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    Objects.requireNonNull(parent, "parent");
    inflater.inflate(R.layout.mobile_view_player_trick_frame, parent);
    return bind(parent);
  }

  /**
   * Accepts any view as root, since the cast below is to View. A null lookup breaks to the throw,
   * and image is checked before timestamp, so a missing image is the one reported when both are
   * absent.
   */
  @NonNull
  public static MobileViewPlayerTrickFrameBinding bind(@NonNull View rootView) {
    // Each lookup stores its id first so a missing view can be named in the exception.
    int id;
    missingId: {
      id = R.id.image;
      AppCompatImageView image = ViewBindings.findChildViewById(rootView, id);
      if (image == null) {
        break missingId;
      }

      id = R.id.timestamp;
      AppCompatTextView timestamp = ViewBindings.findChildViewById(rootView, id);
      if (timestamp == null) {
        break missingId;
      }

      return new MobileViewPlayerTrickFrameBinding((View) rootView, image, timestamp);
    }
    // Names the first id whose lookup failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
