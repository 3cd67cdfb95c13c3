/*
 * Binds the show-grid-item layout, whose root FrameLayout doubles as the container field. The
 * inflate overloads create the layout and pass its root to bind. bind casts the root and looks up
 * two child ids below it, failing on the first one absent.
 */
package com.raltania.tablo.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.raltania.tablo.mobile.R;

public final class MobileViewShowGridItemBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout container;

  @NonNull
  public final AppCompatImageView poster;

  @NonNull
  public final AppCompatTextView title;

  /**
   * Private, so bind is the only caller; container and rootView receive the same object.
   */
  private MobileViewShowGridItemBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout container, @NonNull AppCompatImageView poster,
      @NonNull AppCompatTextView title) {
    this.rootView = rootView;
    this.container = container;
    this.poster = poster;
    this.title = title;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MobileViewShowGridItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent, if any, only supplies layout parameters. Attachment happens through addView, so
   * attachToParent true requires a non-null parent.
   */
  @NonNull
  public static MobileViewShowGridItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.mobile_view_show_grid_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The root must be a FrameLayout, or the first cast throws a ClassCastException before any
   * lookup. poster is checked before title, and a null result breaks to the throw.
   */
  @NonNull
  public static MobileViewShowGridItemBinding bind(@NonNull View rootView) {
    // Each lookup stores its id first so a missing view can be named in the exception.
    int id;
    missingId: {
      // findChildViewById never returns rootView itself, so the container, which is the root, is
      // taken by casting instead of by lookup; no id is checked for it.
      FrameLayout container = (FrameLayout) rootView;

      id = R.id.poster;
      AppCompatImageView poster = ViewBindings.findChildViewById(rootView, id);
      if (poster == null) {
        break missingId;
      }

      id = R.id.title;
      AppCompatTextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // Reached only when both lookups succeeded; container and the root argument are the same
      // view.
      return new MobileViewShowGridItemBinding((FrameLayout) rootView, container, poster, title);
    }
    // Turns the id of the failed lookup into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
