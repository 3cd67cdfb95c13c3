package com.raltania.tablo.ui.tablomanagement;

import com.raltania.tablo.ui.TabloFragment;

/**
 * Marker interface for fragments used in Tablo management.
 *
 * @param <FragmentType> The fragment sub-type being marked.
 */
public interface TabloManagerFragment<FragmentType> extends TabloFragment {
}
