package com.raltania.tablo.ui.tablomanagement.discovered;

import com.raltania.tablo.ui.TabloFragment;

/**
 * Common marker interface for fragments in the discovered Tablo flow.
 *
 * @param <FragmentType> The fragment sub-type being marked.
 */
public interface DiscoveredTabloFragment<FragmentType> extends TabloFragment {
}
