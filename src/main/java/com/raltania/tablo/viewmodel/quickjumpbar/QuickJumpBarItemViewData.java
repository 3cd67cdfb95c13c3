package com.raltania.tablo.viewmodel.quickjumpbar;

import com.google.common.base.Optional;
import com.raltania.common.utils.HashUtil;
import com.raltania.tablo.model.shared.types.LetterSection;

/**
 * Support navigating through the alphabetical list of a selected category
 */
public class QuickJumpBarItemViewData {
  private final String mLetter;
  private final Optional<LetterSection> mLetterSection;

  /**
   * Data class created from a letter
   * @param value String
   * @param section Optional<LetterSection>
   */
  private QuickJumpBarItemViewData(String value, Optional<LetterSection> section) {
    mLetter = value;
    mLetterSection = section;
  }

  /**
   * Create an instance from a letter
   * @param letter String
   * @return QuickJumpBarItemViewData
   */
  public static QuickJumpBarItemViewData from(String letter) {
    // With no section the item carries only the letter, and it compares unequal to an item built
    // from a section even when the letters match.
    return new QuickJumpBarItemViewData(letter, Optional.<LetterSection>absent());
  }

  /**
   * Create an instance from a letter section
   * @param section LetterSection
   * @return QuickJumpBarItemViewData
   */
  public static QuickJumpBarItemViewData from(LetterSection section) {
    // The letter is taken from the section's value, so both fields always agree for items made
    // here.
    return new QuickJumpBarItemViewData(section.getValue(), Optional.of(section));
  }

  /**
   * Obtain the letter section
   * @return Optional<LetterSection>
   */
  public Optional<LetterSection> getLetterSection() {
    return mLetterSection;
  }

  /**
   * Obtain the letter
   * @return String
   */
  public String getLetter() {
    return mLetter;
  }

  /**
   * Boolean to determine if a letter is the same letter for the selected alphabet letter
   * @param letter String
   * @return boolean
   */
  public boolean areSameLetter(String letter) {
    return mLetter.equalsIgnoreCase(letter);
  }

  @Override
  public boolean equals(final Object o) {
    // see if both references point to the same instance
    if (this == o) {
      return true;
    }

    // see if the objects are the same class
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    QuickJumpBarItemViewData rhs = (QuickJumpBarItemViewData) o;

    // Letters compare case-insensitively, so "a" and "A" items are equal when their sections are
    // also equal.
    return !(!areSameLetter(rhs.mLetter) || !mLetterSection.equals(rhs.mLetterSection));
  }

  @Override
  public int hashCode() {
    // Only the section feeds the hash, so items whose letters differ by case still hash alike,
    // which keeps the hash consistent with the case-insensitive equals.
    return HashUtil.combine(mLetterSection.hashCode(), mLetterSection.hashCode());
  }
}
