/*
 * Binds the mobile_controller_frame layout, whose only bound view is its ChangeHandlerLayout root.
 * bind casts that root and stores it as both rootView and controllerContainer, so the two refer to
 * the same object.
 */
package com.raltania.tablo.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.raltania.tablo.mobile.R;
import com.raltania.tablo.mobile.ui.conductor.ChangeHandlerLayout;

public final class MobileControllerFrameBinding implements ViewBinding {
  @NonNull
  private final ChangeHandlerLayout rootView;

  @NonNull
  public final ChangeHandlerLayout controllerContainer;

  private MobileControllerFrameBinding(@NonNull ChangeHandlerLayout rootView,
      @NonNull ChangeHandlerLayout controllerContainer) {
    this.rootView = rootView;
    this.controllerContainer = controllerContainer;
  }

  @Override
  @NonNull
  public ChangeHandlerLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MobileControllerFrameBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MobileControllerFrameBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is inflated unattached and added to the parent by hand only when requested, so
    // attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.mobile_controller_frame, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MobileControllerFrameBinding bind(@NonNull View rootView) {
    // No child lookup runs here that would dereference rootView, so this explicit check is what
    // stops a null root.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root of any class other than ChangeHandlerLayout throws ClassCastException here.
    ChangeHandlerLayout controllerContainer = (ChangeHandlerLayout) rootView;

    return new MobileControllerFrameBinding((ChangeHandlerLayout) rootView, controllerContainer);
  }
}
