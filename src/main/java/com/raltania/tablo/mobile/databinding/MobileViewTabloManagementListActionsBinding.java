/*
 * Binds the management-list actions layout: a LinearLayout root holding two buttons. The inflate
 * overloads build the layout and pass the root to bind. bind finds both buttons by id and fails on
 * the first one absent, reporting it by resource name.
 */
package com.raltania.tablo.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.raltania.tablo.mobile.R;

public final class MobileViewTabloManagementListActionsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton rescanButton;

  @NonNull
  public final MaterialButton wifiSetupButton;

  /**
   * Private, so instances come only from bind, after both buttons were found.
   */
  private MobileViewTabloManagementListActionsBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton rescanButton, @NonNull MaterialButton wifiSetupButton) {
    this.rootView = rootView;
    this.rescanButton = rescanButton;
    this.wifiSetupButton = wifiSetupButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Gives a detached root with no parent layout parameters; the caller attaches it.
   */
  @NonNull
  public static MobileViewTabloManagementListActionsBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent, when given, only supplies layout parameters. The root is added by addView
   * afterwards, so attachToParent true needs a non-null parent.
   */
  @NonNull
  public static MobileViewTabloManagementListActionsBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.mobile_view_tablo_management_list_actions, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Searches below rootView only. rescan_button is checked before wifi_setup_button, and a null
   * result breaks to the throw, so when both are absent only rescan_button is named. The root must
   * be a LinearLayout for the final cast to succeed.
   */
  @NonNull
  public static MobileViewTabloManagementListActionsBinding bind(@NonNull View rootView) {
    // Each lookup stores its id first so a missing view can be named in the exception.
    int id;
    missingId: {
      id = R.id.rescan_button;
      MaterialButton rescanButton = ViewBindings.findChildViewById(rootView, id);
      if (rescanButton == null) {
        break missingId;
      }

      id = R.id.wifi_setup_button;
      MaterialButton wifiSetupButton = ViewBindings.findChildViewById(rootView, id);
      if (wifiSetupButton == null) {
        break missingId;
      }

      // Reached only once both lookups returned buttons. Both arguments share a type, so their
      // order must match the constructor's.
      return new MobileViewTabloManagementListActionsBinding((LinearLayout) rootView, rescanButton,
          wifiSetupButton);
    }
    // Turns the failed id into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
