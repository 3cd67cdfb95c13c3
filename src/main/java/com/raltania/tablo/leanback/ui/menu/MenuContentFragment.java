package com.raltania.tablo.leanback.ui.menu;

/**
 * An interface for {@link Fragment}s that are part of the {@link MenuFragmentLeanback}'s
 * menu content space.
 */
public interface MenuContentFragment {
    /**
     * Returns the tag that identifies this content fragment within the menu.
     */
    public abstract String getMenuTag();
}
