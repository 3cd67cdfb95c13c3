/*
 * Binds the mobile_controller_onboarding_ethernet_setup_help layout. Its ConstraintLayout root
 * holds two image views, four text views and a LinearLayout named searchingLayout. The inflate
 * overloads inflate the layout and pass the root to bind. bind looks up the seven children in
 * field order and builds the binding only if every one is present. Otherwise it throws
 * NullPointerException naming the first absent ID, so a returned binding never has a null field.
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

import com.raltania.tablo.mobile.R;

public final class MobileControllerOnboardingEthernetSetupHelpBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatImageView deviceImage;

  @NonNull
  public final AppCompatImageView ethernetIcon;

  @NonNull
  public final AppCompatTextView helpLink;

  @NonNull
  public final AppCompatTextView message;

  @NonNull
  public final LinearLayout searchingLayout;

  @NonNull
  public final AppCompatTextView searchingMessage;

  @NonNull
  public final AppCompatTextView title;

  /**
   * The constructor is private, so every instance comes from bind after all seven lookups succeed.
   */
  private MobileControllerOnboardingEthernetSetupHelpBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatImageView deviceImage, @NonNull AppCompatImageView ethernetIcon,
      @NonNull AppCompatTextView helpLink, @NonNull AppCompatTextView message,
      @NonNull LinearLayout searchingLayout, @NonNull AppCompatTextView searchingMessage,
      @NonNull AppCompatTextView title) {
    this.rootView = rootView;
    this.deviceImage = deviceImage;
    this.ethernetIcon = ethernetIcon;
    this.helpLink = helpLink;
    this.message = message;
    this.searchingLayout = searchingLayout;
    this.searchingMessage = searchingMessage;
    this.title = title;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MobileControllerOnboardingEthernetSetupHelpBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MobileControllerOnboardingEthernetSetupHelpBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params during inflation. Attaching is done by addView below,
    // so attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.mobile_controller_onboarding_ethernet_setup_help, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MobileControllerOnboardingEthernetSetupHelpBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup sets id before searching, so a break leaves id naming the view that was not
    // found.
    missingId: {
      id = R.id.device_image;
      AppCompatImageView deviceImage = ViewBindings.findChildViewById(rootView, id);
      if (deviceImage == null) {
        break missingId;
      }

      id = R.id.ethernet_icon;
      AppCompatImageView ethernetIcon = ViewBindings.findChildViewById(rootView, id);
      if (ethernetIcon == null) {
        break missingId;
      }

      id = R.id.help_link;
      AppCompatTextView helpLink = ViewBindings.findChildViewById(rootView, id);
      if (helpLink == null) {
        break missingId;
      }

      // R.id.message is also used by MobileControllerLoadingBinding. Lookups are limited to this
      // root's subtree, so the shared constant resolves to this layout's own view.
      id = R.id.message;
      AppCompatTextView message = ViewBindings.findChildViewById(rootView, id);
      if (message == null) {
        break missingId;
      }

      id = R.id.searching_layout;
      LinearLayout searchingLayout = ViewBindings.findChildViewById(rootView, id);
      if (searchingLayout == null) {
        break missingId;
      }

      id = R.id.searching_message;
      AppCompatTextView searchingMessage = ViewBindings.findChildViewById(rootView, id);
      if (searchingMessage == null) {
        break missingId;
      }

      // title is checked last. A layout missing both searching_message and title reports only
      // searching_message.
      id = R.id.title;
      AppCompatTextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The root is cast, not looked up, because findChildViewById searches only below it. A root
      // of another class throws ClassCastException.
      return new MobileControllerOnboardingEthernetSetupHelpBinding((ConstraintLayout) rootView,
          deviceImage, ethernetIcon, helpLink, message, searchingLayout, searchingMessage, title);
    }
    // Example: if device_image and ethernet_icon are found but help_link is missing, id equals
    // R.id.help_link here and the message ends with its package:id/help_link name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
