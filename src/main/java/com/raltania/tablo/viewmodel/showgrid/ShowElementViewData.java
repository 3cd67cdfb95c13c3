/*
 * Read-only contract for one grid element: its object path, and optionally a background image URL
 * and a letter section.
 */
package com.raltania.tablo.viewmodel.showgrid;

import com.google.common.base.Optional;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.model.shared.types.LetterSection;

import java.net.URL;

public abstract class ShowElementViewData
{
    public abstract Optional<URL> getBackgroundUrl();
    public abstract ObjectPath getPath();
    public abstract Optional<LetterSection> getLetterSection();
}
