/*
 * Gives typed, final references to the root and six child views of
 * R.layout.mobile_view_discovered_tablo, so callers can reach those views without doing their own
 * lookups. Both inflate overloads create the layout, add it to a parent only when asked, and pass
 * the root to bind. bind can also be called on a view inflated elsewhere. bind resolves the
 * children in a fixed order and stops at the first one that is absent, throwing with that view's
 * resource name, so a returned binding has every field set.
 */
package com.raltania.tablo.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.raltania.tablo.mobile.R;

public final class MobileViewDiscoveredTabloBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Not a looked-up child: bind stores the root view itself here, so this field and getRoot()
   * return the same object.
   */
  @NonNull
  public final ConstraintLayout container;

  @NonNull
  public final ImageView deviceImage;

  @NonNull
  public final AppCompatTextView deviceName;

  @NonNull
  public final AppCompatImageView deviceReachabilityIcon;

  @NonNull
  public final LinearLayout deviceReachabilityLayout;

  @NonNull
  public final AppCompatTextView deviceReachabilityMessage;

  @NonNull
  public final AppCompatImageButton moreButton;

  private MobileViewDiscoveredTabloBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout container, @NonNull ImageView deviceImage,
      @NonNull AppCompatTextView deviceName, @NonNull AppCompatImageView deviceReachabilityIcon,
      @NonNull LinearLayout deviceReachabilityLayout,
      @NonNull AppCompatTextView deviceReachabilityMessage,
      @NonNull AppCompatImageButton moreButton) {
    this.rootView = rootView;
    this.container = container;
    this.deviceImage = deviceImage;
    this.deviceName = deviceName;
    this.deviceReachabilityIcon = deviceReachabilityIcon;
    this.deviceReachabilityLayout = deviceReachabilityLayout;
    this.deviceReachabilityMessage = deviceReachabilityMessage;
    this.moreButton = moreButton;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout parameters from a container and is left
   * detached.
   */
  @NonNull
  public static MobileViewDiscoveredTabloBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MobileViewDiscoveredTabloBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is kept false so the inflater returns the layout's own root rather than the parent; a
    // given parent only supplies matching layout parameters.
    View root = inflater.inflate(R.layout.mobile_view_discovered_tablo, parent, false);
    // A true flag needs a non-null parent, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MobileViewDiscoveredTabloBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first child view that is missing.
    int id;
    missingId: {
      // The root must be a ConstraintLayout; any other type throws ClassCastException before any
      // child is looked up.
      ConstraintLayout container = (ConstraintLayout) rootView;

      id = R.id.device_image;
      // findChildViewById searches the views below the root and yields null, not an exception,
      // when none has the id.
      ImageView deviceImage = ViewBindings.findChildViewById(rootView, id);
      if (deviceImage == null) {
        break missingId;
      }

      id = R.id.device_name;
      AppCompatTextView deviceName = ViewBindings.findChildViewById(rootView, id);
      if (deviceName == null) {
        break missingId;
      }

      id = R.id.device_reachability_icon;
      AppCompatImageView deviceReachabilityIcon = ViewBindings.findChildViewById(rootView, id);
      if (deviceReachabilityIcon == null) {
        break missingId;
      }

      id = R.id.device_reachability_layout;
      LinearLayout deviceReachabilityLayout = ViewBindings.findChildViewById(rootView, id);
      if (deviceReachabilityLayout == null) {
        break missingId;
      }

      id = R.id.device_reachability_message;
      AppCompatTextView deviceReachabilityMessage = ViewBindings.findChildViewById(rootView, id);
      if (deviceReachabilityMessage == null) {
        break missingId;
      }

      id = R.id.more_button;
      AppCompatImageButton moreButton = ViewBindings.findChildViewById(rootView, id);
      if (moreButton == null) {
        break missingId;
      }

      // Reached only when all six lookups found a view.
      return new MobileViewDiscoveredTabloBinding((ConstraintLayout) rootView, container, deviceImage,
          deviceName, deviceReachabilityIcon, deviceReachabilityLayout, deviceReachabilityMessage,
          moreButton);
    }
    // Example: if the image and name are found but device_reachability_icon is not, id still holds
    // that icon's id, the last three lookups never ran, and the message ends with
    // id/device_reachability_icon.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
