/*
 * Binds the Wi-Fi setup help layout to seven typed view fields plus its ConstraintLayout root.
 * Both inflate methods end in bind, and bind can also be given a tree inflated elsewhere. bind
 * looks up each child by id in a fixed order, leaves the labeled block at the first lookup that
 * returns null, and throws a NullPointerException carrying that view's resource name. Only when
 * all seven are found does it call the private constructor.
 */
package com.raltania.tablo.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.raltania.tablo.mobile.R;

public final class MobileControllerOnboardingWifiSetupHelpBinding implements ViewBinding {
  /**
   * The root held here is the view passed to bind, cast to ConstraintLayout; getRoot returns it
   * unchanged.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton beginWifiSetup;

  @NonNull
  public final LinearLayout buttonLayout;

  @NonNull
  public final AppCompatImageView deviceImage;

  @NonNull
  public final AppCompatTextView helpLink;

  @NonNull
  public final AppCompatTextView message;

  @NonNull
  public final AppCompatTextView title;

  @NonNull
  public final AppCompatImageView wifiIcon;

  /**
   * Only bind calls this, after every lookup has succeeded, so each field is non-null as
   * annotated.
   */
  private MobileControllerOnboardingWifiSetupHelpBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton beginWifiSetup, @NonNull LinearLayout buttonLayout,
      @NonNull AppCompatImageView deviceImage, @NonNull AppCompatTextView helpLink,
      @NonNull AppCompatTextView message, @NonNull AppCompatTextView title,
      @NonNull AppCompatImageView wifiIcon) {
    this.rootView = rootView;
    this.beginWifiSetup = beginWifiSetup;
    this.buttonLayout = buttonLayout;
    this.deviceImage = deviceImage;
    this.helpLink = helpLink;
    this.message = message;
    this.title = title;
    this.wifiIcon = wifiIcon;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MobileControllerOnboardingWifiSetupHelpBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MobileControllerOnboardingWifiSetupHelpBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is never handed to the inflater; passing parent with false lets it build the
    // root's layout params while leaving the attach to the step below.
    View root = inflater.inflate(R.layout.mobile_controller_onboarding_wifi_setup_help, parent, false);
    // A true flag with a null parent ends in a NullPointerException from addView before bind runs.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Children are found with ViewBindings.findChildViewById, which searches the views under
   * rootView.
   */
  @NonNull
  public static MobileControllerOnboardingWifiSetupHelpBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    // The label lets one shared throw below serve all seven checks; leaving the block is only
    // possible through break, because its last statement returns.
    missingId: {
      id = R.id.begin_wifi_setup;
      MaterialButton beginWifiSetup = ViewBindings.findChildViewById(rootView, id);
      if (beginWifiSetup == null) {
        break missingId;
      }

      id = R.id.button_layout;
      LinearLayout buttonLayout = ViewBindings.findChildViewById(rootView, id);
      if (buttonLayout == null) {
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

      id = R.id.message;
      AppCompatTextView message = ViewBindings.findChildViewById(rootView, id);
      if (message == null) {
        break missingId;
      }

      id = R.id.title;
      AppCompatTextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.wifi_icon;
      AppCompatImageView wifiIcon = ViewBindings.findChildViewById(rootView, id);
      if (wifiIcon == null) {
        break missingId;
      }

      return new MobileControllerOnboardingWifiSetupHelpBinding((ConstraintLayout) rootView,
          beginWifiSetup, buttonLayout, deviceImage, helpLink, message, title, wifiIcon);
    }
    // For a missing wifi_icon, for example, id still holds R.id.wifi_icon here and its full
    // resource name goes into the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
