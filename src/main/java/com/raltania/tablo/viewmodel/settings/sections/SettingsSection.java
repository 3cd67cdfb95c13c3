/*
 * Base for settings sections, holding a localized title that subclasses set and anyone can read.
 */
package com.raltania.tablo.viewmodel.settings.sections;

import com.raltania.tablo.viewmodel.localization.Localizable;

public abstract class SettingsSection {
    private Localizable mTitle;

    protected void setTitle(final Localizable title)
    {
        mTitle = title;
    }

    public Localizable getTitle()
    {
        return mTitle;
    }
}
