/*
 * Binds the mobile_controller_onboarding_tablo_not_found layout, a ConstraintLayout root with one
 * required text view, title. bind finds that view and casts the root, or throws
 * NullPointerException naming title.
 */
package com.raltania.tablo.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.raltania.tablo.mobile.R;

public final class MobileControllerOnboardingTabloNotFoundBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatTextView title;

  private MobileControllerOnboardingTabloNotFoundBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatTextView title) {
    this.rootView = rootView;
    this.title = title;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MobileControllerOnboardingTabloNotFoundBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MobileControllerOnboardingTabloNotFoundBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only provides layout params here. Attaching is a separate addView, which requires
    // a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.mobile_controller_onboarding_tablo_not_found, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MobileControllerOnboardingTabloNotFoundBinding bind(@NonNull View rootView) {
    // With only one lookup there is nothing to break out of, so the missing-view error is thrown
    // inline rather than from a labeled block.
    int id = R.id.title;
    AppCompatTextView title = ViewBindings.findChildViewById(rootView, id);
    if (title == null) {
      // getResourceName returns the package:id/title form, so the exception names the missing
      // view.
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
    // The root is cast because findChildViewById searches only its children. A root of another
    // class throws ClassCastException.
    return new MobileControllerOnboardingTabloNotFoundBinding((ConstraintLayout) rootView, title);
  }
}
