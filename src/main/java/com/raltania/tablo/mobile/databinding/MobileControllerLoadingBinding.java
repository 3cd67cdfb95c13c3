/*
 * Binds the mobile_controller_loading layout: a ConstraintLayout root holding a text view with ID
 * message and a ProgressBar with ID progress. The inflate overloads inflate the layout and pass
 * the root to bind. bind finds both children, then casts the root. A missing child makes it throw
 * NullPointerException naming that child, so a binding it returns has no null fields.
 */
package com.raltania.tablo.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.raltania.tablo.mobile.R;

public final class MobileControllerLoadingBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatTextView message;

  @NonNull
  public final ProgressBar progress;

  private MobileControllerLoadingBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatTextView message, @NonNull ProgressBar progress) {
    this.rootView = rootView;
    this.message = message;
    this.progress = progress;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MobileControllerLoadingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MobileControllerLoadingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here. Attaching is done afterward by addView, which
    // needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.mobile_controller_loading, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MobileControllerLoadingBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // message is checked before progress. If both are missing, the error names only message.
      id = R.id.message;
      AppCompatTextView message = ViewBindings.findChildViewById(rootView, id);
      if (message == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      // The root is cast rather than searched for, because findChildViewById looks only below the
      // root. A root of another class throws ClassCastException.
      return new MobileControllerLoadingBinding((ConstraintLayout) rootView, message, progress);
    }
    // id still holds the ID of the lookup that failed. For example, a layout without progress
    // yields a message ending in package:id/progress.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
