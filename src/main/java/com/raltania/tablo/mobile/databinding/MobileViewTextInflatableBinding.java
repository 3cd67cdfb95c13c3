/*
 * Binds a layout that is just a single AppCompatTextView, which is both the root and the only
 * view. inflate creates it and optionally adds it to a parent; bind checks for null and casts, and
 * getRoot returns that text view.
 */
package com.raltania.tablo.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;

import com.raltania.tablo.mobile.R;

public final class MobileViewTextInflatableBinding implements ViewBinding {
  @NonNull
  private final AppCompatTextView rootView;

  private MobileViewTextInflatableBinding(@NonNull AppCompatTextView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public AppCompatTextView getRoot() {
    return rootView;
  }

  @NonNull
  public static MobileViewTextInflatableBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MobileViewTextInflatableBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches; addView below does it only when attachToParent is true, which then
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.mobile_view_text_inflatable, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MobileViewTextInflatableBinding bind(@NonNull View rootView) {
    // An explicit null check, since casting null would succeed and store a null root.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root that is not an AppCompatTextView throws ClassCastException.
    return new MobileViewTextInflatableBinding((AppCompatTextView) rootView);
  }
}
