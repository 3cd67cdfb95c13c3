/*
 * Holds typed references to the views of the tablo-not-found help layout so callers reach them
 * without repeated lookups. Callers get an instance from one of the two inflate methods, which
 * build the view tree and hand it to bind, or they call bind directly on a tree inflated
 * elsewhere. bind finds each of twelve required children by id, stops at the first one that is
 * absent and throws, and otherwise passes them all with the root to the private constructor. Every
 * field is final and set once in that constructor, so the binding keeps pointing at the same view
 * objects for its lifetime.
 */
package com.raltania.tablo.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.raltania.tablo.mobile.R;

public final class MobileControllerOnboardingTabloNotFoundHelpBinding implements ViewBinding {
  /**
   * Root of the inflated tree; bind casts the passed view to ScrollView, so a root of another type
   * fails there with a ClassCastException.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final LinearLayout buttonLayout;

  @NonNull
  public final MaterialButton deselectButton;

  @NonNull
  public final AppCompatTextView detail;

  @NonNull
  public final AppCompatImageView deviceImage;

  @NonNull
  public final AppCompatImageView helpIcon;

  @NonNull
  public final AppCompatTextView message;

  @NonNull
  public final MaterialButton searchAgainButton;

  @NonNull
  public final LinearLayout searchingLayout;

  @NonNull
  public final AppCompatTextView searchingMessage;

  @NonNull
  public final MaterialButton wifiSetupButton;

  @NonNull
  public final LinearLayout wifiSetupButtonLayout;

  @NonNull
  public final AppCompatTextView wifiSetupHelpBlurb;

  /**
   * Private so every instance comes through bind, which has already checked that each argument is
   * non-null.
   */
  private MobileControllerOnboardingTabloNotFoundHelpBinding(@NonNull ScrollView rootView,
      @NonNull LinearLayout buttonLayout, @NonNull MaterialButton deselectButton,
      @NonNull AppCompatTextView detail, @NonNull AppCompatImageView deviceImage,
      @NonNull AppCompatImageView helpIcon, @NonNull AppCompatTextView message,
      @NonNull MaterialButton searchAgainButton, @NonNull LinearLayout searchingLayout,
      @NonNull AppCompatTextView searchingMessage, @NonNull MaterialButton wifiSetupButton,
      @NonNull LinearLayout wifiSetupButtonLayout, @NonNull AppCompatTextView wifiSetupHelpBlurb) {
    this.rootView = rootView;
    this.buttonLayout = buttonLayout;
    this.deselectButton = deselectButton;
    this.detail = detail;
    this.deviceImage = deviceImage;
    this.helpIcon = helpIcon;
    this.message = message;
    this.searchAgainButton = searchAgainButton;
    this.searchingLayout = searchingLayout;
    this.searchingMessage = searchingMessage;
    this.wifiSetupButton = wifiSetupButton;
    this.wifiSetupButtonLayout = wifiSetupButtonLayout;
    this.wifiSetupHelpBlurb = wifiSetupHelpBlurb;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static MobileControllerOnboardingTabloNotFoundHelpBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MobileControllerOnboardingTabloNotFoundHelpBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false even when attaching, so the inflater still uses parent to build the root's
    // layout params while the attach itself happens below; the layout resource fixes which views
    // bind will look for.
    View root = inflater.inflate(R.layout.mobile_controller_onboarding_tablo_not_found_help, parent, false);
    // parent must be non-null when attachToParent is true, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attach, so a missing view throws only once the root is already inside
    // parent.
    return bind(root);
  }

  /**
   * Wraps an already inflated tree; rootView must be the ScrollView root of this layout, and each
   * required child is searched for beneath it.
   */
  @NonNull
  public static MobileControllerOnboardingTabloNotFoundHelpBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    // id always holds the id of the lookup that just ran, so on break it names the view that was
    // not found; for example, if helpIcon and message are both absent, the checks stop at helpIcon
    // and only that id reaches the message.
    missingId: {
      id = R.id.button_layout;
      LinearLayout buttonLayout = ViewBindings.findChildViewById(rootView, id);
      if (buttonLayout == null) {
        break missingId;
      }

      id = R.id.deselect_button;
      MaterialButton deselectButton = ViewBindings.findChildViewById(rootView, id);
      if (deselectButton == null) {
        break missingId;
      }

      id = R.id.detail;
      AppCompatTextView detail = ViewBindings.findChildViewById(rootView, id);
      if (detail == null) {
        break missingId;
      }

      id = R.id.device_image;
      AppCompatImageView deviceImage = ViewBindings.findChildViewById(rootView, id);
      if (deviceImage == null) {
        break missingId;
      }

      id = R.id.help_icon;
      AppCompatImageView helpIcon = ViewBindings.findChildViewById(rootView, id);
      if (helpIcon == null) {
        break missingId;
      }

      id = R.id.message;
      AppCompatTextView message = ViewBindings.findChildViewById(rootView, id);
      if (message == null) {
        break missingId;
      }

      id = R.id.search_again_button;
      MaterialButton searchAgainButton = ViewBindings.findChildViewById(rootView, id);
      if (searchAgainButton == null) {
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

      id = R.id.wifi_setup_button;
      MaterialButton wifiSetupButton = ViewBindings.findChildViewById(rootView, id);
      if (wifiSetupButton == null) {
        break missingId;
      }

      id = R.id.wifi_setup_button_layout;
      LinearLayout wifiSetupButtonLayout = ViewBindings.findChildViewById(rootView, id);
      if (wifiSetupButtonLayout == null) {
        break missingId;
      }

      id = R.id.wifi_setup_help_blurb;
      AppCompatTextView wifiSetupHelpBlurb = ViewBindings.findChildViewById(rootView, id);
      if (wifiSetupHelpBlurb == null) {
        break missingId;
      }

      // Reached only when all twelve lookups returned non-null; the root cast is the last check
      // made.
      return new MobileControllerOnboardingTabloNotFoundHelpBinding((ScrollView) rootView,
          buttonLayout, deselectButton, detail, deviceImage, helpIcon, message, searchAgainButton,
          searchingLayout, searchingMessage, wifiSetupButton, wifiSetupButtonLayout,
          wifiSetupHelpBlurb);
    }
    // getResourceName turns the numeric id into its full resource name, giving a readable message
    // rather than a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
