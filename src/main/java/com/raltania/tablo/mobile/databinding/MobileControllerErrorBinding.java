/*
 * Binds the mobile_controller_error layout: a ConstraintLayout root holding two LinearLayouts, two
 * text views and two MaterialButtons. The inflate overloads inflate the layout and pass the root
 * to bind. bind looks up the six children in a fixed order and builds the binding only if all of
 * them are found. The first missing child ends the lookup with a NullPointerException naming that
 * child's resource name, so a binding, once returned, has every field non-null.
 */
package com.raltania.tablo.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.raltania.tablo.mobile.R;

public final class MobileControllerErrorBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout buttonLayout;

  @NonNull
  public final MaterialButton cancelButton;

  @NonNull
  public final AppCompatTextView errorDetail;

  @NonNull
  public final AppCompatTextView errorMessage;

  @NonNull
  public final LinearLayout messageLayout;

  @NonNull
  public final MaterialButton recoverButton;

  /**
   * The constructor is private, so every instance comes from bind after all six lookups have
   * succeeded.
   */
  private MobileControllerErrorBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout buttonLayout, @NonNull MaterialButton cancelButton,
      @NonNull AppCompatTextView errorDetail, @NonNull AppCompatTextView errorMessage,
      @NonNull LinearLayout messageLayout, @NonNull MaterialButton recoverButton) {
    this.rootView = rootView;
    this.buttonLayout = buttonLayout;
    this.cancelButton = cancelButton;
    this.errorDetail = errorDetail;
    this.errorMessage = errorMessage;
    this.messageLayout = messageLayout;
    this.recoverButton = recoverButton;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MobileControllerErrorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MobileControllerErrorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is told not to attach; the parent only supplies layout params. The later
    // addView needs a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.mobile_controller_error, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MobileControllerErrorBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup first stores its ID in id, so breaking out of this labeled block leaves id
    // pointing at the view that was not found.
    missingId: {
      // Lookups run in field order, so when several views are missing, only the first in this
      // order (button_layout, cancel_button, error_detail and so on) is reported.
      id = R.id.button_layout;
      LinearLayout buttonLayout = ViewBindings.findChildViewById(rootView, id);
      if (buttonLayout == null) {
        break missingId;
      }

      id = R.id.cancel_button;
      MaterialButton cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.error_detail;
      AppCompatTextView errorDetail = ViewBindings.findChildViewById(rootView, id);
      if (errorDetail == null) {
        break missingId;
      }

      id = R.id.error_message;
      AppCompatTextView errorMessage = ViewBindings.findChildViewById(rootView, id);
      if (errorMessage == null) {
        break missingId;
      }

      id = R.id.message_layout;
      LinearLayout messageLayout = ViewBindings.findChildViewById(rootView, id);
      if (messageLayout == null) {
        break missingId;
      }

      id = R.id.recover_button;
      MaterialButton recoverButton = ViewBindings.findChildViewById(rootView, id);
      if (recoverButton == null) {
        break missingId;
      }

      // The root is cast, not looked up, because findChildViewById does not search the root
      // itself. A root that is not a ConstraintLayout throws ClassCastException.
      return new MobileControllerErrorBinding((ConstraintLayout) rootView, buttonLayout,
          cancelButton, errorDetail, errorMessage, messageLayout, recoverButton);
    }
    // Example: if button_layout and cancel_button are found but error_detail is not, id still
    // equals R.id.error_detail here, and the message ends with its resource name in
    // package:id/error_detail form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
