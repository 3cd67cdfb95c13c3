/*
 * Marker interface extending TabloFragment with a type parameter and no members of its own.
 */
package com.raltania.tablo.ui.menu;

import com.raltania.tablo.ui.TabloFragment;

public interface MenuFragment<FragmentType> extends TabloFragment {

}
