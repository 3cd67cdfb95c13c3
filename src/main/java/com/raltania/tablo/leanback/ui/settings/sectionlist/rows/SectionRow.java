package com.raltania.tablo.leanback.ui.settings.sectionlist.rows;

/**
 * Common interface for rows displayed in a settings section.
 */
public interface SectionRow {

    /**
     * Accessor for the row's optional hint message.
     */
    String getHintMessage();
}
