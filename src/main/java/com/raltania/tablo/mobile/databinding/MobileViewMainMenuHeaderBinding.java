/*
 * Exposes the LinearLayout root of R.layout.mobile_view_main_menu_header with its image and name
 * views. bind resolves device_image first and tablo_name second, throwing for the first one
 * missing, while the inflate overloads create the layout and route it through bind.
 */
package com.raltania.tablo.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.raltania.tablo.mobile.R;

public final class MobileViewMainMenuHeaderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView deviceImage;

  @NonNull
  public final TextView tabloName;

  private MobileViewMainMenuHeaderBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView deviceImage, @NonNull TextView tabloName) {
    this.rootView = rootView;
    this.deviceImage = deviceImage;
    this.tabloName = tabloName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MobileViewMainMenuHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MobileViewMainMenuHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating without attaching keeps the returned view as this layout's root; parent, if any,
    // only decides its layout parameters.
    View root = inflater.inflate(R.layout.mobile_view_main_menu_header, parent, false);
    // A true flag with a null parent fails at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MobileViewMainMenuHeaderBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first child view that is missing.
    int id;
    missingId: {
      id = R.id.device_image;
      ImageView deviceImage = ViewBindings.findChildViewById(rootView, id);
      if (deviceImage == null) {
        break missingId;
      }

      id = R.id.tablo_name;
      // Reached only after device_image was found.
      TextView tabloName = ViewBindings.findChildViewById(rootView, id);
      if (tabloName == null) {
        break missingId;
      }

      // The root cast comes last, so a missing child is reported before a wrong root type would
      // be.
      return new MobileViewMainMenuHeaderBinding((LinearLayout) rootView, deviceImage,
          tabloName);
    }
    // Example: with device_image present and tablo_name absent, id holds R.id.tablo_name and the
    // message names tablo_name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
