/*
 * Base layout for one settings section: a title above a vertical container of rows. Construction
 * inflates the shared layout and then calls the subclass's onInit, which adds rows through the add
 * helpers; afterwards the last row's bottom margin is removed unless the subclass opted out.
 * bindSection sets the title and delegates to onBindSection, keeping the returned Disposable so
 * that a later bind can be recognized as a rebind. unbind runs the onUnbind hook and then disposes
 * that Disposable. Focus entering the section goes to the row container first.
 */
package com.raltania.tablo.leanback.ui.settings.sectionlist;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.raltania.tablo.leanback.R;
import com.raltania.tablo.leanback.ui.settings.sectionlist.rows.ActionButtonRow;
import com.raltania.tablo.leanback.ui.settings.sectionlist.rows.ActionableStatusRowView;
import com.raltania.tablo.leanback.ui.settings.sectionlist.rows.KeyValueLabelRowView;
import com.raltania.tablo.leanback.ui.settings.sectionlist.rows.ModalButtonRowView;
import com.raltania.tablo.leanback.ui.settings.sectionlist.rows.SectionRow;
import com.raltania.tablo.leanback.ui.settings.sectionlist.rows.ToggleButtonRowView;
import com.raltania.tablo.viewmodel.leanback.settings2.sections.SettingsSection;
import com.raltania.tablo.viewmodel.localization.Localizable;

import io.reactivex.rxjava3.disposables.Disposable;

public abstract class SectionView<SectionViewData extends SettingsSection<?>>
    extends LinearLayout {

  private static final int LAYOUT_RESOURCE_ID = R.layout.leanback_view_settings_section;

  private TextView mSectionTitle;
  private LinearLayout mRowContainer;

  /**
   * Pixel spacing below each row, truncated from the float dimension by the int cast.
   */
  private int mRowBottomMargin;

  /**
   * Non-null from a bind whose onBindSection returned a Disposable until the next unbind; while it
   * is set, a further bind counts as a rebind.
   */
  private Disposable mDisposable;

  /**
   * Read only once, right after onInit, so changing it later has no effect on margins.
   */
  private boolean mShouldOmitMarginFromLastRow;

  public SectionView(Context context) {
    super(context);
    init();
  }

  public SectionView(Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public SectionView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init();
  }

  public SectionView(
      Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    init();
  }

  private void init() {
    // Inflating with this view as root adds the layout's children directly, so the title and
    // container lookups below can find them.
    inflate(getContext(), LAYOUT_RESOURCE_ID, this);
    setOrientation(VERTICAL);
    // With clipping off, rows may draw beyond their own bounds without being cut off.
    setClipChildren(false);

    // getDimension returns pixels as a float; the cast drops the fraction, for example 16.5
    // becomes 16.
    mRowBottomMargin = (int) getResources().getDimension(R.dimen.settings_section_row_margin_y);
    mSectionTitle = findViewById(R.id.sectionTitle);
    mRowContainer = findViewById(R.id.rowContainer);

    mShouldOmitMarginFromLastRow = true;

    // onInit runs inside this constructor, before subclass field initializers run. Any field a
    // subclass assigns in onInit must therefore have no initializer, or the initializer would
    // overwrite it afterwards.
    onInit();

    // removes bottom margin from the last row added during onInit
    if (mShouldOmitMarginFromLastRow && mRowContainer.getChildCount() > 0) {
      // Only the child that is last at this moment is changed; rows added after construction keep
      // their margin.
      View lastRow = mRowContainer.getChildAt(mRowContainer.getChildCount() - 1);

      // The cast holds because views added to the LinearLayout container carry
      // LinearLayout.LayoutParams.
      LinearLayout.LayoutParams lastRowParams =
          (LayoutParams) lastRow.getLayoutParams();
      lastRowParams.bottomMargin = 0;
      lastRow.setLayoutParams(lastRowParams);
    }
  }

  /**
   * Setting this to false during onInit keeps the bottom margin of the last row
   */
  public void setShouldOmitMarginFromLastRow(boolean omit) {
    mShouldOmitMarginFromLastRow = omit;
  }

  public void setTitle(Localizable localizableString) {
    mSectionTitle.setText(localize(localizableString));
  }

  protected String localize(Localizable localizableString) {
    return localizableString.getLocalizedString(getContext());
  }

  /**
   * Binds this view to the given SectionViewData and sets the title of this view.
   *
   * @param sectionViewData The data to apply for binding
   * @return The Disposable returned by onBindSection
   */
  public Disposable bindSection(SectionViewData sectionViewData) {
    setTitle(sectionViewData.getSectionTitle());
    // isRebind is true only while a Disposable from a prior bind is held. If a subclass returns
    // null, the next bind counts as a first bind again.
    mDisposable = onBindSection(sectionViewData, mDisposable != null);
    return mDisposable;
  }

  public void unbind() {
    // The hook runs while the stored Disposable has not yet been disposed here.
    onUnbind();
    if (mDisposable != null) {
      mDisposable.dispose();
      mDisposable = null;
    }
  }

  protected abstract Disposable onBindSection(SectionViewData sectionViewData, boolean isRebind);

  protected void onUnbind() {
    // do nothing by default
  }

  protected abstract void onInit();

  @Override
  protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
    // The row container is asked first, so focus lands on a row; the default search runs only if
    // no row takes focus.
    if (mRowContainer.requestFocus(direction, previouslyFocusedRect)) {
      return true;
    }

    return super.onRequestFocusInDescendants(direction, previouslyFocusedRect);
  }

  protected KeyValueLabelRowView addKeyValueLabelRow() {
    return addKeyValueLabelRow("", "");
  }

  protected KeyValueLabelRowView addKeyValueLabelRow(String keyLabelText, String valueLabelText) {
    return addKeyValueLabelRow(keyLabelText, valueLabelText, "");
  }

  protected KeyValueLabelRowView addKeyValueLabelRow(
      String keyLabelText, String valueLabelText, String hintMessage) {
    return addKeyValueLabelRow(keyLabelText, valueLabelText, hintMessage, false);
  }

  /**
   * The shorter overloads pass empty text, an empty hint and a non-bold key down to this one.
   */
  protected KeyValueLabelRowView addKeyValueLabelRow(
      String keyLabelText, String valueLabelText, String hintMessage, boolean boldKey) {
    KeyValueLabelRowView keyValueLabelRowView = new KeyValueLabelRowView(getContext());
    keyValueLabelRowView.setKeyText(keyLabelText);
    keyValueLabelRowView.setValueText(valueLabelText);
    keyValueLabelRowView.setKeyLabelBold(boldKey);
    keyValueLabelRowView.setHintMessage(hintMessage);
    return addCustomViewRow(keyValueLabelRowView);
  }

  protected ActionableStatusRowView addActionableStatusRow() {
    return addActionableStatusRow("", "", "", "");
  }

  protected ActionableStatusRowView addActionableStatusRow(
      String labelText, String statusText, String actionButtonText, String hintMessage) {
    ActionableStatusRowView actionableStatusRowView = new ActionableStatusRowView(getContext());
    actionableStatusRowView.setLabelText(labelText);
    actionableStatusRowView.setValueText(statusText);
    actionableStatusRowView.setButtonText(actionButtonText);
    actionableStatusRowView.setHintMessage(hintMessage);
    return addCustomViewRow(actionableStatusRowView);
  }

  protected ModalButtonRowView addModalButtonRow() {
    return addModalButtonRow("");
  }

  protected ModalButtonRowView addModalButtonRow(String labelText) {
    return addModalButtonRow(labelText, "", "");
  }

  protected ModalButtonRowView addModalButtonRow(String labelText, String valueText) {
    return addModalButtonRow(labelText, valueText, "");
  }

  protected ModalButtonRowView addModalButtonRow(
      String labelText, String valueText, String hintMessage) {
    ModalButtonRowView changeQualityRow = new ModalButtonRowView(getContext());
    // Every row built here has the forward modal indicator enabled.
    changeQualityRow.setHasForwardModalSwitchIndicator(true);
    changeQualityRow.setStartLabelText(labelText);
    changeQualityRow.setEndLabelText(valueText);
    changeQualityRow.setHintMessage(hintMessage);
    return addCustomViewRow(changeQualityRow);
  }

  protected ToggleButtonRowView addToggleButtonRow(String labelText) {
    ToggleButtonRowView dontRecordDuplicates = new ToggleButtonRowView(getContext());
    dontRecordDuplicates.setLabelText(labelText);
    return addCustomViewRow(dontRecordDuplicates);
  }

  protected ActionButtonRow addActionButtonRow() {
    return addActionButtonRow("", "");
  }

  protected ActionButtonRow addActionButtonRow(String text, String hintMessage) {
    ActionButtonRow row = new ActionButtonRow(getContext());
    row.setText(text);
    row.setHintMessage(hintMessage);
    return addCustomViewRow(row);
  }

  /**
   * targetView must already be in mRowContainer, because the cast relies on the
   * LinearLayout.LayoutParams that addView assigned.
   */
  protected void applyBottomMargin(View targetView) {
    // apply margin-bottom
    LayoutParams layoutParams = (LayoutParams) targetView.getLayoutParams();
    layoutParams.bottomMargin = mRowBottomMargin;
    targetView.setLayoutParams(layoutParams);
  }

  /**
   * The type bound admits only views that are also a SectionRow; addNonInteractableView accepts
   * any view.
   */
  protected <CustomView extends View & SectionRow> CustomView addCustomViewRow(CustomView rowView) {
    return addCustomViewRow(rowView, true);
  }

  protected <CustomView extends View & SectionRow> CustomView addCustomViewRow(
      CustomView rowView, boolean useDefaultBottomMargin) {
    // add view to row container
    mRowContainer.addView(rowView);
    // The row is added first so it has LinearLayout params before the margin is written. With
    // false, the row keeps whatever margin its params already carry.
    if (useDefaultBottomMargin) {
      applyBottomMargin(rowView);
    }
    return rowView;
  }

  protected <SimpleView extends View> SimpleView addNonInteractableView(
      SimpleView simpleView) {
    return addNonInteractableView(simpleView, true);
  }

  protected <SimpleView extends View> SimpleView addNonInteractableView(
      SimpleView simpleView, boolean useDefaultBottomMargin) {
    // add view to row container
    mRowContainer.addView(simpleView);
    if (useDefaultBottomMargin) {
      applyBottomMargin(simpleView);
    }
    return simpleView;
  }

  protected String getString(int resourceId) {
    // Resolves against this view's resources, so subclasses can call it from onInit during
    // construction.
    return getResources().getString(resourceId);
  }
}
