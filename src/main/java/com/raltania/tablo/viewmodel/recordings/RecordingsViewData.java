package com.raltania.tablo.viewmodel.recordings;

import com.raltania.tablo.viewmodel.leanback.submenu.SubMenuOption;

import java.util.List;

/**
 * An immutable view data class representing the recordings sub menu options in the UI.
 */

public final class RecordingsViewData {
  final private List<SubMenuOption> mSubMenuOptionList;

  /**
   * Constructor for the RecordingsViewData instance
   *
   * @param subMenuOptionList List<SubMenuOption>
   */
  public RecordingsViewData(final List<SubMenuOption> subMenuOptionList) {
    // The list is stored as given, so later changes to it by the caller show through here.
    mSubMenuOptionList = subMenuOptionList;
  }

  /**
   * get the list of all sub menu options for the recordings menu
   * @return List<SubMenuOption>
   */
  public List<SubMenuOption> getSubMenuOptionList() {
    return mSubMenuOptionList;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }

    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    RecordingsViewData viewData = (RecordingsViewData) o;
    // Equality follows list equality, which is order-sensitive and relies on each SubMenuOption's
    // equals.
    return mSubMenuOptionList.equals(viewData.mSubMenuOptionList);
  }

  @Override
  public int hashCode() {
    return mSubMenuOptionList.hashCode();
  }
}
