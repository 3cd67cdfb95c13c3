/*
 * Binds the welcome onboarding layout to typed fields: inflate builds the tree and passes it to
 * bind, which looks up the four required children, throws naming the first one absent, and
 * otherwise builds the instance with a ConstraintLayout root.
 */
package com.raltania.tablo.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.raltania.tablo.mobile.R;

public final class MobileControllerOnboardingWelcomeBinding implements ViewBinding {
  /**
   * Set from bind's cast of the passed root, so bind fails with a ClassCastException if that root
   * is not a ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton beginSetup;

  @NonNull
  public final AppCompatImageView deviceImage;

  @NonNull
  public final AppCompatTextView helpLink;

  @NonNull
  public final AppCompatTextView title;

  private MobileControllerOnboardingWelcomeBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton beginSetup, @NonNull AppCompatImageView deviceImage,
      @NonNull AppCompatTextView helpLink, @NonNull AppCompatTextView title) {
    this.rootView = rootView;
    this.beginSetup = beginSetup;
    this.deviceImage = deviceImage;
    this.helpLink = helpLink;
    this.title = title;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MobileControllerOnboardingWelcomeBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MobileControllerOnboardingWelcomeBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach false and adds to parent afterwards, so the parent still supplies
    // layout params for the root.
    View root = inflater.inflate(R.layout.mobile_controller_onboarding_welcome, parent, false);
    // When true, parent must not be null, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MobileControllerOnboardingWelcomeBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    // Checks run in the order begin_setup, device_image, help_link, title; if begin_setup is
    // present but device_image is absent, id is left at device_image and that name is thrown.
    missingId: {
      id = R.id.begin_setup;
      MaterialButton beginSetup = ViewBindings.findChildViewById(rootView, id);
      if (beginSetup == null) {
        break missingId;
      }

      id = R.id.device_image;
      AppCompatImageView deviceImage = ViewBindings.findChildViewById(rootView, id);
      if (deviceImage == null) {
        break missingId;
      }

      id = R.id.help_link;
      AppCompatTextView helpLink = ViewBindings.findChildViewById(rootView, id);
      if (helpLink == null) {
        break missingId;
      }

      id = R.id.title;
      AppCompatTextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      return new MobileControllerOnboardingWelcomeBinding((ConstraintLayout) rootView, beginSetup,
          deviceImage, helpLink, title);
    }
    // Reached only by a break; the resource name read here is the one id was last set to.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
