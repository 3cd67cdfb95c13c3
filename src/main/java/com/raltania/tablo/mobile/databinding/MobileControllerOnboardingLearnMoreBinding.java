/*
 * Binds the mobile_controller_onboarding_learn_more layout: a ConstraintLayout root with two text
 * views, detail and title. The inflate overloads inflate the layout and pass the root to bind.
 * bind requires both children, checking detail first. It throws NullPointerException naming the
 * first missing one, so a returned binding always has both fields set.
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

public final class MobileControllerOnboardingLearnMoreBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatTextView detail;

  @NonNull
  public final AppCompatTextView title;

  private MobileControllerOnboardingLearnMoreBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatTextView detail, @NonNull AppCompatTextView title) {
    this.rootView = rootView;
    this.detail = detail;
    this.title = title;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MobileControllerOnboardingLearnMoreBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MobileControllerOnboardingLearnMoreBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached, with the parent used only for layout params. The addView below needs a
    // non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.mobile_controller_onboarding_learn_more, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MobileControllerOnboardingLearnMoreBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // detail is checked before title. If both are missing, the error names only detail.
      id = R.id.detail;
      AppCompatTextView detail = ViewBindings.findChildViewById(rootView, id);
      if (detail == null) {
        break missingId;
      }

      id = R.id.title;
      AppCompatTextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // findChildViewById does not search the root itself, so the root is cast instead. A root
      // that is not a ConstraintLayout throws ClassCastException.
      return new MobileControllerOnboardingLearnMoreBinding((ConstraintLayout) rootView, detail,
          title);
    }
    // id still holds the failed lookup's ID. A layout without title, for example, produces a
    // message ending in package:id/title.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
