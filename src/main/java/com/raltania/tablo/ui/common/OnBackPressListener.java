package com.raltania.tablo.ui.common;

/**
 * Interface used by views to handle back press.
 */
public interface OnBackPressListener {

  /**
   * Called when back button is pressed.
   *
   * @return true if handled.
   */
  boolean onBackPressed();

}
