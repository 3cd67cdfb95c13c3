/*
 * Hosts the legacy Live TV schedule layout and its ISP logo. The container itself is not
 * focusable: it sends incoming focus to the ScheduleView first and falls back to the normal
 * descendant search. setISPInfo loads the logo into its ImageView and animates it visible.
 */
package com.raltania.tablo.leanback.ui.livetv;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.raltania.tablo.leanback.R;
import com.raltania.tablo.leanback.ui.livetv.schedule.ScheduleView;
import com.raltania.tablo.model.accountlink.ISPInfo;
import com.raltania.tablo.ui.ViewUtilsKt;

public final class LiveTVScheduleContainer extends FrameLayout {

  private static final String TAG = "LiveTVScheduleContainer";

  private ImageView mISPLogo;
  private ScheduleView mScheduleView;

  public LiveTVScheduleContainer(final Context context) {
    super(context);
    init();
  }

  public LiveTVScheduleContainer(final Context context, final AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public LiveTVScheduleContainer(
      final Context context,
      final AttributeSet attrs,
      final int defStyle) {
    super(context, attrs, defStyle);
    init();
  }

  public LiveTVScheduleContainer(final Context context,
                                 final AttributeSet attrs,
                                 final int defStyleAttr,
                                 final int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    init();
  }

  private void init() {
    inflate(getContext(), R.layout.leanback_fragment_livetv_legacy, this);
    mScheduleView = (ScheduleView) findViewById(R.id.schedule_view);
    // Keeps the container itself from taking focus, so focus lands on the schedule or its other
    // children instead.
    setFocusable(false);
    mISPLogo = findViewById(R.id.ispLogo);
  }

  public void setISPInfo(final ISPInfo ispInfo) {
    // Glide.with(this) ties the load to this view, and the dark medium variant of the ISP logo is
    // used.
    Glide.with(this).load(ispInfo.getLogoDarkMedium()).into(mISPLogo);
    ViewUtilsKt.animateVisibility(mISPLogo, VISIBLE);
  }

  @Override
  protected boolean onRequestFocusInDescendants(final int direction,
                                                final Rect previouslyFocusedRect) {
    // Gives the schedule view first claim on incoming focus in the requested direction. Only when
    // it declines does the default search over the other children run.
    if (mScheduleView.requestFocus(direction, previouslyFocusedRect)) {
      return true;
    } else {
      return super.onRequestFocusInDescendants(direction, previouslyFocusedRect);
    }
  }

}
